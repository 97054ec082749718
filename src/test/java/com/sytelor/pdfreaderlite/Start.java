/*
 * Runs as a single JUnit test so that Robolectric supplies the Android runtime. It asserts nothing
 * and prints the screen to standard output. start() fills storage and lists through
 * MainActivityTest.rowViews, and open() waits for the viewer through PDF_ViewerTest.start.
 */
package com.sytelor.pdfreaderlite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * The app's start under Robolectric, its host here (see README): copies the PDFs of the folder
 * given as -Dpdfs into external storage, grants storage access, launches the activity that the
 * manifest names as launcher and prints what its list shows; -Dopen opens one PDF in the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Without -Dpdfs the working folder is copied; Files.walk descends into every subfolder.
        Path from = Path.of(System.getProperty("pdfs", "."));
        Path to = Environment.getExternalStorageDirectory().toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // A for loop can't take a Stream, so the method reference turns it into a single-use
            // Iterable.
            for (Path file : (Iterable<Path>) files::iterator) {
                // Only names ending in lower-case .pdf are copied, and relative paths keep their
                // folders: pdfs/Books/a.pdf lands at Books/a.pdf and shows as "a.pdf (Books)".
                if (Files.isRegularFile(file) && file.toString().endsWith(".pdf")) {
                    copy(file, to.resolve(from.relativize(file).toString()));
                }
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        // MANAGE_EXTERNAL_STORAGE is granted as well, unlike in the tests.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the manifest's launcher entry, so the run follows whatever
        // the manifest launches.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        TextView noPDF = activity.findViewById(R.id.noPDF);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        StringBuilder screen = new StringBuilder("\n");
        if (noPDF.getVisibility() == View.VISIBLE) screen.append(noPDF.getText()).append('\n');
        for (View row : MainActivityTest.rowViews(list)) {
            screen.append(((TextView) row.findViewById(R.id.fileName)).getText()).append("  (")
                    .append(((TextView) row.findViewById(R.id.folder)).getText()).append(")\n");
        }
        String open = System.getProperty("open");
        if (open != null) screen.append(open).append(": ").append(open(activity, list, open)).append('\n');
        System.out.println(screen);
    }

    /**
     * Taps the row of that file name, or, for a path that no row shows, sends a VIEW intent for it
     * as another app does; then tells what the viewer shows: its page counter or its dialog.
     */
    private static String open(Activity main, RecyclerView list, String open) {
        Intent intent = null;
        for (View row : MainActivityTest.rowViews(list)) {
            // The shown name must match exactly, e.g. "a.pdf"; if several rows match, the last
            // one's intent is used.
            if (open.equals(((TextView) row.findViewById(R.id.fileName)).getText().toString())) {
                row.performClick();
                intent = shadowOf(main).getNextStartedActivity();
            }
        }
        if (intent == null) {
            // A name no row shows is taken as a file path and resolved through the manifest, as a
            // VIEW intent from another app.
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(open)), "application/pdf");
            intent.setClassName(main, main.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        }
        PDF_Viewer viewer = PDF_ViewerTest.start(intent);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog after loading, such as the password prompt, is reported by its title; otherwise
        // "page " plus the counter text.
        return dialog != null ? shadowOf(dialog).getTitle().toString() : "page " + viewer.pageNum.getText();
    }

    private static void copy(Path file, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        // Files.copy without options throws FileAlreadyExistsException for a target that exists;
        // createDirectories accepts existing folders.
        Files.copy(file, target);
    }
}
