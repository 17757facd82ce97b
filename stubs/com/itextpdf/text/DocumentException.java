// Stand-in for iText 5's DocumentException (AGPL, not used here): OpenPDF's, under iText's name.
package com.itextpdf.text;

/**
 * Only a no-argument constructor; iText's also takes a message or exception.
 */
public class DocumentException extends com.lowagie.text.DocumentException {
}
