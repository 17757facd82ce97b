/*
 * Runs the download and upload screens against a live PostgreSQL database on localhost port 5433.
 * Before each test the server table carteramovil is reset to three rows: C1 and C2 belong to
 * usuarioid cobrador and C3 to otro. Each test seeds the app's SQLite table through Cartera.local,
 * types the login and clicks. It then compares local rows, server rows and toasts, and in the
 * refusal case also the server's open sessions.
 */
package com.example.omegamovilfinasi5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** Descargar cartera and Subir cartera against the PostgreSQL stand-in that stubs/start-postgres.sh starts. */
@RunWith(RobolectricTestRunner.class)
public class CarteraServidorTest {

    /**
     * These columns are read from both tables in one order, so a local row and a server row format
     * alike; sucursal is added only to the server insert.
     */
    private static final String COLUMNAS = "clienteid, prestamoid, clave, nombre, noprestamo, capital, interes, moratorio, iva, "
            + "gtocobranza, total, abono, deposito, foliomovil, esquema, usuarioid, diasatraso, fechavencimiento, domicilio";

    /**
     * Same user and password that escribe types into the app, so the test and the app reach the
     * database as the same role.
     */
    private Connection servidor() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://localhost:5433/ofinasi5", "cobrador", "cobrador");
    }

    @Before
    public void cartera() throws Exception {
        try (Connection c = servidor(); Statement st = c.createStatement()) {
            // Clearing first makes every test start from the same three server rows, whatever an
            // earlier upload wrote.
            st.execute("delete from carteramovil");
            st.execute("insert into carteramovil (" + COLUMNAS + ", sucursal) values "
                    + "(2, 20, 'C2', 'Beto', 'P2', 500, 20, 0, 3.2, 0, 523.2, 0, 0, 0, 'E1', 'cobrador', 0, '2027-01-15', 'Calle 2', 'sucursal5'),"
                    + "(1, 10, 'C1', 'Ana', 'P1', 1000, 50, 100, 24, 5, 1179, 0, 0, 0, 'E1', 'cobrador', 3, '2026-12-31', 'Calle 1', 'sucursal5'),"
                    + "(3, 30, 'C3', 'Carlos', 'P3', 700, 0, 0, 0, 0, 700, 0, 0, 9, 'E1', 'otro', 0, '2027-02-01', 'Calle 3', 'sucursal5')");
        }
    }

    private static List<String> locales() {
        SQLiteDatabase base = new ConectaBD(RuntimeEnvironment.getApplication(), "ofinasi5", null, 1).getReadableDatabase();
        List<String> filas = new ArrayList<>();
        try (Cursor c = base.rawQuery("select " + COLUMNAS + " from ofinasi5 order by nombre", null)) {
            while (c.moveToNext()) {
                StringBuilder fila = new StringBuilder();
                // Each row becomes its values joined by '|' in COLUMNAS order, sorted by name; a
                // NULL column appends the text null.
                for (int i = 0; i < c.getColumnCount(); i++) fila.append(i > 0 ? "|" : "").append(c.getString(i));
                filas.add(fila.toString());
            }
        }
        return filas;
    }

    private static void escribe(Activity pantalla, String password) {
        ((EditText) pantalla.findViewById(R.id.txtUsuarioD)).setText("cobrador");
        ((EditText) pantalla.findViewById(R.id.txtPasswordD)).setText(password);
        ((EditText) pantalla.findViewById(R.id.txtServidor)).setText("localhost");
    }

    @Test
    public void descargarReplacesLocalRowsWithTheUsersPortfolio() {
        // Row C9 exists only locally, so its absence afterwards shows the download replaces the
        // table rather than adding to it.
        Cartera.local("C9", "Viejo", 1, 1, 1, 0, 0, 0);
        DescargarCartera pantalla = Robolectric.buildActivity(DescargarCartera.class).setup().get();
        escribe(pantalla, "cobrador");
        pantalla.findViewById(R.id.btnDescargar).performClick();

        // Only the two cobrador rows arrive and C3 of user otro does not; abono, deposito and
        // foliomovil come from the server as 0.
        assertEquals(List.of(
                "1|10|C1|Ana|P1|1000|50|100|24|5|1179|0|0|0|E1|cobrador|3|2026-12-31|Calle 1",
                "2|20|C2|Beto|P2|500|20|0|3.2|0|523.2|0|0|0|E1|cobrador|0|2027-01-15|Calle 2"), locales());
        assertEquals("Descarga Completa", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void descargarWithAWrongPasswordSaysErrorDeConexionAndKeepsTheLocalRows() {
        // The local row must survive a refused login, so the table may not be cleared before the
        // connection succeeds.
        Cartera.local("C9", "Viejo", 1, 1, 1, 0, 0, 0);
        DescargarCartera pantalla = Robolectric.buildActivity(DescargarCartera.class).setup().get();
        escribe(pantalla, "equivocada");
        pantalla.findViewById(R.id.btnDescargar).performClick();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error de conexion"));
        assertEquals(1, locales().size());
    }

    @Test
    public void subirRecordsThePaymentsOnTheServer() throws Exception {
        // C1 carries abono 200 with folio 4, C2 deposito 30 with folio 5, and C3 no payment with
        // folio 6.
        Cartera.local("C1", "Ana", 1000, 50, 100, 200, 0, 4);
        Cartera.local("C2", "Beto", 500, 20, 0, 0, 30, 5);
        Cartera.local("C3", "Carlos", 700, 0, 0, 0, 0, 6);
        SubirCartera pantalla = Robolectric.buildActivity(SubirCartera.class).setup().get();
        escribe(pantalla, "cobrador");
        pantalla.findViewById(R.id.btnSubir).performClick();

        assertEquals("Carga Completa", ShadowToast.getTextOfLatestToast());
        List<String> filas = new ArrayList<>();
        try (Connection c = servidor(); ResultSet rs = c.createStatement().executeQuery(
                "select clave, abono, deposito, foliomovil from carteramovil order by clave")) {
            while (rs.next()) filas.add(rs.getString(1) + " " + rs.getDouble(2) + " " + rs.getDouble(3) + " " + rs.getInt(4));
        }
        // C1 and C2 take the local payments and folios, while C3 keeps the server's folio 9 and
        // zeros, so its local folio 6 is never written.
        assertEquals(List.of("C1 200.0 0.0 4", "C2 0.0 30.0 5", "C3 0.0 0.0 9"), filas);
    }

    @Test
    public void subirRefusedByTheServerIsNoCargaCompletaAndLeavesNoConnectionOpen() throws Exception {
        Cartera.local("C1", "Ana", 1000, 50, 100, 200, 0, 4);
        Cartera.local("C2", "Beto", 500, 20, 0, 0, 30, 5);
        try (Connection c = servidor(); Statement st = c.createStatement()) {
            // Taking execute on uclientemovil away from both public and cobrador makes the server
            // refuse the upload's call.
            st.execute("revoke execute on function uclientemovil from public, cobrador");
            try {
                SubirCartera pantalla = Robolectric.buildActivity(SubirCartera.class).setup().get();
                escribe(pantalla, "cobrador");
                pantalla.findViewById(R.id.btnSubir).performClick();
            } finally {
                // In finally so the grant comes back even if the click throws; granting to public
                // is enough, since every role has public's rights.
                st.execute("grant execute on function uclientemovil to public");
            }
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error de conexion"));
            // showedToast looks at every toast shown, so a success toast ahead of the error also
            // fails the test.
            assertFalse(ShadowToast.showedToast("Carga Completa"));
            // only this test's own connection stays, once the server has seen the app's close
            int abiertas = 0;
            // Polls up to 50 times with a 100 ms sleep after each check, about five seconds,
            // stopping once the count is 1; an app connection left open keeps it at 2 or more.
            for (int i = 0; i < 50 && abiertas != 1; i++, Thread.sleep(100)) {
                try (ResultSet rs = st.executeQuery("select count(*) from pg_stat_activity where usename = 'cobrador'")) {
                    rs.next();
                    abiertas = rs.getInt(1);
                }
            }
            assertEquals(1, abiertas);
        }
    }
}
