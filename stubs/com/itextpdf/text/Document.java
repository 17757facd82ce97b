// Stand-in for iText 5's Document (AGPL, not used here): hands on to OpenPDF's, which writes the PDF.
package com.itextpdf.text;

/**
 * Only a no-argument constructor, unlike iText's, which also takes a page size.
 */
public class Document extends com.lowagie.text.Document {
}
