/*
 * Records a payment against a client's loan in the local ofinasi5 SQLite table and prints a
 * receipt over Bluetooth. Opening the screen lists every client name, typing in the name field
 * narrows the list by prefix, and tapping a name shows that client's balances and fills the form.
 * Saving writes abono and deposito under a new folio from foliosiguiente, then runs findBT,
 * openBT, sendDataFolio and closeBT in that order. The nombre array ties list positions to rows,
 * iFolioMovil ties the saved rows to the receipt query, and a background thread shows lines sent
 * back by the printer in myLabel.
 */
package com.example.omegamovilfinasi5;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

/**
 * The activity is its own list-click and key listener; onCreate registers both after the views are
 * looked up.
 */
public class Registro extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnKeyListener{

    public EditText txtNombre,txtClave,txtNoPrestamo,txtAbono,txtDeposito;
    public ListView ltsClientes;
    /**
     * Holds the names shown in ltsClientes, index for index, so onItemClick can map a tapped
     * position to a name; datos replaces it together with the adapter.
     */
    public String[] nombre;
    /**
     * Set by foliosiguiente during a save and read by the UPDATE and by sendDataFolio, so the
     * receipt finds exactly the rows this save stamped.
     */
    public int iFolioMovil;

    TextView myLabel;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * The socket and its two streams are set by openBT, written by sendDataFolio, read by the
     * reader thread and closed by closeBT.
     */
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Written by the UI thread in closeBT and by the reader thread on IOException, and read in the
     * reader loop; volatile makes each thread see the other's write.
     */
    volatile boolean stopWorker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);

        final Button guardar = findViewById(R.id.btnGuardar);
        final Button regresarR = findViewById(R.id.btnRegresar);

        regresarR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts MainActivity and finishes this one, so Back from there does not return to
                // this screen.
                Intent salir=new Intent(view.getContext(),MainActivity.class);
                startActivityForResult(salir, 0);
                finish();
            }
        });

        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guardardatos();
            }
        });

        txtNombre=findViewById(R.id.txtNombre);
        txtClave=findViewById(R.id.txtClave);
        txtNoPrestamo=findViewById(R.id.txtNoPrestamo);
        txtAbono=findViewById(R.id.txtAbono);
        txtDeposito=findViewById(R.id.txtDeposito);
        myLabel=findViewById(R.id.lblImpresora);

        ltsClientes=findViewById(R.id.ltsClientes);
        // The literal "completar" tells datos to load every row; any other argument is taken as a
        // name prefix.
        datos("completar");
        ltsClientes.setOnItemClickListener(this);
        txtNombre.setOnKeyListener(this);

    }

    /**
     * Fills ltsClientes from ofinasi5, either with all rows or with names starting with dato; for
     * example "An" becomes the bound pattern "An%" and matches "Ana" and "Andres", in name order.
     */
    private void datos(String dato){
        String sql;
        String[] args = null;
        if (dato.equals("completar")){
            sql="select * from ofinasi5 order by nombre";
            Toast.makeText(this,"Llenando lista",Toast.LENGTH_LONG).show();
        }else{
            sql="select * from ofinasi5 where (nombre like ?) order by nombre";
            args=new String[]{dato+"%"};
            Toast.makeText(this,"Filtrando Lista",Toast.LENGTH_LONG).show();
        }
        // Each call opens its own helper and closes it at the end, so no connection is kept
        // between calls.
        ConectaBD conectar = new ConectaBD(this,"ofinasi5", null, 1);

        SQLiteDatabase base=conectar.getWritableDatabase();

        if (base!=null){
            Cursor reg = base.rawQuery(sql,args);

            // When no row matches, nombre and the adapter are left as they were, so the list keeps
            // showing the previous result.
            if(reg.moveToFirst()){
                int regclientes = reg.getCount();
                nombre=new String[regclientes];
                int i=0;
                do{
                    // Column 3 is the value the dialog in onItemClick labels Nombre.
                    nombre[i]=reg.getString(3);
                    i++;
                }while (reg.moveToNext());
                ArrayAdapter<String> adaptar = new ArrayAdapter<String>(Registro.this,android.R.layout.simple_list_item_1,nombre);
                ltsClientes.setAdapter(adaptar);
            }
            reg.close();
            conectar.close();
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (view.getId()==R.id.txtNombre)
            if (!txtNombre.getText().toString().isEmpty()){
                datos(txtNombre.getText().toString());
            }else{
                datos("completar");
            }
        // Returning false leaves the key unconsumed, so the EditText still handles it.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        String informacion="";
        ConectaBD conectar = new ConectaBD(this,"ofinasi5", null, 1);
        SQLiteDatabase base=conectar.getReadableDatabase();
        String sql="select * from ofinasi5 where nombre=?";
        // The row is found by name alone; with two clients of the same name moveToFirst takes the
        // first one SQLite returns.
        Cursor reg = base.rawQuery(sql,new String[]{nombre[i]});
        if(reg.moveToFirst()){
                informacion="Nombre:"+reg.getString(3)+
                        "\nDomicilio:"+ reg.getString(18)+
                        "\nClave:"+reg.getString(2)+
                        "\nNoPrestamo:"+reg.getString(4)+
                        "\nFecha Vencimiento:"+reg.getString(17)+
                        "\nDias Atraso:"+reg.getString(16)+
                        "\nCapital:"+reg.getString(5)+
                        "\nInteres:"+reg.getString(6)+
                        "\nMoratorio:"+reg.getString(7)+
                        "\nIva:"+reg.getString(8)+
                        "\nGtoCobranza:"+reg.getString(9)+
                        "\nTotal:"+reg.getString(10);

                txtNombre.setText(reg.getString(3));
                txtClave.setText(reg.getString(2));
                txtNoPrestamo.setText(reg.getString(4));
                // Abono and deposito start at 0 so guardardatos can parse them even if the user
                // changes only one.
                txtAbono.setText("0");
                txtDeposito.setText("0");
                // Re-filtering by the chosen name narrows the list to that name and replaces
                // nombre, so later taps index the narrowed list.
                datos(txtNombre.getText().toString());
            }
        reg.close();
        conectar.close();
        // The dialog is shown even when no row was found, in which case its message is empty.
        AlertDialog.Builder informa = new AlertDialog.Builder(this);
        informa.setMessage(informacion)
                .setTitle("Informacion del cliente")
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        informa.create();
        informa.show();
    }

    /**
     * Saves the form's abono and deposito into the row matching clave and noprestamo, then prints
     * the receipt; a bad number or a database error ends in the single error toast.
     */
    private void guardardatos(){
        ConectaBD conectar = new ConectaBD(this,"ofinasi5", null, 1);
        SQLiteDatabase base=conectar.getWritableDatabase();
        if (base!=null){
            try {
                double fAbono=0,fDeposito=0;
                // parseDouble throws NumberFormatException on empty or non-numeric text; the
                // catch below reports it.
                fAbono=Double.parseDouble(txtAbono.getText().toString());
                fDeposito=Double.parseDouble(txtDeposito.getText().toString());
                // Must run before the UPDATE: the new folio is one above every stored folio, so
                // only rows stamped by this UPDATE carry it when sendDataFolio queries.
                foliosiguiente();
                String sql="UPDATE ofinasi5 set "+
                        "abono="+fAbono+","+
                        "deposito="+fDeposito+" "+
                        ",foliomovil="+iFolioMovil+
                        " where clave=? and noprestamo=?";

                // Every row matching both clave and noprestamo gets the same folio; if none
                // matches, the receipt holds only the header.
                base.execSQL(sql,new Object[]{txtClave.getText().toString(),txtNoPrestamo.getText().toString()});
                Toast.makeText(this,"Registro Exitoso",Toast.LENGTH_LONG).show();
                txtNombre.setText("");
                txtClave.setText("");
                txtNoPrestamo.setText("");
                txtAbono.setText("");
                txtDeposito.setText("");
                // The form is cleared and the list reloaded before printing, so a Bluetooth
                // failure does not undo the saved row.
                datos("completar");

                //bluetooth

                findBT();
                // Each Bluetooth step catches its own exceptions and shows its own toast, so
                // printer failures never reach the catch below.
                openBT();
                sendDataFolio();
                closeBT();
            }catch (Exception ex){
                Toast.makeText(this,"Error al realizar registro" ,Toast.LENGTH_LONG).show();
            }
            conectar.close();
        }else{
            Toast.makeText(this,"Error al abrir la base de datos" ,Toast.LENGTH_LONG).show();
        }
    }

    private void foliosiguiente(){
        ConectaBD conectar = new ConectaBD(this,"ofinasi5", null, 1);

        SQLiteDatabase base=conectar.getWritableDatabase();

        // An aggregate without GROUP BY returns one row, so the loop keeps that single value; with
        // 41 as the highest folio the next is 42.
        String sql="select max(foliomovil)+1 from ofinasi5";

        if (base!=null){
            Cursor reg = base.rawQuery(sql,null);

            if(reg.moveToFirst()){
                do{
                    iFolioMovil=reg.getInt(0);
                }while (reg.moveToNext());
            }
            reg.close();
            conectar.close();
        }
    }

    //zona de bluetooth


    private void findBT()
    {
        try
        {
            // Picks the printer from the phone's bonded devices and keeps it in mmDevice for
            // openBT.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter == null)
            {
                Toast.makeText(this,"No hay dispositivos Bluetooth" ,Toast.LENGTH_LONG).show();
            }

            if(!mBluetoothAdapter.isEnabled())
            {
                // The enable request runs asynchronously; this method continues without waiting
                // for the user's answer.
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 0);
            }

            // With no bonded devices mmDevice keeps its earlier value; with several, the first one
            // the set's iterator yields is used.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if(pairedDevices.size() > 0)
            {
                // takes the first paired device
                for(BluetoothDevice device : pairedDevices)
                {
                    mmDevice = device;
                    break;
                }
            }

            Toast.makeText(this,"Bluetooth encontrado " ,Toast.LENGTH_LONG).show();
        }
        catch(Exception e)
        {
            Toast.makeText(this,"Eror al encontrar Bluetooth " ,Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Connects an RFCOMM socket to mmDevice for the given service UUID, keeps both streams and
     * starts the reader thread.
     */
    private void openBT() {
        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            // connect() blocks the calling thread, here the UI thread, until the link is up or
            // throws.
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();

            // Called only after both streams are assigned, since the reader thread reads
            // mmInputStream right away.
            beginListenForData();

            Toast.makeText(this,"Bluetooth abierto " ,Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this,"Error al abrir Bluetooth " ,Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private void beginListenForData() {
            try {
                // The Handler is bound to the calling thread's looper, the UI thread here, so the
                // label is only touched from that thread.
                final Handler handler = new Handler();
                final byte delimiter = 10; //This is the ASCII code for a newline
                                           //character
                stopWorker = false;
                readBufferPosition = 0;
                readBuffer = new byte[1024];
                workerThread = new Thread(new Runnable() {
                    public void run() {
                        // Polls available() in a loop without sleeping until stopWorker is set or
                        // the thread is interrupted.
                        while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                            try {
                                int bytesAvailable = mmInputStream.available();
                                if (bytesAvailable > 0) {
                                    byte[] packetBytes = new byte[bytesAvailable];
                                    mmInputStream.read(packetBytes);
                                    for (int i = 0; i < bytesAvailable; i++) {
                                        byte b = packetBytes[i];
                                        // Bytes are collected until a newline; for "OK\n" the two
                                        // bytes are decoded as ASCII and "OK" is shown, the
                                        // newline itself is dropped.
                                        if (b == delimiter) {
                                            byte[] encodedBytes = new byte[readBufferPosition];
                                            System.arraycopy(readBuffer, 0, encodedBytes, 0,encodedBytes.length);
                                            final String data = new String(encodedBytes, "US-ASCII");
                                            // Resetting the position starts the next line at the
                                            // front of readBuffer.
                                            readBufferPosition = 0;
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    myLabel.setText(data);
                                                }
                                            });
                                        } else {
                                            readBuffer[readBufferPosition++] = b;
                                        }
                                    }
                                }
                            } catch (IOException ex) {
                                stopWorker = true;
                            }
                        }
                    }
                });
                workerThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    /**
     * Builds one receipt text for all rows stamped with iFolioMovil and writes it to the printer
     * stream in one call.
     */
    private void sendDataFolio()
    {
        String msg = "";
        try
        {
            String currentDate = new SimpleDateFormat("dd/MM/yy HH:mm:ss a").format(new Date());

            msg += "FINANCIERA EJEMPLO\nTelefono: (555) 555 0100\n";
            msg += "           RECIBO\n";
            msg += "--------------------------------";
            msg += "Fecha: " + currentDate + "\n";
            msg += "--------------------------------\n";


            // These are declared outside the row loop and set back to 0 at the start of each row, so
            // each receipt shows only its own row's amounts. Within a row fIvaPagado is only added to.
            double fSaldoActual = 0,fCapitalPagado = 0,fInteresPagado = 0,fMoratorioPagado = 0,fIvaPagado = 0;
            long roundCapitalPagado;
            long roundInteresPagado;
            long roundMoratorioPagado;
            long roundIvaPagado;
            long roundSaldoActual;
            int i = 0;

            // iFolioMovil must already hold the folio used by guardardatos; rows are printed in
            // name order, each with its own section.
            String sql = "select * from ofinasi5 where foliomovil=" + iFolioMovil + " order by nombre";
            ConectaBD conectar = new ConectaBD(this, "ofinasi5", null, 1);
            SQLiteDatabase base = conectar.getWritableDatabase();
            if (base != null)
            {
                Cursor reg = base.rawQuery(sql, null);
                if (reg.moveToFirst())
                {

                    do
                    {
                        i++;
                        fCapitalPagado = fInteresPagado = fMoratorioPagado = fIvaPagado = 0;
                        double fCapital = reg.getDouble(5);
                        double fInteres = reg.getDouble(6);
                        double fMoratorio = reg.getDouble(7);
                        // the IVA column is only checked to be numeric
                        Double.parseDouble(reg.getString(8));
                        double fAbono = reg.getDouble(11);

                        // The payment in column 11 is applied to moratorio first, then interest,
                        // then capital, each charge taking its amount plus 16 percent IVA.
                        if (fMoratorio > 0) {
                            // Example: moratorio 100, abono 200; 200 > 116, so 100 is paid, IVA
                            // 16, and 84 is left.
                            if (fAbono > (fMoratorio*1.16))
                            {
                                fMoratorioPagado = fMoratorio;
                                fIvaPagado += (fMoratorioPagado*1.16) - fMoratorioPagado;

                                fAbono -= (fMoratorioPagado + fIvaPagado);
                                fInteresPagado = 0.0;
                                fCapitalPagado = 0.0;
                            }else{
                                // Example: moratorio 100, abono 58; the whole abono goes here, 50
                                // as moratorio and 8 as IVA, leaving nothing for interest or
                                // capital.
                                fMoratorioPagado = (fAbono/1.16);
                                fIvaPagado += fAbono - (fAbono/1.16);

                                fAbono = 0.0;
                                fInteresPagado = 0.0;
                                fCapitalPagado = 0.0;
                            }
                        }

                        // Interest is paid only from what moratorio left; continuing the first
                        // example, interest 50 takes 58 of the 84, adds 8 IVA, and leaves 26.
                        if (fInteres > 0 && fAbono > 0) {
                            if (fAbono > (fInteres*1.16))
                            {
                                fInteresPagado = fInteres;
                                fIvaPagado += ((fInteresPagado*1.16) - fInteresPagado);

                                fAbono -= fInteresPagado +
                                        ((fInteresPagado*1.16) - fInteresPagado);
                                fCapitalPagado = 0.0;
                            }else{
                                fInteresPagado = (fAbono/1.16);
                                fIvaPagado += fAbono - (fAbono/1.16);

                                fAbono = 0.0;
                                fCapitalPagado = 0.0;
                            }
                        }

                        if (fAbono > 0) {
                            // Whatever remains reduces capital; in the example 26 goes to capital.
                            fCapitalPagado = fAbono;
                        }

                        // The new balance is capital minus the capital part only; capital 1000
                        // less 26 gives 974.
                        fSaldoActual = fCapital - fCapitalPagado;

                        // Amounts are rounded to cents by scaling by 100; 26.004 becomes 2600 and
                        // prints as "26.0", since String.valueOf writes no trailing zeros.
                        roundCapitalPagado = Math.round(fCapitalPagado * 100);

                        String sCapitalPagado = String.valueOf((double) roundCapitalPagado / 100);

                        roundInteresPagado = Math.round(fInteresPagado * 100);

                        String sInteresPagado = String.valueOf((double) roundInteresPagado / 100);

                        roundMoratorioPagado = Math.round(fMoratorioPagado * 100);

                        String sMoratorioPagado = String.valueOf((double) roundMoratorioPagado / 100);

                        roundIvaPagado = Math.round(fIvaPagado * 100);

                        String sIvaPagado = String.valueOf((double) roundIvaPagado / 100);

                        roundSaldoActual = Math.round(fSaldoActual * 100);
                        fSaldoActual = (double) roundSaldoActual / 100;

                        String sSaldoActual = String.valueOf(fSaldoActual);

                        // Column meanings here follow the labels printed next to them; Saldo
                        // Anterior prints column 5, the capital read as fCapital.
                        msg += "Promotor: " + reg.getString(15) + "\n" +
                                "Clave: " + reg.getString(2) + "\n" +
                                "Nombre: " + reg.getString(3) + "\n" +
                                "Prestamo: " + reg.getString(4) + "\n" +
                                "Folio: " + reg.getString(13) + "\n";
                        msg += "\n\nSaldo Anterior: $ " + reg.getString(5) + "\n \n" +
                                "Abono Capital: $ " + sCapitalPagado + "\n" +
                                "Abono Interes: $ " + sInteresPagado + "\n" +
                                "Abono Moratorio: $ " + sMoratorioPagado + "\n" +
                                "Abono Iva: $ " + sIvaPagado + "\n" +
                                "Abono Total: $ " + reg.getString(11) + "\n \n" +
                                "Saldo Actual: $ " + sSaldoActual + "\n \n" +
                                "Deposito: $ " + reg.getString(12) + "\n";
                        msg += "--------------------------------\n";
                        msg += "***Gracias por su preferencia***\n";
                        msg += "\n\n\n";
                    } while (reg.moveToNext());
                }
                reg.close();
                conectar.close();
            }

            // The whole text, header and every row, goes out in one write using the platform's
            // default charset.
            mmOutputStream.write(msg.getBytes());
            Toast.makeText(this, "Bluetooth datos enviados", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Error al enviar datos al Bluetooth ", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Runs after sendDataFolio in guardardatos; nothing here waits for the reader thread to end.
     */
    private void closeBT() {
        try {
            stopWorker = true;
            // Setting stopWorker first lets the reader loop exit. Closing the streams also ends a
            // pending read with an IOException, which sets the same flag.
            // The streams are null when the connect failed; the socket is closed all the same.
            if (mmOutputStream != null) mmOutputStream.close();
            if (mmInputStream != null) mmInputStream.close();
            mmSocket.close();
            Toast.makeText(this, "Bluetooth cerrado", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Error al cerrar Bluetooth ", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

}
