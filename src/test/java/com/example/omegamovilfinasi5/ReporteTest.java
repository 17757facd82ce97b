/*
 * Checks the Reporte screen over three local rows. The grid, the PDF and the printed cash report
 * all list Ana and Beto in name order, while Carlos, with zero abono, deposito and folio, is left
 * out. Imprimir folio prints nothing for the field as the screen starts, and for a given folio it
 * prints every receipt carrying it.
 */
package com.example.omegamovilfinasi5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReporteTest {
    /**
     * Each line is nombre, abono and deposito, each amount with a dollar sign and three spaces
     * apart, then the folio in brackets: Ana pays 200, deposits 0, folio 1.
     */
    private static final List<String> LINEAS = List.of("Ana   $200   $0 (1)", "Beto   $0   $30 (2)");
    private Reporte reporte;

    @Before
    public void pantalla() {
        Cartera.local("C3", "Carlos", 700, 0, 0, 0, 0, 0);
        Cartera.local("C2", "Beto", 500, 20, 0, 0, 30, 2);
        Cartera.local("C1", "Ana", 1000, 50, 100, 200, 0, 1);
        reporte = Robolectric.buildActivity(Reporte.class).setup().get();
    }

    /**
     * Printer and pipe are set up before the click; the result is what the app wrote before
     * closing the socket, waited for up to 10 s.
     */
    private String imprime(int boton) throws Exception {
        Future<String> impreso = Cartera.impreso(Cartera.impresora());
        reporte.findViewById(boton).performClick();
        return impreso.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void gridListsThePaymentsInNameOrder() {
        assertEquals(LINEAS, Cartera.lineas(((GridView) reporte.findViewById(R.id.gvReporte)).getAdapter()));
    }

    @Test
    public void pdfHoldsTheCashReport() throws Exception {
        reporte.findViewById(R.id.btnPDF).performClick();

        File pdf = new File(Environment.getExternalStorageDirectory(), "cortecaja.pdf");
        // Runs of spaces are collapsed on both sides, because text extracted from the PDF need not
        // keep the three-space gaps of LINEAS.
        String texto = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1).replaceAll(" +", " ");
        assertTrue(texto, texto.startsWith("Corte de Caja\n"));
        for (String linea : LINEAS) assertTrue(texto, texto.contains(linea.replaceAll(" +", " ")));
        assertFalse(texto, texto.contains("Carlos"));
    }

    @Test
    public void imprimirReportePrintsTheCashReport() throws Exception {
        String corte = imprime(R.id.btnImprimirReporte);

        assertTrue(corte, corte.startsWith("           CORTE DE CAJA\n"));
        // After the dashed rule every line is followed by two empty lines.
        assertTrue(corte, corte.endsWith("--------------------------------\n\n" + LINEAS.get(0) + "\n\n\n" + LINEAS.get(1) + "\n\n\n"));
        assertEquals("OK", Cartera.respuesta(reporte.workerThread, reporte.findViewById(R.id.lblImpresora)));
    }

    @Test
    public void imprimirFolioReprintsThatReceiptAndFolioZeroNothing() throws Exception {
        BluetoothSocket socket = Cartera.impresora();
        reporte.findViewById(R.id.btnImprimirFolio).performClick();
        assertFalse(socket.isConnected());

        // Bruno shares folio 1 and is added after the screen was built, so the reprint reads the
        // table at click time. With moratorio 100, iva is 16 and capital gets 200 minus 116, which
        // is 84, leaving 12261.67.
        Cartera.local("C4", "Bruno", 12345.67, 0, 100, 200, 0, 1);
        ((EditText) reporte.findViewById(R.id.txtFolio)).setText("1");
        String recibo = imprime(R.id.btnImprimirFolio);
        assertTrue(recibo, recibo.contains("RECIBO"));
        assertTrue(recibo, recibo.matches("(?s).*Fecha: \\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d \\S+\n.*"));
        assertTrue(recibo, recibo.contains("Clave: C1\nNombre: Ana\nPrestamo: P1\nFolio: 1\n"));
        assertTrue(recibo, recibo.contains("Saldo Anterior: $ 1000\n \nAbono Capital: $ 26.0\nAbono Interes: $ 50.0\n"
                + "Abono Moratorio: $ 100.0\nAbono Iva: $ 24.0\nAbono Total: $ 200\n \nSaldo Actual: $ 974.0\n \nDeposito: $ 0\n"));
        assertTrue(recibo, recibo.contains("Abono Capital: $ 84.0\nAbono Interes: $ 0.0\nAbono Moratorio: $ 100.0\nAbono Iva: $ 16.0\n"
                + "Abono Total: $ 200\n \nSaldo Actual: $ 12261.67\n"));
        assertFalse(recibo, recibo.contains("Beto"));
    }
}
