/*
 * Sends the local ofinasi5 rows that have a payment or deposit to a PostgreSQL server, one call to
 * the function uclientemovil per row. The screen fills fixed branch, database and port values and
 * leaves user, password and server to be entered. Lee_Tabla reads the rows from SQLite and passes
 * each one with the entered connection values to Sube_Registros, which opens its own JDBC
 * connection per row. Limpia_Tabla removes every local row.
 */
package com.example.omegamovilfinasi5;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.sql.Connection;
import java.math.BigDecimal;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SubirCartera extends AppCompatActivity {
    public EditText txtUsuarioD,txtPasswordD,txtSucursal, txtBD, txtServidor, txtPuerto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subir_cartera);
        txtUsuarioD = findViewById(R.id.txtUsuarioD);
        txtPasswordD = findViewById(R.id.txtPasswordD);
        txtSucursal = findViewById(R.id.txtSucursal);
        txtBD = findViewById(R.id.txtBD);
        txtServidor = findViewById(R.id.txtServidor);
        txtPuerto = findViewById(R.id.txtPuerto);
        final Button subirCartera = findViewById(R.id.btnSubir);
        final Button regresarCartera = findViewById(R.id.btnRegresar);

        txtUsuarioD.setText("");
        txtPasswordD.setText("");
        txtSucursal.setText("sucursal5");
        // Branch, database name and port are set here and disabled, so only user, password and
        // server can be changed before uploading.
        txtSucursal.setEnabled(false);
        txtBD.setText("ofinasi5");
        txtBD.setEnabled(false);
        txtServidor.setText("server.example");
        txtPuerto.setText("5433");
        txtPuerto.setEnabled(false);

        regresarCartera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent salir = new Intent(view.getContext(), MainActivity.class);
                startActivityForResult(salir, 0);
                finish();
            }
        });

        subirCartera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Lee_Tabla();
            }
        });
    }

    /**
     * Deletes every row of the local ofinasi5 table with no condition.
     */
    private void Limpia_Tabla() {
        ConectaBD conectar = new ConectaBD(this, "ofinasi5", null, 1);
        SQLiteDatabase base = conectar.getReadableDatabase();
        String cadena = "delete from ofinasi5";
        base.execSQL(cadena);
        base.close();
    }

    /**
     * Returns true only when the function call ran without an SQLException; the returned rows are
     * not read. Each call opens and closes its own connection.
     */
    private boolean Sube_Registros (String sUsuario, String sPassword, String sSucursal, String sBD, String sServidor, String sPuerto, String sClave, String sNoPrestamo, double fAbono, double fDeposito, int iFolioMovil, String sEsquema) {
        Connection connection = null;
        try {
            // A failure here only shows a Toast; the method then goes on, and getConnection
            // reports the missing driver as an SQLException.
            Class.forName("org.postgresql.Driver");
        }
        catch (ClassNotFoundException ex) {
            Toast.makeText(this, "Error al registrar el driver de PostgreSQL:"+ex, Toast.LENGTH_LONG).show();
        }
        try {
            // Network access runs on the main thread
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            connection = DriverManager.getConnection("jdbc:postgresql://" + sServidor + ":" + sPuerto + "/" + sBD, sUsuario, sPassword);
            String stsql = "select * from uclientemovil(?,?,?,?,?,?)";
            PreparedStatement st = connection.prepareStatement(stsql);
            st.setString(1, sClave);
            st.setString(2, sNoPrestamo);
            // BigDecimal.valueOf uses the double's shortest decimal text, so 65.2 is sent as 65.2
            // rather than its longer binary expansion.
            st.setBigDecimal(3, BigDecimal.valueOf(fAbono));
            st.setBigDecimal(4, BigDecimal.valueOf(fDeposito));
            st.setInt(5, iFolioMovil);
            st.setString(6, sEsquema);
            ResultSet rs = st.executeQuery();
            Toast.makeText(this, "Subiendo: " + sClave, Toast.LENGTH_SHORT).show();
            rs.close();
            st.close();
            connection.close();
            return true;
        }
        catch (SQLException sqle) {
            Toast.makeText(this, "Error de conexion"+sqle, Toast.LENGTH_LONG).show();
            return false;
        }
        finally {
            // Also closes the connection when the call fails
            try {
                // The connection may already be closed after a successful call; closing a closed
                // JDBC connection has no effect.
                if (connection != null) connection.close();
            }
            catch (SQLException sqle) {
            }
        }
    }

    public void Lee_Tabla() {
        // Same filter and order as the report screen, so the rows uploaded are the ones shown in
        // the report.
        String sql = "select clave, noprestamo, abono, deposito, foliomovil, esquema from ofinasi5 where abono<>0.00 or deposito<>0.00 order by nombre";
        ConectaBD conectar = new ConectaBD(this, "ofinasi5", null, 1);
        SQLiteDatabase base = conectar.getWritableDatabase();
        if (base != null) {
            Cursor reg = base.rawQuery(sql, null);
            int i = 0;
            if (reg.moveToFirst()) {
                do {
                    // Every row reads the input fields again and goes through its own connection;
                    // i counts only the rows that uploaded without an SQLException.
                    if (Sube_Registros(txtUsuarioD.getText().toString(),txtPasswordD.getText().toString(),txtSucursal.getText().toString(),txtBD.getText().toString(),txtServidor.getText().toString(),txtPuerto.getText().toString(),reg.getString(0), reg.getString(1), reg.getDouble(2), reg.getDouble(3),reg.getInt(4),reg.getString(5)))
                        i++;
                } while (reg.moveToNext());
                // Only when every record went up
                if (i == reg.getCount())
                    Toast.makeText(this, "Carga Completa", Toast.LENGTH_LONG).show();
            }
            reg.close();
            conectar.close();
        }
    }
}
