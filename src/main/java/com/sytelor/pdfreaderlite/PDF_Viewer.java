/*
 * Shows a PDF with the barteksc PDFView and lets the user switch between vertical and horizontal
 * scrolling, toggle night mode, jump to a page and enter a password for protected files. Every
 * option is kept in a field, and any change rebuilds the whole view through createPDF, which reads
 * those fields. Page events from the view flow into onPageScrolled, which stores the page and
 * fades in a page counter. On start it asks for storage access, sets up Unity Ads and shows an
 * interstitial after a delay. An intent that carries an action is opened as a content URI;
 * otherwise a "path" extra is opened as a file.
 */
package com.sytelor.pdfreaderlite;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.itextpdf.text.pdf.PdfReader;
import com.unity3d.ads.UnityAds;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class PDF_Viewer extends AppCompatActivity implements OnErrorListener, OnPageScrollListener {

    PDFView pdfView;
    Uri pdf;
    String receivedAction;
    /**
     * Filled by iText in createPDF. It stays at its last value, 0 at first, if the reader throws
     * an IOException.
     */
    int totalPages;
    /**
     * Zero-based page index. Both createPDF (as the default page) and the page counter read it.
     */
    int currentPage = 0;
    boolean isHorizontal = false;
    boolean isNightMode = false;
    /**
     * Stays null until the password dialog sets it, so the first load is tried without a password.
     */
    String password;
    TextView pageNum;
    ConstraintLayout bg;
    LinearLayout linearLayout;
    String []PERMISSIONS;
    String AppID = "YOUR_UNITY_GAME_ID";
    String InterstitialID = "Interstitial_Android";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        setTheme(R.style.Theme_PDFReaderLite);

        // Paints the window and status bar. The status bar colour needs API 21 or higher, so older
        // devices keep the default.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        Window window = PDF_Viewer.this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(PDF_Viewer.this, R.color.darkRed));
        }

        Objects.requireNonNull(getSupportActionBar()).hide();

        PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

        // lacksPermissions returns true when a permission is missing, so this branch runs only if a
        // storage permission is not yet granted.
        if (lacksPermissions(PDF_Viewer.this, PERMISSIONS)) {
            // On API 30 and up, the legacy storage permissions are not enough, so the user is sent
            // to the all-files access settings screen. If the app-specific settings intent throws,
            // the general settings screen is opened instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if(lacksPermissions(PDF_Viewer.this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                    new MaterialAlertDialogBuilder(PDF_Viewer.this)
                            .setTitle("Storage Permission")
                            .setCancelable(false)
                            .setMessage("Please give us permission to read PDFs in your device")
                            .setPositiveButton("OK", (dialogInterface, i) -> {
                                try {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                                    // The result comes back to onActivityResult, which does not
                                    // check this request code.
                                    startActivityForResult(intent, 2296);
                                } catch (Exception e) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                    startActivityForResult(intent, 2296);
                                }
                            })
                            .show();
                }
            } else ActivityCompat.requestPermissions(PDF_Viewer.this,
                    PERMISSIONS,
                    1);
        }

        // Loading and showing the ad are both delayed, so the PDF loads without waiting on the ad
        // network. The ad is shown only if one is ready five seconds after start.
        UnityAds.initialize(PDF_Viewer.this, AppID, false);
        loadInterstitialAd();

        new Handler().postDelayed(() -> {
            if(UnityAds.isReady()) {
                UnityAds.show(PDF_Viewer.this, InterstitialID);
            }
        }, 5000);

        pdfView = findViewById(R.id.pdfView);
        pageNum = findViewById(R.id.pageNum);
        linearLayout = findViewById(R.id.linear);
        bg = findViewById(R.id.bg);
        // A non-null action, as with an open-with or view intent, makes createPDF read getData()
        // as a URI. A null action makes it read the "path" Parcelable extra.
        receivedAction = getIntent().getAction();
        createPDF();
    }

    /**
     * Rebuilds and reloads the whole document from the state fields. Callers change those fields
     * first, then call this. PDFView reports the scroll of a load before it turns to the default
     * page, so the page change that follows sets the page and counter right.
     */
    private void createPDF() {
        if (receivedAction != null) {
            pdf = getIntent().getData();
            pdfView.fromUri(pdf)
                    .onError(PDF_Viewer.this)
                    .enableSwipe(true)
                    .password(password)
                    .defaultPage(currentPage)
                    .swipeHorizontal(isHorizontal)
                    .enableDoubletap(true)
                    .onPageScroll(PDF_Viewer.this)
                    .onPageChange((page, pageCount) -> onPageScrolled(page, 0))
                    .spacing(50)
                    .nightMode(isNightMode)
                    .pageFling(false)
                    .load();
        } else {
            pdf = getIntent().getParcelableExtra("path");
            pdfView.fromFile(new File(pdf.getPath()))
                    .onError(PDF_Viewer.this)
                    .enableSwipe(true)
                    .defaultPage(currentPage)
                    .password(password)
                    .swipeHorizontal(isHorizontal)
                    .enableDoubletap(true)
                    .onPageScroll(PDF_Viewer.this)
                    .onPageChange((page, pageCount) -> onPageScrolled(page, 0))
                    .spacing(50)
                    .nightMode(isNightMode)
                    .pageFling(false)
                    .load();
        }
        // The page count is read again on every rebuild, using the URI's path as a file path. A
        // URI whose path is not a real file throws IOException here, and totalPages keeps its old
        // value.
        try {
            PdfReader reader = new PdfReader(new File(pdf.getPath()).getAbsolutePath());
            totalPages = reader.getNumberOfPages();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Returns true if any of the given permissions is not yet granted
    public static boolean lacksPermissions(Context context, String... permissions) {
        // A null context or a null array counts as nothing missing, so the method returns false.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onError(Throwable t) {
        // The password case is matched by the exact message text from the PDF library. Any other
        // text is only logged. A null message makes requireNonNull throw here.
        if (Objects.requireNonNull(t.getMessage()).equals("Password required or incorrect password.")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("This PDF is protected");
            builder.setCancelable(false);
            ViewGroup viewGroup = findViewById(android.R.id.content);
            View dialogView = LayoutInflater.from(this).inflate(R.layout.edittext_dialog,
                    viewGroup, false);
            final EditText input = dialogView.findViewById(R.id.editText);
            input.setHint("Enter Password");
            builder.setView(dialogView);
            builder.setPositiveButton(android.R.string.ok,
                    (dialog, which) -> {
                        // A non-empty password is stored and used by createPDF to reload. An empty
                        // entry closes the activity instead of asking again.
                        password = input.getText().toString();
                        if (!password.equals("")) {
                            createPDF();
                        } else {
                            // finish() only schedules the close, so the toast still shows.
                            this.finish();
                            Toast.makeText(PDF_Viewer.this, "Enter The Password", Toast.LENGTH_SHORT).show();
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel,
                    (dialog, which) -> {
                        dialog.cancel();
                        Toast.makeText(PDF_Viewer.this, "Please Enter Password To View The File", Toast.LENGTH_LONG).show();
                        this.finish();
                    });
            builder.show();
        } else {
            Log.e("ERROR", t.getMessage());
        }
    }

    public void vertical(View view) {
        // The button's icon is swapped to the other image on each toggle. currentPage is kept, so
        // the reload reopens at the same page.
        ImageButton btn = (ImageButton)view;
        if(isHorizontal){
            isHorizontal = false;
            btn.setImageResource(R.drawable.horizontal);
        }
        else {
            isHorizontal = true;
            btn.setImageResource(R.drawable.vertical);
        }
        createPDF();

    }

    public void jump(View view) {
        ViewGroup viewGroup = findViewById(android.R.id.content);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Jump To Page");
        View dialogView = LayoutInflater.from(this).inflate(R.layout.edittext_dialog,
                viewGroup, false);
        builder.setView(dialogView);
        final EditText input = dialogView.findViewById(R.id.editText);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> {
                    String page = input.getText().toString();
                    if(page.equals("")){
                        Toast.makeText(PDF_Viewer.this, "Please Enter Page No.", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // Input is limited to digits. The user enters a 1-based page, so entering
                        // 5 stores 4; a number too long for an int is taken as no entry.
                        try {
                            // The value is not checked against the page count. Entering 0 gives
                            // currentPage -1 before it is passed to defaultPage.
                            currentPage = Integer.parseInt(page);
                        } catch (NumberFormatException e) {
                            Toast.makeText(PDF_Viewer.this, "Please Enter Page No.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        currentPage--;
                        createPDF();
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                (dialog, which) -> dialog.cancel());
        builder.show();
    }

    public void nightMode(View view) {
        // The colour of the surrounding layout is changed here. The page rendering itself only
        // changes through the nightMode option, which needs the full reload below.
        if(isNightMode){
            isNightMode = false;
            linearLayout.setBackgroundColor(0xffededed);
            bg.setBackgroundColor(0xfff1f1f1);
            pdfView.setBackgroundColor(0xfff1f1f1);
        }
        else {
            isNightMode = true;
            linearLayout.setBackgroundColor(0xff2b2b2b);
            bg.setBackgroundColor(0xff575757);
            pdfView.setBackgroundColor(0xff575757);
        }
        createPDF();
    }

    @Override
    public void onPageScrolled(int page, float positionOffset) {
        // page is zero-based, so page 0 of a 12-page file shows "1/12".
        currentPage = page;
        // A file opened from a URI, or one that iText reports as encrypted or cannot read, shows
        // only the page number, because totalPages may not be valid for it. The file is opened
        // again on each scroll event to check this.
        if(receivedAction != null || checkPdfEncrypted(new File(pdf.getPath()).getAbsolutePath())){
            pageNum.setText(String.valueOf(currentPage + 1));
        }
        else {
            pageNum.setText((currentPage +1) + "/" + totalPages);
        }
        // Fades the counter in over 250 ms and, when that ends, out over 750 ms, so it shows
        // briefly after each page change.
        pageNum.animate()
                .alpha(1f)
                .setDuration(250)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    pageNum.animate()
                            .alpha(0f)
                            .setDuration(750)
                            .setInterpolator(new AccelerateInterpolator())
                            .start();
                })
                .start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied permission is not asked for again, as the system would answer it at once.
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after any activity result, including the return from the all-files settings screen.
        // If a storage permission is still missing, the runtime dialog is shown.
        if (lacksPermissions(PDF_Viewer.this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(PDF_Viewer.this,
                    PERMISSIONS,
                    1);
        }
    }

    private void loadInterstitialAd() {
        // If the SDK is not initialized yet, one more load is tried after five seconds without
        // checking again, and nothing retries after that.
        if(UnityAds.isInitialized()){
            UnityAds.load(InterstitialID);
        }
        else {
            new Handler().postDelayed(() -> UnityAds.load(InterstitialID), 5000);
        }
    }

    public boolean checkPdfEncrypted(String filepath){
            boolean encrypted;
            try
            {
                PdfReader reader =new PdfReader(filepath);
                encrypted=reader.isEncrypted();
                reader.close();
            }
            catch(IOException e)
            {
                // A file that cannot be read counts as encrypted, so onPageScrolled falls back to
                // the counter with no total.
                encrypted=true;
            }
            return encrypted;
        }
}
