/*
 * Drives MainActivity under Robolectric against real files in the emulated external storage, and
 * checks what its list, dialogs and started intents show. Each test writes its files with pdf()
 * before start() builds the activity, because the list is filled during setup. Files added later
 * show only after displayPDF() or a permission or settings result. rowViews() lays the
 * RecyclerView out by hand so that its rows exist as child views, and rows(), menu() and rename()
 * all work on those views.
 */
package com.sytelor.pdfreaderlite;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Robolectric's application for the test; its shadow grants permissions and its package
     * manager gives the launcher intent.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Root of the emulated external storage; every file a test writes lies below it, where the
     * activity looks for PDFs.
     */
    final File root = Environment.getExternalStorageDirectory();

    /**
     * Writes size zero bytes at path below root, so the content is no real PDF and the list tests
     * go by name, folder, size and time only; e.g. pdf("Docs/b.pdf", 10) makes a 10-byte
     * root/Docs/b.pdf, listed as "b.pdf (Docs)".
     */
    File pdf(String path, int size) throws Exception {
        File file = new File(root, path);
        // Nested folders must exist before the write; the mkdirs result is ignored, since it is
        // false for a folder that already exists.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /** Starts the launcher activity as the system does, with storage access granted or not. */
    MainActivity start(boolean granted) {
        // Without this grant the activity lacks storage access and opens its permission dialog
        // instead of listing, as the tests that pass false expect.
        if (granted) shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // getLaunchIntentForPackage gives the manifest's MAIN/LAUNCHER intent, so the activity
        // starts with the same intent as from the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, post-create, resume and visible, so the list is already
        // filled when get() returns.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Each row as "name (folder)", in screen order. */
    static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        for (View row : rowViews(activity.recyclerView)) {
            // Each row's fileName and folder texts are joined, e.g. "z.pdf (Books)"; the folder
            // shown is the file's parent folder name.
            rows.add(((TextView) row.findViewById(R.id.fileName)).getText() + " ("
                    + ((TextView) row.findViewById(R.id.folder)).getText() + ")");
        }
        return rows;
    }

    /** Lays the list out whole, as tall as its rows need, and returns its rows in screen order. */
    static List<View> rowViews(RecyclerView list) {
        // RecyclerView adds as children only the rows that fit its height, so it is measured 1080
        // wide with up to 100000 pixels of height; AT_MOST lets it take just the height its rows
        // need.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        // Layout is what binds and adds the row views, so it must follow measure; before it the
        // child count can be short of the rows.
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<View> views = new ArrayList<>();
        // The whole list is laid out from the top with no scroll, so child order equals adapter
        // order.
        for (int i = 0; i < list.getChildCount(); i++) views.add(list.getChildAt(i));
        return views;
    }

    /** Opens the row's menu with its more button and picks an item. */
    static void menu(View row, int item) {
        // ShadowPopupMenu records the popup this click built; its listener is then called directly
        // with the item, as a tap on it would. An id that is not in that menu makes findItem
        // return null.
        row.findViewById(R.id.more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** A dialog button hands its click on through the main looper. */
    static void click(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsEveryPdfButHiddenOnesInPathOrder() throws Exception {
        // Hidden folders, those starting with a dot, and non-PDF files stay out. Rows sort by
        // path, so Books/z.pdf comes before Docs/b.pdf although z comes after b.
        pdf("Docs/b.pdf", 10);
        pdf("Books/z.pdf", 10);
        pdf(".hidden/secret.pdf", 10);
        pdf("Docs/notes.txt", 10);
        MainActivity activity = start(true);
        assertEquals(Arrays.asList("z.pdf (Books)", "b.pdf (Docs)"), rows(activity));
        // With rows present the no-PDF text is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.noPDF.getVisibility());
    }

    @Test
    public void noPdfShowsTheNoPdfText() {
        assertEquals(View.VISIBLE, start(true).noPDF.getVisibility());
    }

    @Test
    public void withoutAccessAsksForAllFilesAccessAndListsOnceGranted() throws Exception {
        // Without access, setup puts up a non-cancelable Storage Permission dialog; its positive
        // button opens the all-files-access settings screen for this package under request code
        // 2296.
        MainActivity activity = start(false);
        // The dialog is an AppCompat one, so it is taken from ShadowDialog and its title read by
        // AppCompat's alertTitle id rather than through ShadowAlertDialog.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Storage Permission",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        var started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2296, started.requestCode);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), started.intent.getData());

        // The file is written before the result arrives, so it shows only if the result makes the
        // activity list storage again.
        pdf("Docs/a.pdf", 10);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // receiveResult matches the intent to its request code and calls the activity's
        // onActivityResult with RESULT_OK.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("a.pdf (Docs)"), rows(activity));
    }

    @Test
    public void returningWithoutAccessAsksAgainButADenialListsWithoutAsking() throws Exception {
        MainActivity returned = start(false);
        // Coming back from settings without access falls back to the runtime permission request,
        // under request code 1.
        returned.onActivityResult(2296, Activity.RESULT_CANCELED, null);
        assertEquals(1, shadowOf(returned).getLastRequestedPermission().requestCode);
        MainActivity denied = start(false);
        pdf("Docs/a.pdf", 10);
        // A denial of both permissions brings no new request; the activity lists what it can read
        // anyway, here the file written just before.
        denied.onRequestPermissionsResult(1, denied.PERMISSIONS, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertNull(shadowOf(denied).getLastRequestedPermission());
        assertEquals(Arrays.asList("a.pdf (Docs)"), rows(denied));
    }

    @Test
    public void sortSheetsReorderTheRows() throws Exception {
        // Sizes 10, 500 and 100 give a size order that differs from the path order a, b, c.
        pdf("a/small.pdf", 10);
        pdf("b/big.pdf", 500);
        pdf("c/medium.pdf", 100);
        MainActivity activity = start(true);
        // The sort menu item opens a sheet; picking file_size and then descending re-sorts at
        // once, with no confirm button.
        shadowOf(activity).clickMenuItem(R.id.sort);
        ShadowDialog.getLatestDialog().findViewById(R.id.file_size).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.descending).performClick();
        assertEquals(Arrays.asList("big.pdf (b)", "medium.pdf (c)", "small.pdf (a)"), rows(activity));
    }

    @Test
    public void tappingARowOpensTheViewerWithItsPathButALongPressOnlyItsMenu() throws Exception {
        File file = pdf("Docs/a.pdf", 10);
        MainActivity activity = start(true);
        View row = rowViews(activity.recyclerView).get(0);
        // Held for a second of looper time, the press passes the long-press timeout, so the row's
        // long click runs; it opens the row's popup menu and starts no activity.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The up event ends the press; after a handled long click the view does not also fire its
        // click.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A plain click starts PDF_Viewer with the file's Uri in the "path" extra.
        row.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDF_Viewer.class.getName(), started.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), ((Uri) started.getParcelableExtra("path")).getPath());
    }

    @Test
    public void shareStartsAChooserForTheFile() throws Exception {
        File file = pdf("Docs/a.pdf", 10);
        MainActivity activity = start(true);
        // Share wraps an ACTION_SEND intent of type application/pdf in a chooser.
        menu(rowViews(activity.recyclerView).get(0), R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        // The receiving app reads the file through the stream's URI.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Opening the Uri through the content resolver proves it leads to this file: the 10 zero
        // bytes come back.
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void renameRenamesTheFileButNotToAnEmptyOrTakenName() throws Exception {
        File file = pdf("Docs/a.pdf", 10);
        MainActivity activity = start(true);
        // The dialog offers the current name without .pdf, here "a"; an empty entry leaves the
        // file and its row unchanged.
        assertEquals("a", rename(activity, ""));
        assertTrue(file.exists());
        assertEquals(Arrays.asList("a.pdf (Docs)"), rows(activity));

        // The new name gets .pdf and keeps the folder: Docs/a.pdf becomes Docs/report.pdf.
        rename(activity, "report");
        assertFalse(file.exists());
        assertTrue(new File(root, "Docs/report.pdf").exists());
        assertEquals(Arrays.asList("report.pdf (Docs)"), rows(activity));

        // Sizes 20 and 10 tell the two files apart, so the asserts show that neither overwrote the
        // other.
        File other = pdf("Docs/other.pdf", 20);
        // displayPDF() lists storage again so the new file gets a row; by path Docs/other.pdf
        // comes first, so the next rename targets it and asks for the taken name report.
        activity.displayPDF();
        rename(activity, "report");
        assertEquals(20, other.length());
        assertEquals(10, new File(root, "Docs/report.pdf").length());
    }

    /** Renames the first row through its menu's dialog; returns the name the dialog offered. */
    static String rename(MainActivity activity, String name) {
        menu(rowViews(activity.recyclerView).get(0), R.id.rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = dialog.findViewById(R.id.editText);
        String offered = text.getText().toString();
        text.setText(name);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        return offered;
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() throws Exception {
        File file = pdf("Docs/a.pdf", 10);
        pdf("Docs/b.pdf", 10);
        MainActivity activity = start(true);
        // The first row is Docs/a.pdf by path order; the file is gone right after the menu pick,
        // so delete asks for no confirmation.
        menu(rowViews(activity.recyclerView).get(0), R.id.delete);
        assertFalse(file.exists());
        assertEquals(Arrays.asList("b.pdf (Docs)"), rows(activity));
    }

    @Test
    public void lacksPermissionsIsTrueOnlyWhileOneIsMissing() {
        // A null context, a null array or no permissions all count as nothing lacking; one
        // ungranted permission is enough for true, as the last check shows.
        assertFalse(MainActivity.lacksPermissions(null, READ_EXTERNAL_STORAGE));
        assertFalse(MainActivity.lacksPermissions(app, (String[]) null));
        assertFalse(MainActivity.lacksPermissions(app));
        assertTrue(MainActivity.lacksPermissions(app, READ_EXTERNAL_STORAGE));
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        assertFalse(MainActivity.lacksPermissions(app, READ_EXTERNAL_STORAGE));
        assertTrue(MainActivity.lacksPermissions(app, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void sortByOrdersByNameSizeAndDateBothWays() throws Exception {
        // Name, size and time each order the three files differently: sizes 100, 10 and 500, times
        // 2, 3 and 1 million ms.
        pdf("a/mid.pdf", 100).setLastModified(2_000_000);
        pdf("b/new.pdf", 10).setLastModified(3_000_000);
        pdf("c/old.pdf", 500).setLastModified(1_000_000);
        MainActivity activity = start(true);
        // Row i holds the names expected for sortBy i / 2 and sortByOrder i % 2; e.g. i = 4 is
        // sortBy 2, order 0, newest first: new (3,000,000), mid, old. Order 0 is ascending for
        // name and size but newest first for date.
        String[][] expected = {
                {"mid", "new", "old"}, {"old", "new", "mid"},
                {"new", "mid", "old"}, {"old", "mid", "new"},
                {"new", "mid", "old"}, {"old", "mid", "new"}};
        for (int i = 0; i < expected.length; i++) {
            // The fields are set directly and sortBy() re-sorts without the sheet.
            activity.sortBy = i / 2;
            activity.sortByOrder = i % 2;
            activity.sortBy();
            List<String> names = new ArrayList<>();
            // The name is cut at the first dot, so "mid.pdf (a)" compares as "mid".
            for (String row : rows(activity)) names.add(row.substring(0, row.indexOf('.')));
            assertEquals("sortBy " + i / 2 + ", order " + i % 2, Arrays.asList(expected[i]), names);
        }
    }
}
