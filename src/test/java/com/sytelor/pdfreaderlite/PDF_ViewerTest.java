/*
 * Opens generated PDFs in PDF_Viewer under Robolectric and checks its page counter, password and
 * page dialogs, toolbar and colours. pdf() writes a real document with iText, so loading, the
 * password check and page counting run on real PDF data. Most tests reach the viewer through
 * openFromList(), replaying the intent of MainActivity's row click; start() and loaded() wait for
 * loading to end before pages or the counter are asserted. The toolbar linearLayout is used by
 * child index: 0 swipe direction, 1 jump to page, 2 night mode.
 */
package com.sytelor.pdfreaderlite;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PDF_ViewerTest {

    final Application app = RuntimeEnvironment.getApplication();

    /** Writes a PDF of the given pages into external storage, encrypted when a password is given. */
    static File pdf(int pages, String password) throws Exception {
        // Always the same path, so each call overwrites the last file, and storage holds one row,
        // Docs/doc.pdf.
        File file = new File(Environment.getExternalStorageDirectory(), "Docs/doc.pdf");
        file.getParentFile().mkdirs();
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        if (password != null) {
            // The given password is the user password, with a fixed owner password, printing
            // allowed and 128-bit standard encryption.
            writer.setEncryption(password.getBytes(), "owner".getBytes(), PdfWriter.ALLOW_PRINTING,
                    PdfWriter.STANDARD_ENCRYPTION_128);
        }
        document.open();
        for (int i = 1; i <= pages; i++) {
            // Each paragraph goes on its own page, so pages = 3 gives "Page 1" to "Page 3" on
            // three pages.
            document.newPage();
            document.add(new Paragraph("Page " + i));
        }
        // close() finishes writing the file and closes the stream; before it the PDF on disk is
        // incomplete.
        document.close();
        return file;
    }

    /** Opens the file as a user does: the list's row is tapped and its intent starts the viewer. */
    PDF_Viewer openFromList() {
        // Granted first, or MainActivity would ask for access instead of listing the file.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.rowViews(main.recyclerView).get(0).performClick();
        // The intent the row click started is replayed into a new PDF_Viewer, so the viewer gets
        // exactly the extras the list put in.
        return start(shadowOf(main).getNextStartedActivity());
    }

    static PDF_Viewer start(Intent intent) {
        PDF_Viewer viewer = Robolectric.buildActivity(PDF_Viewer.class, intent).setup().get();
        loaded(viewer);
        return viewer;
    }

    /** Lets PDFView's background loading finish: until it has pages or a dialog is up. */
    static void loaded(PDF_Viewer viewer) {
        // At most 500 rounds of 10 ms, about five seconds. It stops early once pages are counted
        // or a dialog, such as the password prompt, is up. The sleep gives the loading thread real
        // time, and idle() runs what it posted to the main looper.
        for (int i = 0; i < 500 && viewer.pdfView.getPageCount() == 0 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs work posted just as the loop ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the toolbar, which reloads the document. */
    static void tap(PDF_Viewer viewer, int index) {
        viewer.linearLayout.getChildAt(index).performClick();
        loaded(viewer);
    }

    /** Answers the latest dialog with a text and a button. */
    static void answer(String text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        // Forgetting the dialogs seen so far lets loaded() wait for a new one instead of stopping
        // at this one.
        ShadowDialog.reset();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void jumpTo(String page, PDF_Viewer viewer) {
        // Child 1 opens the page dialog; the entry is 1-based, since "2" leads to getCurrentPage()
        // 1.
        viewer.linearLayout.getChildAt(1).performClick();
        answer(page, DialogInterface.BUTTON_POSITIVE);
        loaded(viewer);
    }

    @Test
    public void viewFromTheListCountsPages() throws Exception {
        pdf(3, null);
        PDF_Viewer viewer = openFromList();
        assertEquals(3, viewer.pdfView.getPageCount());
        // Opened from the list, the counter shows current/total.
        assertEquals("1/3", viewer.pageNum.getText().toString());
    }

    @Test
    public void viewIntentFromAnotherAppShowsPageOnly() throws Exception {
        File file = pdf(3, null);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf");
        // The manifest's intent filter picks the activity, as the system does for another app.
        String handler = app.getPackageManager().resolveActivity(view, 0).activityInfo.name;
        assertEquals(PDF_Viewer.class.getName(), handler);
        // setClassName makes the intent explicit, as buildActivity needs the class that the
        // manifest resolved.
        PDF_Viewer viewer = start(view.setClassName(app, handler));
        assertEquals(3, viewer.pdfView.getPageCount());
        // Opened by a VIEW intent, the counter shows the current page only.
        assertEquals("1", viewer.pageNum.getText().toString());
    }

    @Test
    public void rightPasswordOpensTheProtectedPdf() throws Exception {
        pdf(3, "secret");
        PDF_Viewer viewer = openFromList();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The password dialog comes up instead of pages, which is where loaded() stopped.
        assertEquals("This PDF is protected", shadowOf(dialog).getTitle().toString());
        answer("secret", DialogInterface.BUTTON_POSITIVE);
        loaded(viewer);
        assertEquals(3, viewer.pdfView.getPageCount());
        assertEquals("1", viewer.pageNum.getText().toString());
    }

    @Test
    public void emptyPasswordOrCancelClosesTheViewer() throws Exception {
        pdf(3, "secret");
        PDF_Viewer empty = openFromList();
        // An empty password shows a toast and finishes the viewer.
        answer("", DialogInterface.BUTTON_POSITIVE);
        assertTrue(empty.isFinishing());
        assertEquals("Enter The Password", ShadowToast.getTextOfLatestToast());

        PDF_Viewer cancelled = openFromList();
        // Cancel finishes the viewer even with the right password typed, and no page gets loaded.
        answer("secret", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
        assertEquals(0, cancelled.pdfView.getPageCount());
    }

    @Test
    public void directionButtonSwitchesSwipeAndIconAtTheSamePage() throws Exception {
        pdf(3, null);
        PDF_Viewer viewer = openFromList();
        // The jump to page 2 first shows that switching direction keeps the page: afterwards it is
        // still page 1 counted from 0, and the counter is 2/3.
        jumpTo("2", viewer);
        tap(viewer, 0);
        assertFalse(viewer.pdfView.isSwipeVertical());
        assertEquals(R.drawable.vertical,
                shadowOf(((ImageButton) viewer.linearLayout.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(1, viewer.pdfView.getCurrentPage());
        assertEquals("2/3", viewer.pageNum.getText().toString());
    }

    @Test
    public void jumpGoesToTheEnteredPageButNotOnAnEmptyEntry() throws Exception {
        pdf(3, null);
        PDF_Viewer viewer = openFromList();
        // An empty entry shows a toast and leaves currentPage at 0.
        jumpTo("", viewer);
        assertEquals("Please Enter Page No.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, viewer.currentPage);

        jumpTo("2", viewer);
        assertEquals(1, viewer.pdfView.getCurrentPage());
        assertEquals("2/3", viewer.pageNum.getText().toString());
    }

    @Test
    public void nightModeTogglesTheColours() throws Exception {
        pdf(3, null);
        PDF_Viewer viewer = openFromList();
        tap(viewer, 2);
        // The first tap sets one set of colours on the toolbar, bg and page view; the second sets
        // another, asserted on the toolbar and page view.
        assertEquals(0xff2b2b2b, ((ColorDrawable) viewer.linearLayout.getBackground()).getColor());
        assertEquals(0xff575757, ((ColorDrawable) viewer.bg.getBackground()).getColor());
        assertEquals(0xff575757, ((ColorDrawable) viewer.pdfView.getBackground()).getColor());
        tap(viewer, 2);
        assertEquals(0xffededed, ((ColorDrawable) viewer.linearLayout.getBackground()).getColor());
        assertEquals(0xfff1f1f1, ((ColorDrawable) viewer.pdfView.getBackground()).getColor());
    }

    @Test
    public void interstitialShowsFiveSecondsAfterStart() throws Exception {
        pdf(3, null);
        openFromList();
        // No ad dialog right after opening; only five seconds of looper time later does
        // UnityAds.show put up its dialog naming the interstitial.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Interstitial"));
    }

    @Test
    public void checkPdfEncryptedIsTrueForEncryptedAndUnreadableFiles() throws Exception {
        pdf(3, null);
        PDF_Viewer viewer = openFromList();
        // A viewer is opened first only to call the method on; each pdf() call rewrites
        // Docs/doc.pdf, the file it has open.
        assertFalse(viewer.checkPdfEncrypted(pdf(1, null).getPath()));
        assertTrue(viewer.checkPdfEncrypted(pdf(1, "secret").getPath()));
        File broken = new File(Environment.getExternalStorageDirectory(), "broken.pdf");
        Files.write(broken.toPath(), "not a pdf".getBytes());
        // A file that is no PDF at all is also reported as encrypted.
        assertTrue(viewer.checkPdfEncrypted(broken.getPath()));
    }

    @Test
    public void viewerWithoutAccessAsksForItButNotAgainOnADenial() throws Exception {
        File file = pdf(1, null);
        // Uri.parse of a plain path gives a Uri without a scheme, and the viewer starts directly,
        // with no permission granted.
        Intent intent = new Intent(app, PDF_Viewer.class).putExtra("path", Uri.parse(file.getPath()));
        PDF_Viewer viewer = Robolectric.buildActivity(PDF_Viewer.class, intent).setup().get();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Storage Permission",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // A denial brings no new request.
        viewer.onRequestPermissionsResult(1, viewer.PERMISSIONS, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertNull(shadowOf(viewer).getLastRequestedPermission());
    }
}
