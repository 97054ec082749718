/* Stand-in for pdfium-android's document handle (see PdfiumCore): iText's reader and the file. */
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

import com.itextpdf.text.pdf.PdfReader;

public class PdfDocument {

    final PdfReader reader;
    ParcelFileDescriptor fd;

    PdfDocument(PdfReader reader) {
        this.reader = reader;
    }

    /** A link on a page; the blank pages of this stand-in have none. */
    public static class Link {
    }
}
