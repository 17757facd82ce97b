-- Stand-in for the back office's side of the ofinasi5 database, which we don't have: the branch's
-- portfolio and the two functions that the app calls. Plain SQL over a real table, no canned rows.

-- One row a loan, in the order that sclientemovil hands out and DescargarCartera reads by position.
-- Column 17 is the branch that sclientemovil filters on; 18 to 23 stand for back-office columns
-- that the app does not read, and stay empty here.
CREATE TABLE carteramovil (
    clienteid int, prestamoid int, clave text NOT NULL, nombre text NOT NULL, noprestamo text NOT NULL,
    capital numeric, interes numeric, moratorio numeric, iva numeric, gtocobranza numeric, total numeric,
    abono numeric DEFAULT 0, deposito numeric DEFAULT 0, foliomovil int DEFAULT 0, esquema text,
    usuarioid text, sucursal text,
    dato18 text, dato19 text, dato20 text, dato21 text, dato22 text, dato23 text,
    diasatraso int, fechavencimiento text, domicilio text,
    PRIMARY KEY (clave, noprestamo)
);

-- The portfolio of one collector (usuarioid) in one branch.
CREATE FUNCTION sclientemovil(usuario text, suc text) RETURNS SETOF carteramovil
LANGUAGE sql STABLE AS $$
    SELECT * FROM carteramovil WHERE usuarioid = usuario AND sucursal = suc ORDER BY nombre
$$;

-- Records a payment taken on the phone on that loan's row and returns the row.
CREATE FUNCTION uclientemovil(sclave text, snoprestamo text, fabono numeric, fdeposito numeric,
                              ifoliomovil int, sesquema text) RETURNS SETOF carteramovil
LANGUAGE sql AS $$
    UPDATE carteramovil SET abono = fabono, deposito = fdeposito, foliomovil = ifoliomovil
    WHERE clave = sclave AND noprestamo = snoprestamo AND esquema = sesquema
    RETURNING *
$$;
