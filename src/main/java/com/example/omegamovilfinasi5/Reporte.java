/*
 * Shows, prints and exports a cash-close report and per-folio receipts built from the local SQLite
 * table ofinasi5. onCreate loads the rows that have a payment or a deposit into nombre, which
 * feeds both the grid and the PDF. The print buttons always run findBT, openBT, a send method and
 * closeBT in that order, and share the socket, stream and worker fields. sendDataFolio splits each
 * stored payment into moratorium, interest, IVA and capital before writing a receipt to the
 * printer. A background thread started by openBT reads the printer's replies into myLabel until
 * closeBT stops it.
 */
package com.example.omegamovilfinasi5;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.UUID;

public class Reporte extends AppCompatActivity {
    /**
     * Shows the last complete line received from the Bluetooth device; written only through the
     * Handler in beginListenForData.
     */
    TextView myLabel;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * The socket and both streams are set by openBT, written by the send methods and released by
     * closeBT, so they are only valid between an openBT and the next closeBT.
     */
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    /**
     * Collects the bytes of the reply line being received; readBufferPosition is both the next
     * free index and the number of bytes collected, and goes back to 0 after each complete line.
     */
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Volatile because closeBT sets it on the UI thread while the worker thread reads it in its
     * loop condition.
     */
    volatile boolean stopWorker;
    GridView gvReportes;

    /**
     * One display string per row with a payment or deposit, filled by datos; the grid adapter and
     * GenerarPDF both read it.
     */
    public String[] nombre;
    public EditText txtFolioD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporte);

        gvReportes = findViewById(R.id.gvReporte);
        myLabel = findViewById(R.id.lblImpresora);
        // Must run before the adapter is built, because the adapter takes the nombre array as it
        // is at this point.
        datos("completar");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, nombre);
        gvReportes.setAdapter(adapter);
        Button regresarCaja = findViewById(R.id.btnRegresar);
        regresarCaja.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent salir = new Intent(view.getContext(), MainActivity.class);
                startActivityForResult(salir, 0);
                finish();
            }
        });

        Button pdf = findViewById(R.id.btnPDF);
        pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GenerarPDF();
            }
        });

        Button ImpReporte = findViewById(R.id.btnImprimirReporte);
        ImpReporte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order matters: openBT needs mmDevice from findBT, the send needs
                // mmOutputStream from openBT, and closeBT stops the reader thread and frees the
                // socket.
                findBT();
                openBT();
                sendDataReporte();
                closeBT();
            }
        });

        Button ImpFolio = findViewById(R.id.btnImprimirFolio);
        ImpFolio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "0" is the value set at the end of onCreate and means no folio was entered, so
                // nothing is sent; txtFolioD is read when the button is clicked, after it has been
                // assigned.
                if (txtFolioD.getText().toString().equals("0")){

                } else {
                    findBT();
                    openBT();
                    sendDataFolio();
                    closeBT();
                }
            }
        });

        txtFolioD = findViewById(R.id.txtFolio);
        txtFolioD.setText("0");
    }

    private void datos(String dato) {
        String sql = "select * from ofinasi5 where abono<>0.00 or deposito<>0.00 order by nombre";
        // Starts as an empty array so the adapter still gets a non-null array when the database is
        // null or no row matches.
        nombre = new String[0];
        ConectaBD conectar = new ConectaBD(this, "ofinasi5", null, 1);
        SQLiteDatabase base = conectar.getWritableDatabase();
        if (base != null) {
            Cursor reg = base.rawQuery(sql, null);
            int i = 0;
            if (reg.moveToFirst()) {
                int regclientes = reg.getCount();
                // The array is sized from the row count so each row gets exactly one slot, filled
                // in cursor order (by nombre).
                nombre = new String[regclientes];
                do {
                    // Row format is column 3, then columns 11 and 12 each prefixed by "$", then
                    // column 13 in parentheses; for example a row with values Name, 150, 0, 7
                    // becomes "Name   $150   $0 (7)".
                    nombre[i] = reg.getString(3) + "   $" + reg.getString(11) + "   $" + reg.getString(12) + " (" + reg.getString(13) + ")";
                    i++;
                } while (reg.moveToNext());
            }
            reg.close();
            conectar.close();
        }
    }

    private void GenerarPDF() {
        // Always the same file in the external storage root, so each export replaces the previous
        // cortecaja.pdf.
        String ruta = Environment.getExternalStorageDirectory().getPath() + "/cortecaja.pdf";
        Document document = new Document();
        try {
            PdfWriter.getInstance(document, new FileOutputStream(new File(ruta)));
            document.open();

            Font f = new Font();
            f.setStyle(Font.BOLD);
            f.setSize(8);

            document.add(new Paragraph("Corte de Caja", f));
            document.add(new Paragraph("--------------------", f));

            // Uses nombre as loaded in onCreate, so rows changed after the screen opened do not
            // appear until the activity is recreated.
            for (int i = 0; i < nombre.length; i++) {
                document.add(new Paragraph(nombre[i], f));
            }
            // The document is only closed on success; a failure goes to the catch blocks, which
            // just show the error in a Toast.
            document.close();
            Toast.makeText(this, "Pdf: " + ruta, Toast.LENGTH_LONG).show();
            System.out.println("Done");
        } catch (FileNotFoundException | DocumentException e) {
            Toast.makeText(this, "Pdf ERROR AL GENERARLO: " + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (IOException e) {
            Toast.makeText(this, "Pdf ERROR DE EXCEPTION: ", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private void findBT() {
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBluetoothAdapter == null) {
                Toast.makeText(this, "No hay dispositivos Bluetooth", Toast.LENGTH_LONG).show();
            }

            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 0);
            }

            // Picks the first device the bonded set returns and stops, so with several paired
            // devices the chosen one depends on the set's iteration order.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    mmDevice = device;
                    break;
                }
            }
            // Shown whenever no exception occurred, even if no paired device was found and
            // mmDevice kept its previous value.
            Toast.makeText(this, "Bluetooth encontrado ", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Eror al encontrar Bluetooth ", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private void openBT() {
        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            // The UUID selects the service record on the device; the socket is created from
            // mmDevice as chosen by findBT.
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            // connect blocks the calling thread, here the UI thread, until the link is made or
            // fails.
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();

            // Started only after both streams are assigned, because the worker thread reads
            // mmInputStream straight away.
            beginListenForData();
            Toast.makeText(this, "Bluetooth abierto ", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Error al abrir Bluetooth ", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    private void beginListenForData() {
        try {
            // Created on the thread that calls openBT, so posted Runnables run on that thread's
            // looper, here the UI thread, where myLabel may be touched.
            final Handler handler = new Handler();
            // A received byte equal to 10 ends one reply line; all other bytes are collected into
            // readBuffer.
            final byte delimiter = 10;
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            // available() lets the loop check for data without blocking, so it can
                            // test stopWorker and the interrupt flag on every pass.
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        // Copies only the readBufferPosition bytes gathered since
                                        // the last delimiter; the delimiter itself is not included
                                        // in the text.
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        // Declared final so the posted Runnable can capture it;
                                        // each line gets its own copy, so later bytes cannot
                                        // change text still waiting to be shown.
                                        final String data = new String(encodedBytes, "US-ASCII");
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
                            // Any read failure, for example after closeBT closes the input stream,
                            // ends the loop and the thread.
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
     * Builds the whole report as one string and sends it in one write to the open Bluetooth
     * stream; it re-reads the table instead of using nombre, so it prints the current rows.
     */
    private void sendDataReporte() {
        try {
            String msg;
            SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yy HH:mm:ss a");
            String dateString = formateador.format(new java.util.Date());
            msg = "           CORTE DE CAJA" +
                    "\n--------------------------------" +
                    "Fecha: " + dateString +
                    "\n\n";

            msg+="--------------------------------\n\n";
            String sql = "select * from ofinasi5 where abono<>0.00 or deposito<>0.00 order by nombre";
            ConectaBD conectar = new ConectaBD(this, "ofinasi5", null, 1);
            SQLiteDatabase base = conectar.getWritableDatabase();
            if (base != null) {
                Cursor reg = base.rawQuery(sql, null);
                int i = 0;
                if (reg.moveToFirst()) {
                    do {
                        // Same row format as datos, followed by three blank lines between entries
                        // on the printout.
                        msg+=reg.getString(3) + "   $" + reg.getString(11) + "   $" + reg.getString(12) + " (" + reg.getString(13) + ")";
                        msg+="\n\n\n";
                        i++;
                    } while (reg.moveToNext());
                }
                reg.close();
                conectar.close();
            }
            // getBytes uses the platform default charset, so characters outside it are sent as
            // that charset encodes them.
            mmOutputStream.write(msg.getBytes());
            Toast.makeText(this, "Bluetooth datos enviados", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Error al enviar datos al Bluetooth ", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private void sendDataFolio() {
        // Paid amounts, set back to 0 for each row of the folio
        double fCapitalPagado = 0.00, fInteresPagado = 0.00, fMoratorioPagado = 0.00, fIvaPagado = 0.00;
        try {
            String msg;
            SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yy HH:mm:ss a");
            String dateString = formateador.format(new java.util.Date());
            msg = "FINANCIERA EJEMPLO" +
                    "\nTelefono: (000) 000 0000";
            msg+="\n           RECIBO" +
                    "\n--------------------------------" +
                    "Fecha: " + dateString +
                    "\n";

            msg+="--------------------------------\n";
            String sql = "select * from ofinasi5 where foliomovil=? order by nombre";
            ConectaBD conectar = new ConectaBD(this, "ofinasi5", null, 1);
            SQLiteDatabase base = conectar.getWritableDatabase();
            if (base != null) {
                // The folio text is bound as a query parameter, so every row with that foliomovil
                // is printed as its own receipt in one message.
                Cursor reg = base.rawQuery(sql, new String[]{txtFolioD.getText().toString()});
                int i = 0;
                if (reg.moveToFirst()) {
                    do {
                        double fSaldoActual, fCapital, fInteres, fMoratorio, fIva, fAbono;
                        fCapitalPagado = fInteresPagado = fMoratorioPagado = fIvaPagado = 0.00;
                        fCapital = reg.getDouble(5);
                        fInteres = reg.getDouble(6);
                        fMoratorio = reg.getDouble(7);
                        // IVA is read as a string and parsed, so a null or non-numeric value in
                        // column 8 throws and the catch block reports a send error.
                        fIva = Double.parseDouble(reg.getString(8));
                        fAbono = reg.getDouble(11);
                        // 1.16 applies IVA; payment goes to moratorium, then interest, then capital
                        if (fMoratorio>0){
                            // Full moratorium case, example: moratorium 10, interest 20, capital
                            // 500, payment 100; 100 > 11.6, so moratorium paid 10, IVA 1.6, and
                            // 88.4 is left for interest.
                            if (fAbono>fMoratorio*1.16){
                                fMoratorioPagado = fMoratorio;
                                fIvaPagado += (fMoratorio*1.16)-fMoratorio;
                                // At this point fIvaPagado holds only the moratorium IVA, because
                                // it was reset to 0 for this row.
                                fAbono -= (fMoratorioPagado + fIvaPagado);
                                fCapitalPagado = fInteresPagado = 0.00;
                            } else {
                                // Partial case, example: moratorium 10 and payment 5.8; 5.8 is not
                                // above 11.6, so moratorium paid 5, IVA 0.8, and nothing is left
                                // for interest or capital.
                                fMoratorioPagado = fAbono/1.16;
                                fIvaPagado += fAbono-(fAbono/1.16);
                                fAbono = fCapitalPagado = fInteresPagado = 0.00;
                            }
                        }
                        // Runs only if something is left after the moratorium; continuing the
                        // example, 88.4 > 23.2, so interest paid 20, IVA becomes 4.8, and 65.2
                        // remains.
                        if (fInteres>0&&fAbono>0){
                            if (fAbono>fInteres*1.16){
                                fInteresPagado = fInteres;
                                fIvaPagado += (fInteres*1.16)-fInteres;
                                fAbono -= (fInteres + ((fInteres*1.16)-fInteres));
                                fCapitalPagado = 0.00;
                            } else {
                                fInteresPagado = fAbono/1.16;
                                fIvaPagado += fAbono-(fAbono/1.16);
                                fAbono = fCapitalPagado = 0.00;
                            }
                        }
                        // Whatever is left after moratorium and interest goes to capital; in the
                        // example capital paid 65.2, giving a current balance of 500 - 65.2 =
                        // 434.8.
                        if (fAbono>0){
                            fCapitalPagado = fAbono;
                        }
                        fSaldoActual = fCapital - fCapitalPagado;
                        // The cast to double before dividing keeps the cents, for example
                        // 4.8000001 becomes 480 then 4.8; without it the long division would drop
                        // the decimals.
                        String sCapitalPagado=String.valueOf((double) Math.round(fCapitalPagado * 100)/100);
                        String sInteresPagado=String.valueOf((double) Math.round(fInteresPagado * 100)/100);
                        String sMoratorioPagado=String.valueOf((double) Math.round(fMoratorioPagado * 100)/100);
                        String sIvaPagado=String.valueOf((double) Math.round(fIvaPagado * 100)/100);
                        fSaldoActual = Math.round(fSaldoActual * 100);
                        fSaldoActual = fSaldoActual/100;
                        String sSaldoActual=String.valueOf(fSaldoActual);
                        msg+="Promotor: " + reg.getString(15)+
                                "\nClave: " + reg.getString(2) +
                                "\nNombre: " + reg.getString(3) +
                                "\nPrestamo: " + reg.getString(4) +
                                "\nFolio: " + reg.getString(13) +
                                "\n";
                        // Saldo Anterior and Abono Total print the raw stored columns 5 and 11,
                        // while the split amounts and Saldo Actual print the rounded values
                        // computed above.
                        msg+="\n\nSaldo Anterior: $ " + reg.getString(5) +
                                "\n " +
                                "\nAbono Capital: $ " + sCapitalPagado +
                                "\nAbono Interes: $ " + sInteresPagado +
                                "\nAbono Moratorio: $ " + sMoratorioPagado +
                                "\nAbono Iva: $ " + sIvaPagado +
                                "\nAbono Total: $ " + reg.getString(11) +
                                "\n " +
                                "\nSaldo Actual: $ " + sSaldoActual +
                                "\n " +
                                "\nDeposito: $ " + reg.getString(12) +
                                "\n";
                        msg+="--------------------------------\n***Gracias por su preferencia***\n";
                        msg+="\n\n\n";
                        i++;
                    } while (reg.moveToNext());
                }
                reg.close();
                conectar.close();
            }
            // Nothing is written if the query throws; if the folio matches no row, only the header
            // is sent.
            mmOutputStream.write(msg.getBytes());
            Toast.makeText(this, "Bluetooth datos enviados", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Error al enviar datos al Bluetooth ", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private void closeBT() {
        try {
            // Set first so the worker loop exits; closing the input stream also makes any read in
            // progress fail, which stops the thread through its catch block.
            stopWorker = true;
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
