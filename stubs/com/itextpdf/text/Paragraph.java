// Stand-in for iText 5's Paragraph (AGPL, not used here): hands on to OpenPDF's.
package com.itextpdf.text;

public class Paragraph extends com.lowagie.text.Paragraph {
    /**
     * The only constructor, while iText's Paragraph has many others.
     */
    public Paragraph(String text, Font font) {
        super(text, font);
    }
}
