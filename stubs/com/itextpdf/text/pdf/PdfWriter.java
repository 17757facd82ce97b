// Stand-in for iText 5's PdfWriter (AGPL, not used here): OpenPDF's, whose static
// getInstance(Document, OutputStream) writes the real PDF.
package com.itextpdf.text.pdf;

/**
 * The inherited getInstance returns OpenPDF's PdfWriter type, not this class as iText's does.
 */
public class PdfWriter extends com.lowagie.text.pdf.PdfWriter {
}
