/*
 * Downloads a user's loan portfolio from a remote PostgreSQL server and copies it into the local
 * ofinasi5 SQLite table. onCreate fills the form, and the download button passes the six field
 * values to Descarga_Registros. That method opens a JDBC connection, queries sclientemovil with
 * user and branch, empties the local table through Limpia_Tabla, then inserts each result row
 * through Llena_Tabla. Each of these two helpers builds its own ConectaBD, runs one statement and
 * closes the database, so the database is reopened for every downloaded row.
 */
package com.example.omegamovilfinasi5;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DescargarCartera extends AppCompatActivity {
    //Declaramos los Objetos
    public EditText txtUsuarioD, txtPasswordD, txtSucursal, txtBD, txtServidor, txtPuerto;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_descargar_cartera);

//vinculamos los objetos con los elementos de la interfaz gráfica
        txtUsuarioD     = findViewById(R.id.txtUsuarioD);
        txtPasswordD    = findViewById(R.id.txtPasswordD);
        txtSucursal     = findViewById(R.id.txtSucursal);
        txtBD           = findViewById(R.id.txtBD);
        txtServidor     = findViewById(R.id.txtServidor);
        txtPuerto       = findViewById(R.id.txtPuerto);
        Button btDescargar = findViewById(R.id.btnDescargar);
        Button btnRegresar = findViewById(R.id.btnRegresar);
        //Valores iniciales de los campos
        txtUsuarioD.setText("");
        txtPasswordD.setText("");
        txtSucursal.setText("sucursal5");
        // Branch, database name and port are preset and disabled, so only user, password and
        // server can be edited before downloading.
        txtSucursal.setEnabled(false);
        txtBD.setText("ofinasi5");
        txtBD.setEnabled(false);
        txtServidor.setText("servidor.example");
        txtPuerto.setText("5433");
        txtPuerto.setEnabled(false);
        //Comenzamos a construir los eventos de los controles.
        //REGRESAR
        btnRegresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), MainActivity.class);
                // finish() removes this screen from the back stack, so going back from
                // MainActivity does not return here.
                startActivityForResult(i, 0);
                finish();
            }
        });
        //METODO DE LA VARIABLE btDescargar
        btDescargar.setOnClickListener(new View.OnClickListener() {
            @Override
            //VAMOS A TRAER LOS DATOS DE LAS VARIABLES
            public void onClick(View v) {
                Descarga_Registros(txtUsuarioD.getText().toString(),txtPasswordD.getText().toString(),
                        txtSucursal.getText().toString(),txtBD.getText().toString(),txtServidor.getText().toString(),
                        txtPuerto.getText().toString());

            }
        });
    }
    //METODO PARA LLENAR
    private void Llena_Tabla(int iClienteID,int  iPrestamoID,String  sClave,String  sNombre,String  sNoPrestamo,double fCapital,
                             double fInteres,double fMoratorio,double fIva,double fGtoCobranza,double fTotal,
                             double fAbono,double fDeposito,int iFolioMovil,String  sEsquema,String  sUsuarioID,
                             int iDiasAtraso,String  sFechaVencimiento,String  sDomicilio){
        //Creamos la conexion con la base de datos
        ConectaBD conectar = new ConectaBD(this,"ofinasi5",null, 1);
        //Declaramos la base de datos para escritura y lectura.
        SQLiteDatabase base =conectar.getReadableDatabase();
        //Codigo para insertar en la tabla
        String cadena="insert into ofinasi5 (clienteid ,prestamoid ,clave ,nombre, noprestamo ,capital, interes, moratorio, iva, gtocobranza, total, abono, deposito, foliomovil, esquema, usuarioid, diasatraso, fechavencimiento, domicilio) " +
                "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        //codigo para ejecutar el insert (los textos nulos se guardan como "null").
        base.execSQL(cadena, new Object[]{iClienteID, iPrestamoID, String.valueOf(sClave), String.valueOf(sNombre),
                String.valueOf(sNoPrestamo), fCapital, fInteres, fMoratorio, fIva, fGtoCobranza, fTotal, fAbono, fDeposito,
                iFolioMovil, String.valueOf(sEsquema), String.valueOf(sUsuarioID), iDiasAtraso,
                String.valueOf(sFechaVencimiento), String.valueOf(sDomicilio)});
        //codigo para cerrar la conexion con la base.
        base.close();
    }
    //METODO PARA LIMPIAR
    private  void Limpia_Tabla(){
        //Creamos la conexion con la base de datos
        ConectaBD conectar = new ConectaBD(this,"ofinasi5",null, 1);
        //Declaramos la base de datos para escritura y lectura.
        SQLiteDatabase base= conectar.getReadableDatabase();
        //Codigo para borrar los registros de la tabla
        String cadena="delete from ofinasi5";
        //codigo para ejecutar el delete.
        base.execSQL(cadena);
        //codigo para cerrar la conexion con la base.
        base.close();
    }
    //METODO PARA DESCARGA
    public void Descarga_Registros (String sUsuario, String sPassword, String sSucursal, String sBD, String servidor, String sPuerto)
    {
        // Declared outside the try so the finally block can close it whether the connection, query
        // or loop succeeded or failed.
        Connection connection = null;
        try{
            // A missing driver only shows a toast and execution continues;
            // DriverManager.getConnection then finds no suitable driver and throws SQLException,
            // which the outer catch reports.
            try{
                //registrar el driver de PostgreSQL
                Class.forName("org.postgresql.Driver");
            } catch (ClassNotFoundException ex){
                Toast.makeText(this, "Error al registrar el driver de PostgreSQL:"+ex, Toast.LENGTH_LONG).show();
            }
            // The click handler runs on the main thread, and the default thread policy raises
            // NetworkOnMainThreadException on network access there; permitAll lets the JDBC calls
            // run in place.
            android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
            android.os.StrictMode.setThreadPolicy(policy);
            //trae los datos.
            connection = DriverManager.getConnection("jdbc:postgresql://"+servidor+":"+sPuerto+"/"+sBD, sUsuario, sPassword);
            //traer los datos de la funcion sclientemovil
            String stsql = "select * from sclientemovil(?,?);";
            //preparamos la consulta con el usuario y la sucursal.
            PreparedStatement st = connection.prepareStatement(stsql);
            // Parameters bind by position: the first placeholder of sclientemovil gets the user
            // and the second gets the branch.
            st.setString(1, sUsuario);
            st.setString(2, sSucursal);
            ResultSet rs = st.executeQuery();
            //la tabla local se limpia solo cuando el servidor ya entrego la cartera.
            Limpia_Tabla();
            //para descargar el número de registros.
            while (rs.next()){
                // Column 4 is the value Llena_Tabla stores as nombre, so one toast per client is
                // queued while rows are copied.
                Toast.makeText(this, "Descargando: "+rs.getString(4), Toast.LENGTH_SHORT).show();
                // Result columns 1 to 16 map in order to clienteid through usuarioid, columns 17
                // to 23 are not read, and 24, 25 and 26 fill diasatraso, fechavencimiento and
                // domicilio. A SQL NULL reads as 0 from getInt or getDouble and becomes the text
                // "null" in text columns. Each insert commits on its own, so an error partway
                // through leaves the rows already copied in the table.
                Llena_Tabla(rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getDouble(6), rs.getDouble(7),
                        rs.getDouble(8), rs.getDouble(9), rs.getDouble(10), rs.getDouble(11), rs.getDouble(12), rs.getDouble(13), rs.getInt(14),
                        rs.getString(15), rs.getString(16), rs.getInt(24), rs.getString(25), rs.getString(26));
            }
            // Also shown when the query returned no rows, in which case the local table is left
            // empty.
            Toast.makeText(this, "Descarga Completa", Toast.LENGTH_LONG).show();
            //CERRAMOS VARIABLES Y CONEXIÓN
            rs.close();
            st.close();
            // The finally block closes the connection again; closing an already closed JDBC
            // connection has no effect.
            connection.close();

        }catch (SQLException sqle){
            // Catches failures from connecting, querying or reading rows alike; if the failure
            // came before executeQuery returned, the local table keeps its previous contents.
            Toast.makeText(this, "Error de conexion"+sqle, Toast.LENGTH_LONG).show();
        }finally{
            //cierra la conexion tambien cuando la consulta falla.
            try{
                // Any error while closing is discarded, so only the first failure is reported to
                // the user.
                if (connection != null) connection.close();
            }catch (SQLException sqle){
            }
        }
    }
}
