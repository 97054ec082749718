/*
 * Caches the views of one PDF card, looked up once so binding does not repeat findViewById.
 */
package com.sytelor.pdfreaderlite;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

public class PDF_ViewHolder extends RecyclerView.ViewHolder {

    TextView name, folder;
    ImageButton more;
    /**
     * The whole card is the tap target for opening and long-pressing a file.
     */
    CardView button;

    public PDF_ViewHolder(View view) {
        super(view);
        name = view.findViewById(R.id.fileName);
        folder = view.findViewById(R.id.folder);
        more = view.findViewById(R.id.more);
        button = view.findViewById(R.id.button);
    }
}
