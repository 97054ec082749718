/* Stand-in for pdfium-android's document handle (see PdfiumCore): it holds iText's reader. */
package com.shockwave.pdfium;

import com.itextpdf.text.pdf.PdfReader;

public class PdfDocument {

    final PdfReader reader;

    PdfDocument(PdfReader reader) {
        this.reader = reader;
    }

    /** A link on a page; the blank pages of this stand-in have none. */
    public static class Link {
    }
}
