/*
 * Fills the header row of the provider bio list from one details object: photo, name, roles, a
 * featured pin, membership status, last-in-room time and a no-bio notice. The color from
 * details.getBackgroundColor drives the photo, the pin, the last-in-room icon, the name, the
 * separator and the role text. Each optional line is set to VISIBLE or GONE on every bind, so a
 * recycled holder shows only the current provider's data. Views are looked up once in the
 * constructor and reused across binds.
 */
package com.brivitra.patientengagement.careteam.viewholders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.CircularBitmapDrawable;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Header view holder for the Provider Bio screen.
 */
public class ProviderBioHeaderViewHolder extends RecyclerView.ViewHolder {
    private final ProviderImageView photo;
    private final TextView nameView;
    private final TextView roleView;
    private final View separatorView;

    private final View featuredView;
    private final ImageView featuredImage;

    private final TextView memberStatusView;

    private final View lastInRoomView;
    private final TextView lastInRoomText;
    private final ImageView lastInRoomImage;
    private final TextView noBioTextView;

    public ProviderBioHeaderViewHolder(View itemView) {
        super(itemView);
        this.photo = itemView.findViewById(R.id.wp_careteam_providerbio_header_image);
        this.nameView = itemView.findViewById(R.id.wp_careteam_providerbio_header_name);
        this.roleView = itemView.findViewById(R.id.wp_careteam_providerbio_header_role);
        this.separatorView = itemView.findViewById(R.id.wp_careteam_providerbio_header_separator);

        this.featuredView = itemView.findViewById(R.id.wp_careteam_providerbio_header_featured_view);
        this.featuredImage = itemView.findViewById(R.id.wp_careteam_providerbio_header_featured_image);

        this.memberStatusView = itemView.findViewById(R.id.wp_careteam_providerbio_header_member_status);

        this.lastInRoomView = itemView.findViewById(R.id.wp_careteam_providerbio_header_last_in_room_time_view);
        this.lastInRoomText = itemView.findViewById(R.id.wp_careteam_providerbio_header_last_in_room_time_text);
        this.lastInRoomImage = itemView.findViewById(R.id.wp_careteam_providerbio_header_last_in_room_time_image);

        this.noBioTextView = itemView.findViewById(R.id.wp_careteam_providerbio_no_bio_text_view);
    }

    /**
     * Binds the specified details to the view holder.
     */
    public void bind(EncounterSpecificProviderBioDetails details, boolean isFeatured, boolean hasQuestions, PatientContext patientContext) {
        // Computed once per bind and reused for every tinted element below, so they all match.
        int colorCode = details.getBackgroundColor(this.photo.getContext());

        this.photo.showImageWithColors(details, details.getName(), patientContext, colorCode, 3);

        // Name
        this.nameView.setText(details.getName());

        // Role(s)
        String role = details.getRolesText(this.roleView.getContext());
        // The explicit VISIBLE in the non-empty branch undoes a GONE left by an earlier bind of
        // this recycled holder.
        if (!StringUtils.isNullOrEmpty(role)) {
            this.roleView.setVisibility(View.VISIBLE);
            this.roleView.setText(role);
        } else {
            this.roleView.setVisibility(View.GONE);
        }

        //Featured flag
        this.featuredView.setVisibility(isFeatured ? View.VISIBLE : View.GONE);
        // The pin drawable is rebuilt from the resource on each bind, even when the featured view
        // is GONE, using the provider color and white.
        Bitmap pinBitMap = BitmapFactory.decodeResource(this.featuredImage.getResources(), R.drawable.wp_careteam_featured_provider_pin);
        CircularBitmapDrawable dr = new CircularBitmapDrawable(this.featuredImage.getContext(), pinBitMap, ' ', colorCode, this.featuredImage.getResources().getColor(R.color.wp_White), 2);
        this.featuredImage.setImageDrawable(dr);

        // Membership status
        String memberStatus = details.getMembershipText(memberStatusView.getContext(), patientContext);
        // The membership and last-in-room lines each appear only when their text is non-empty.
        if (!StringUtils.isNullOrEmpty(memberStatus)) {
            memberStatusView.setVisibility(View.VISIBLE);
            memberStatusView.setText(memberStatus);
        } else {
            memberStatusView.setVisibility(View.GONE);
        }

        //Last in room
        String lastInRoom = details.getLastInRoomText(this.lastInRoomText.getContext(), patientContext);
        if (!StringUtils.isNullOrEmpty(lastInRoom)) {
            this.lastInRoomView.setVisibility(View.VISIBLE);
            this.lastInRoomText.setText(lastInRoom);
            this.lastInRoomImage.setColorFilter(colorCode);
            // When a last-in-room line is present, the membership text is drawn grey.
            this.memberStatusView.setTextColor(ContextCompat.getColor(memberStatusView.getContext(), R.color.wp_Grey));
        } else {
            this.lastInRoomView.setVisibility(View.GONE);
        }

        // hasQuestions comes from the adapter's question list; when there are no pairs to show,
        // the no-bio notice is displayed instead.
        if (hasQuestions) {
            this.noBioTextView.setVisibility(View.GONE);
        } else {
            this.noBioTextView.setVisibility(View.VISIBLE);
        }

        // Other UI elements:
        this.nameView.setTextColor(colorCode);
        // These tints do not depend on visibility: the role line is colored even when it was set
        // GONE above.
        this.separatorView.setBackgroundColor(colorCode);
        this.roleView.setTextColor(colorCode);
    }
}
