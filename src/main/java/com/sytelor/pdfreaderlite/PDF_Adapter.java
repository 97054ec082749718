/*
 * Binds a list of PDF file paths to cards that show each file's name and parent folder, and sends
 * user actions back through EventListener. A tap on a card builds a viewer Intent and hands it to
 * the listener instead of starting it. The overflow button or a long press opens a popup offering
 * share, rename and delete. Rename and delete change the file on disk first, then report the event
 * with the item's position so the listener can refresh the list.
 */
package com.sytelor.pdfreaderlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;
import java.util.Objects;

public class PDF_Adapter extends RecyclerView.Adapter<PDF_ViewHolder> {

    List<String> pdfList;
    Context context;
    EventListener listener;
    /**
     * Kept from onCreateViewHolder so the rename dialog can inflate its layout against a real
     * parent; it stays null until the first holder is created.
     */
    ViewGroup viewGroup;

    /**
     * The listener comes before the context here; MainActivity passes itself for both.
     */
    public PDF_Adapter(List<String> pdfList, EventListener listener, Context context) {
        this.pdfList = pdfList;
        this.listener = listener;
        this.context = context;
    }

    @NonNull
    @Override
    public PDF_ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        viewGroup = parent;
        return new PDF_ViewHolder(LayoutInflater.from(context).inflate(R.layout.pdf_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PDF_ViewHolder holder, int position) {
        File file = new File(pdfList.get(position));

        holder.name.setText(file.getName());
        // A path with no folder part, such as "a.pdf", has no parent and makes requireNonNull
        // throw a NullPointerException.
        holder.folder.setText(Objects.requireNonNull(file.getParentFile()).getName());

        // The position captured at bind time is the index later reported in rename and delete
        // events.
        holder.more.setOnClickListener(view -> menu(holder.more, file, position));
        holder.button.setOnLongClickListener(view -> {
            menu(holder.more, file, position);
            return true;
        });

        holder.button.setOnClickListener(view -> {
            Intent intent = new Intent(context, PDF_Viewer.class);
            // The "path" extra carries a Uri parsed from the plain filesystem path, not a content
            // Uri.
            intent.putExtra("path", Uri.parse(file.getAbsolutePath()));
            // The path argument is empty because the viewer path already travels inside the
            // Intent.
            listener.onEvent("startViewer", intent, position, "");
        });
    }

    @Override
    public int getItemCount() {
        return pdfList.size();
    }

    private void menu(View view, File file, int position)
    {
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.getMenuInflater().inflate(R.menu.pdf_menu, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId())
            {
                case R.id.share:
                    // getUriForFile needs a FileProvider declared with the authority package name
                    // plus ".provider". The read-grant flag lets the receiving app open the
                    // content Uri.
                    if(file.exists())
                    {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/pdf");
                        intent.putExtra(Intent.EXTRA_TEXT, file.getName());
                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(Intent.createChooser(intent, "Share"));
                    }
                    break;
                case R.id.rename:
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Rename");

                    View customLayout = LayoutInflater.from(context).inflate(R.layout.edittext_dialog, viewGroup, false);
                    EditText editText = customLayout.findViewById(R.id.editText);

                    builder.setView(customLayout);
                    // Listed names end in ".pdf"; only that suffix is cut, so "a.pdf.pdf" shows
                    // as "a.pdf".
                    editText.setText(file.getName().substring(0, file.getName().length() - ".pdf".length()));

                    builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                        String text = editText.getText().toString();
                        // An empty name does nothing, so the file is never renamed to a bare
                        // ".pdf".
                        if(!text.equals("")) {
                            // The suffix is always appended, so typing "report" gives "report.pdf"
                            // in the same folder.
                            rename(file, new File(file.getParentFile(), text+".pdf"));
                            dialogInterface.dismiss();
                            // Sent whatever rename() did, carrying the path the file had before
                            // renaming.
                            listener.onEvent("rename", null, position, file.getAbsolutePath());
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> dialogInterface.cancel());

                    builder.show();
                    break;
                case R.id.delete:
                    // The delete event is sent only when the file was actually removed.
                    if(file.delete()) {
                        System.out.println("file Deleted");
                        listener.onEvent("delete", null, position, file.getAbsolutePath());
                    }
                    break;
            }
            return false;
        });
    }

    private void rename(File file, File to)
    {
        // Nothing happens unless both the parent folder and the file exist, nor onto another
        // file, which renameTo would replace; a change of case alone is let through.
        if(Objects.requireNonNull(file.getParentFile()).exists() && file.exists()
                && (!to.exists() || to.getName().equalsIgnoreCase(file.getName()))) {
            file.renameTo(to);
        }
    }

    /**
     * The event strings sent are "startViewer", "rename" and "delete". The intent argument is null
     * for rename and delete.
     */
    public interface EventListener {
        void onEvent(String event, Intent intent, int index, String path);
    }
}
