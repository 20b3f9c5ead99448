/*
 * Footer row holder that finds its text view once and sets the text on each bind.
 */
package com.brivitra.patientengagement.testresults.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.testresults.R;

public class PostTextViewHolder extends RecyclerView.ViewHolder {
    public PostTextViewHolder(View itemView) {
        super(itemView);

        postText = itemView.findViewById(R.id.wp_testresults_posttext);
    }

    public void bindText(String text) {
        postText.setText(text);
    }

    private final TextView postText;
}
