package com.sytelor.pdfreaderlite;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists every PDF found on shared storage. Rename, delete and open requests come back from the
 * adapter through onEvent().
 */
public class MainActivity extends AppCompatActivity implements PDF_Adapter.EventListener {

    RecyclerView recyclerView;
    TextView noPDF;
    List<String> pdfList;
    PDF_Adapter pdf_adapter;
    BottomSheetDialog bottomSheetDialog;
    /**
     * sortBy picks the sort key (0 name, 1 size, 2 date) and sortByOrder the direction (0 or 1).
     * Any other pair leaves the order unchanged, but the adapter is still rebuilt.
     */
    int sortBy = 0, sortByOrder = 0;
    String[] PERMISSIONS;

    // returns true when at least one of the permissions is not granted
    public static boolean lacksPermissions(Context context, String... permissions) {
        // A null context or null array returns false, the same as all granted; an empty permission
        // list also returns false.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pdfList = new ArrayList<>();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO); // prevent app from switching in dark mode

        setTheme(R.style.Theme_PDFReaderLite);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));  // white window background

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // status bar not translucent
        // setStatusBarColor exists only from API 21, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); // let the window draw the status bar background
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.darkRed)); // status bar color
        }

        // get permission
        PERMISSIONS = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
        // True here means at least one storage permission is still missing, so the request path
        // runs only then.
        if (MainActivity.lacksPermissions(this, PERMISSIONS)) {
            // From API 30 all-files access is granted on a settings screen instead of the runtime
            // dialog. The result comes back in onActivityResult with code 2296.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (MainActivity.lacksPermissions(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                    // Not cancelable, so the dialog can only close through OK and the settings
                    // screen is always opened.
                    new MaterialAlertDialogBuilder(MainActivity.this)
                            .setTitle("Storage Permission")
                            .setCancelable(false)
                            .setMessage("Please give us permission to read PDFs in your device")
                            .setPositiveButton("OK", (dialogInterface, i) -> {
                                try {
                                    // This screen targets this app directly. If no activity
                                    // handles it, the catch opens the general all-files-access
                                    // list instead.
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Builds the data URI "package:" followed by this app's
                                    // package name.
                                    intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                                    startActivityForResult(intent, 2296);
                                } catch (Exception e) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                    startActivityForResult(intent, 2296);
                                }
                            })
                            .show();
                }
            } else {
                // Below API 30 the runtime dialog is used; its answer arrives in
                // onRequestPermissionsResult with request code 1.
                ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS, 1);	// get run time permission
            }
        }

        recyclerView = findViewById(R.id.recyclerView);
        noPDF = findViewById(R.id.noPDF);

        // Runs before any permission answer arrives; the callbacks below scan again once access is
        // granted.
        displayPDF();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked. The list is rebuilt with the access there is; a
        // denied permission is not asked for again, as the system would answer it at once.
        displayPDF();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Coming back from the settings screen rechecks only the two storage permissions. The
        // request and result codes are not inspected.
        if (MainActivity.lacksPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS, 1);// get run time permission
        }
        else
            displayPDF();
    }

    /**
     * Depth-first scan that returns absolute paths of names ending in ".pdf". The match is
     * case-sensitive, so "A.PDF" is skipped. Hidden directories are not entered, and an unreadable
     * directory gives a null listing and adds nothing.
     */
    private ArrayList<String> findPdf(File dir) {
        ArrayList<String> pdfPath = new ArrayList<>();

        // Get all PDF path
        File[] files = dir.listFiles();

        if (files != null) {
            for (File file : files) {
                if(file.isDirectory() && !file.isHidden()) {
                    pdfPath.addAll(findPdf(file));
                } else {
                    if(file.getName().endsWith(".pdf")) {
                        pdfPath.add(file.getAbsolutePath());
                    }
                }
            }
        }
        return pdfPath;
    }

    /**
     * Scans all storage again on every call, including after rename and delete, and resets the
     * list to path order, dropping any order chosen in sortBy().
     */
    public void displayPDF() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        pdfList = new ArrayList<>(findPdf(Environment.getExternalStorageDirectory())); // contain all pdf paths
        // Natural String order on full paths, so files group by folder first and upper case sorts
        // before lower case: "/a/z.pdf" comes before "/b/a.pdf".
        Collections.sort(pdfList);

        pdf_adapter = new PDF_Adapter(pdfList, MainActivity.this, MainActivity.this);
        recyclerView.setAdapter(pdf_adapter);

        if(pdfList.size() == 0) noPDF.setVisibility(View.VISIBLE);
        else noPDF.setVisibility(View.INVISIBLE);   // reset for delete
    }

    // for sort by options
    public void sortBy(){
        // Name order is full-path order, the same as displayPDF().
        if(sortBy == 0 && sortByOrder == 0) { // if sorted by name and 0 for ascending

            Collections.sort(pdfList);
        }
        else if(sortBy == 0 && sortByOrder == 1) { // if sorted by name and 1 for descending

            Collections.sort(pdfList);
            Collections.reverse(pdfList);
        }
        else if(sortBy == 1 && sortByOrder == 0) { // if sorted by size and 0 for ascending

            // Reads the length on every comparison; a file that no longer exists reads 0 and sorts
            // as smallest.
            Collections.sort(pdfList, (t1, t2) -> Long.compare(new File(t1).length(), new File(t2).length()));
        }
        else if(sortBy == 1 && sortByOrder == 1) { // if sorted by size and 1 for descending

            Collections.sort(pdfList, (t1, t2) -> -Long.compare(new File(t1).length(), new File(t2).length()));
        }
        else if(sortBy == 2 && sortByOrder == 0) { // if sorted by date and 0: newest first

            // A file that no longer exists has lastModified 0 and counts as oldest.
            Collections.sort(pdfList, (t1, t2) -> -Long.compare(new File(t1).lastModified(), new File(t2).lastModified()));
        }
        else if(sortBy == 2 && sortByOrder == 1) { // if sorted by date and 1: oldest first

            Collections.sort(pdfList, (t1, t2) -> Long.compare(new File(t1).lastModified(), new File(t2).lastModified()));
        }
        // A new adapter is needed so the rows pick up the new order.
        pdf_adapter = new PDF_Adapter(pdfList, MainActivity.this, MainActivity.this);
        recyclerView.setAdapter(pdf_adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_bar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is not checked, so any item in this menu opens the sort sheet.
        bottomSheetDialog = new BottomSheetDialog(this, R.style.BottomSheetTheme);
        View sheetView = LayoutInflater.from(this).inflate(R.layout.sortby_dialog, findViewById(R.id.bottom_sheet1));

        // Picking a key only stores it; sorting waits for the direction chosen in
        // showNextDialog().
        sheetView.findViewById(R.id.by_name).setOnClickListener(view -> {
            sortBy = 0;
            bottomSheetDialog.dismiss();
            showNextDialog();
        });

        sheetView.findViewById(R.id.file_size).setOnClickListener(view -> {
            sortBy = 1;
            bottomSheetDialog.dismiss();
            showNextDialog();
        });

        sheetView.findViewById(R.id.created_date).setOnClickListener(view -> {
            sortBy = 2;
            bottomSheetDialog.dismiss();
            showNextDialog();
        });

        bottomSheetDialog.setContentView(sheetView);
        bottomSheetDialog.show();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Second step of the sort choice: picking a direction applies sortBy() at once.
     */
    private void showNextDialog()
    {
        bottomSheetDialog = new BottomSheetDialog(this, R.style.BottomSheetTheme);
        View sheetView = LayoutInflater.from(this).inflate(R.layout.ascending_or_descending, findViewById(R.id.bottom_sheet2));

        sheetView.findViewById(R.id.ascending).setOnClickListener(view -> {
            sortByOrder = 0;
            bottomSheetDialog.dismiss();
            sortBy();
        });

        sheetView.findViewById(R.id.descending).setOnClickListener(view -> {
            sortByOrder = 1;
            bottomSheetDialog.dismiss();
            sortBy();
        });

        bottomSheetDialog.setContentView(sheetView);
        bottomSheetDialog.show();
    }

    /**
     * "rename" and "delete" refresh the list through a full rescan; any other event starts the
     * given intent. index is the row position at bind time.
     */
    @Override
    public void onEvent(String event, Intent intent, int index, String path) {
        if(event.equals("rename"))
        {
            pdfList.set(index, path);
            displayPDF();
            return;
        }
        else if(event.equals("delete"))
        {
            pdfList.remove(index);
            displayPDF();
            return;
        }

        // Only reached for events other than rename and delete, which pass a null intent and
        // return above.
        startActivity(intent);
    }
}
