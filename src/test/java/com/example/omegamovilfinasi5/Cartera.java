/*
 * Fixtures shared by the screen tests: local writes rows straight into the app's SQLite table,
 * lineas reads back an adapter's items, and impresora, impreso and respuesta drive a Robolectric
 * Bluetooth printer. A print test calls impresora and then impreso before clicking, so the device
 * is bonded and the answer is already waiting, and it calls respuesta after the click.
 */
package com.example.omegamovilfinasi5;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Test helpers: rows of the local table through ConectaBD, the lines shown, and the paired printer. */
final class Cartera {
    /** The size of a socket pipe's buffer. */
    private static final int LLENO = 1024;

    /** A local row of clave Cn, loan Pn, as a download leaves it and a payment changes it. */
    static void local(String clave, String nombre, double capital, double interes, double moratorio,
                      double abono, double deposito, int folio) {
        ConectaBD conectar = new ConectaBD(RuntimeEnvironment.getApplication(), "ofinasi5", null, 1);
        SQLiteDatabase base = conectar.getWritableDatabase();
        // Values go in by position, so they must follow the column order of the table ConectaBD
        // creates. Clienteid 1, prestamoid 10, iva 24, gtocobranza 5 and total 1179 are the same
        // for every row, and clave C3 gets noprestamo P3.
        base.execSQL("insert into ofinasi5 values (1, 10, ?, ?, ?, ?, ?, ?, 24, 5, 1179, ?, ?, ?, 'E1', 'cobrador', 3, '2026-12-31', 'Calle 1')",
                new Object[]{clave, nombre, clave.replace('C', 'P'), capital, interes, moratorio, abono, deposito, folio});
        conectar.close();
    }

    /** The lines that a list or grid shows. */
    static List<String> lineas(ListAdapter adapter) {
        List<String> lineas = new ArrayList<>();
        // Each item is cast to String, so an adapter holding anything else throws
        // ClassCastException.
        for (int i = 0; i < adapter.getCount(); i++) lineas.add((String) adapter.getItem(i));
        return lineas;
    }

    /** Pairs a printer with the enabled adapter and hands out the socket that the app will open. */
    static BluetoothSocket impresora() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice impresora = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Set.of(impresora));
        return impresora.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /**
     * What the app prints until it closes the socket. The printer answers "OK" first; a full pipe
     * holds the print until the app has read that answer.
     */
    static Future<String> impreso(BluetoothSocket socket) throws IOException {
        InputStream salida = shadowOf(socket).getOutputStreamSink(), respuesta = socket.getInputStream();
        // Filling the pipe with LLENO zero bytes first makes the app's writes block until the
        // thread below starts draining, which it does only once the app has read the OK answer.
        socket.getOutputStream().write(new byte[LLENO]);
        shadowOf(socket).getInputStreamFeeder().write("OK\n".getBytes(StandardCharsets.US_ASCII));
        return Executors.newSingleThreadExecutor().submit(() -> {
            while (respuesta.available() > 0) Thread.sleep(10);
            // readAllBytes returns at end of stream, when the socket closes; each zero byte
            // decodes to one char, so substring(LLENO) cuts off exactly the filler.
            return new String(salida.readAllBytes(), StandardCharsets.UTF_8).substring(LLENO);
        });
    }

    /** What the label shows once the app's reader thread has ended and the main looper has run what it posted. */
    static String respuesta(Thread worker, TextView etiqueta) throws InterruptedException {
        worker.join(10000);
        // The main looper runs posted work only when idled here; if join gave up after 10 s, the
        // label may still be unchanged.
        shadowOf(Looper.getMainLooper()).idle();
        return etiqueta.getText().toString();
    }
}
