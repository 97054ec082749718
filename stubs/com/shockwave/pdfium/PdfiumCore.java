/*
 * Stand-in for the pdfium-android renderer, whose native libraries load only on Android. Opening,
 * the password check, page count and page sizes are handed on to iText's PdfReader; pages are
 * drawn as plain blank pages and have no links.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfReader;
import com.shockwave.pdfium.util.Size;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class PdfiumCore {

    /**
     * The context is ignored in this stub, while pdfium reads the display density from it.
     */
    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        // As with pdfium, the document keeps the descriptor until closeDocument.
        PdfDocument doc = newDocument(new FileInputStream(fd.getFileDescriptor()).readAllBytes(), password);
        doc.fd = fd;
        return doc;
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        try {
            return new PdfDocument(new PdfReader(data, password == null ? null : password.getBytes()));
        } catch (BadPasswordException e) {
            throw new PdfPasswordException("Password required or incorrect password.");
        }
    }

    public void closeDocument(PdfDocument doc) throws IOException {
        doc.reader.close();
        if (doc.fd != null) doc.fd.close();
    }

    public int getPageCount(PdfDocument doc) {
        return doc.reader.getNumberOfPages();
    }

    public Size getPageSize(PdfDocument doc, int index) {
        Rectangle page = doc.reader.getPageSizeWithRotation(index + 1);
        return new Size(Math.round(page.getWidth()), Math.round(page.getHeight()));
    }

    /**
     * Returns the index itself, where pdfium returns a native page pointer.
     */
    public long openPage(PdfDocument doc, int index) {
        return index;
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int index, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        // Ignores the page, offsets, draw size and annotation flag and only whitens the bitmap,
        // where pdfium draws that page into it.
        bitmap.eraseColor(Color.WHITE);
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int index) {
        return Collections.emptyList();
    }
}
