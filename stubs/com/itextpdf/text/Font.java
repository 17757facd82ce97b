// Stand-in for iText 5's Font (AGPL, not used here): hands on to OpenPDF's.
package com.itextpdf.text;

/**
 * Only a no-argument constructor; iText's also takes family, size, style and colour.
 */
public class Font extends com.lowagie.text.Font {
}
