/*
 * Drives the Registro screen over five local rows inserted out of name order. It checks the list's
 * sorting and prefix filter, the detail dialog and form filled by a tap, a saved payment with its
 * printed receipt, and the error on an empty abono. The tapped position 2 is Maria, clave C3, in
 * the sorted list Ana, Beto, Maria, Mario, Omar.
 */
package com.example.omegamovilfinasi5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RegistroTest {
    private Registro registro;
    private ListView lista;

    @Before
    public void pantalla() {
        // Omar's folio 7 is the highest, which is why the saved payment gets folio 8.
        Cartera.local("C5", "Omar", 300, 10, 0, 0, 0, 7);
        Cartera.local("C3", "Maria", 1000, 50, 100, 0, 0, 0);
        Cartera.local("C1", "Ana", 800, 40, 0, 0, 0, 0);
        Cartera.local("C4", "Mario", 600, 30, 0, 0, 0, 0);
        Cartera.local("C2", "Beto", 500, 20, 0, 0, 0, 0);
        registro = Robolectric.buildActivity(Registro.class).setup().get();
        lista = registro.findViewById(R.id.ltsClientes);
    }

    private List<String> nombres() {
        return Cartera.lineas(lista.getAdapter());
    }

    private EditText campo(int id) {
        return registro.findViewById(id);
    }

    private String fila(String clave) {
        try (Cursor c = new ConectaBD(registro, "ofinasi5", null, 1).getReadableDatabase().rawQuery(
                "select abono, deposito, foliomovil from ofinasi5 where clave=?", new String[]{clave})) {
            c.moveToFirst();
            return c.getString(0) + " " + c.getString(1) + " " + c.getString(2);
        }
    }

    @Test
    public void listsEveryNameInOrderAndTypingFiltersByPrefix() {
        assertEquals(List.of("Ana", "Beto", "Maria", "Mario", "Omar"), nombres());

        EditText nombre = campo(R.id.txtNombre);
        nombre.requestFocus();
        // Typed as key events rather than setText, and without shift, so the text is lower-case
        // mar; Maria and Mario still match, so the filter ignores case.
        for (int tecla : new int[]{KeyEvent.KEYCODE_M, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_R}) {
            nombre.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, tecla));
            nombre.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, tecla));
        }
        assertEquals("mar", nombre.getText().toString());
        assertEquals(List.of("Maria", "Mario"), nombres());
    }

    @Test
    public void tappingANameShowsItsDetailsAndFillsTheForm() {
        lista.performItemClick(null, 2, 0);

        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Informacion del cliente", shadowOf(dialogo).getTitle().toString());
        String info = shadowOf(dialogo).getMessage().toString();
        // Domicilio is Calle 1 for every row that Cartera.local writes.
        assertTrue(info, info.startsWith("Nombre:Maria\nDomicilio:Calle 1\nClave:C3\nNoPrestamo:P3\n"));
        assertTrue(info, info.contains("\nCapital:1000\nInteres:50\nMoratorio:100\n"));
        assertEquals("Maria", campo(R.id.txtNombre).getText().toString());
        assertEquals("C3", campo(R.id.txtClave).getText().toString());
        assertEquals("P3", campo(R.id.txtNoPrestamo).getText().toString());
        // The form shows the stored abono and deposito, both 0 for Maria.
        assertEquals("0", campo(R.id.txtAbono).getText().toString());
        assertEquals("0", campo(R.id.txtDeposito).getText().toString());
    }

    @Test
    public void guardarStoresThePaymentWithTheNextFolioAndPrintsItsReceipt() throws Exception {
        // A second C3 row, added after the list loaded: position 2 still taps Maria, the receipt
        // holds one part per C3 row, and once saved the list reloads to six names.
        Cartera.local("C3", "Marta", 12345.67, 0, 0, 0, 0, 0);
        lista.performItemClick(null, 2, 0);
        campo(R.id.txtAbono).setText("200");
        campo(R.id.txtDeposito).setText("30");
        BluetoothSocket socket = Cartera.impresora();
        // Set up before the click so the pipe is full and the printer's OK is waiting when the app
        // writes.
        Future<String> impreso = Cartera.impreso(socket);
        registro.findViewById(R.id.btnGuardar).performClick();

        assertEquals("200 30 8", fila("C3"));
        assertTrue(ShadowToast.showedToast("Registro Exitoso"));
        assertEquals("", campo(R.id.txtAbono).getText().toString());
        assertEquals(6, nombres().size());
        String recibo = impreso.get(10, TimeUnit.SECONDS);
        assertTrue(recibo, recibo.contains("RECIBO"));
        assertTrue(recibo, recibo.contains("Clave: C3\nNombre: Maria\nPrestamo: P3\nFolio: 8\n"));
        // Abono 200 pays interes 50, moratorio 100 and an iva of 24, which fits 16% of 50 plus
        // 100; the remaining 26 goes to capital, and 1000 minus 26 leaves 974.
        assertTrue(recibo, recibo.contains("Saldo Anterior: $ 1000\n \nAbono Capital: $ 26.0\nAbono Interes: $ 50.0\n"
                + "Abono Moratorio: $ 100.0\nAbono Iva: $ 24.0\nAbono Total: $ 200\n \nSaldo Actual: $ 974.0\n \nDeposito: $ 30\n"));
        assertTrue(recibo, recibo.contains("Nombre: Marta\nPrestamo: P3\nFolio: 8\n"));
        // Marta has no interes or moratorio, so iva is 0 and all 200 goes to capital: 12345.67
        // minus 200 is 12145.67.
        assertTrue(recibo, recibo.contains("Abono Capital: $ 200.0\nAbono Interes: $ 0.0\nAbono Moratorio: $ 0.0\nAbono Iva: $ 0.0\n"
                + "Abono Total: $ 200\n \nSaldo Actual: $ 12145.67\n"));
        assertEquals("OK", Cartera.respuesta(registro.workerThread, registro.findViewById(R.id.lblImpresora)));
    }

    @Test
    public void guardarWithAnEmptyAbonoReportsTheErrorAndChangesNothing() {
        lista.performItemClick(null, 2, 0);
        campo(R.id.txtAbono).setText("");
        registro.findViewById(R.id.btnGuardar).performClick();

        assertEquals("Error al realizar registro", ShadowToast.getTextOfLatestToast());
        // A failed save keeps the screen open, and C3's abono, deposito and folio stay 0.
        assertFalse(registro.isFinishing());
        assertEquals("0 0 0", fila("C3"));
    }
}
