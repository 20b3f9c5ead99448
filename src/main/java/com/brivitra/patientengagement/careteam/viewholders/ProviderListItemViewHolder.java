/*
 * Binds one provider row in the care team list and chooses its look by the concrete provider type.
 * Encounter-specific providers get the provider color on the name, a dimmed photo and grey role
 * when they are neither current nor seen in the room, a featured pin and an about-me label.
 * Outpatient providers get a black name, role and specialty spread over two lines, external and
 * hidden badges, and a see-more label. Both badges are reset to INVISIBLE first and only shown
 * inside a branch, because holders are recycled across rows.
 */
package com.brivitra.patientengagement.careteam.viewholders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider;
import com.brivitra.patientengagement.careteam.models.IListableProvider;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.CircularBitmapDrawable;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * A provider item view holder for the provider list.
 */
public class ProviderListItemViewHolder extends CareTeamViewHolder {
    private final ProviderImageView photo;
    private final ImageView iconView;
    private final TextView nameView;
    private final TextView role1View;
    private final TextView role2View;
    private final TextView learnMoreButton;
    private final ImageView hiddenIcon;

    public ProviderListItemViewHolder(View itemView) {
        super(itemView);
        this.photo = itemView.findViewById(R.id.wp_careteam_providerlist_item_image);
        this.iconView = itemView.findViewById(R.id.wp_careteam_providerlist_item_icon);
        this.nameView = itemView.findViewById(R.id.wp_careteam_providerlist_item_name);
        this.role1View = itemView.findViewById(R.id.wp_careteam_providerlist_item_role_line1);
        this.role2View = itemView.findViewById(R.id.wp_careteam_providerlist_item_role_line2);
        this.learnMoreButton = itemView.findViewById(R.id.wp_careteam_providerlist_learn_more_button);
        this.hiddenIcon = itemView.findViewById(R.id.wp_careteam_providerlist_item_hidden_provider_icon);
    }

    /**
     * Binds the specified provider to this view holder.
     * @param listItem List item containing provider information.
     */
    @Override
    public void bind(Object listItem, PatientContext patientContext) {
        // INVISIBLE keeps the badge slots' layout space while hiding any badge left from an
        // earlier bind.
        this.iconView.setVisibility(View.INVISIBLE);
        this.hiddenIcon.setVisibility(View.INVISIBLE);

        // Anything that is not an IListableProvider stops here with only the badges hidden; its
        // text views are not changed.
        IListableProvider provider = listItem instanceof IListableProvider ? (IListableProvider) listItem : null;
        if (provider == null)
            return;

        String role1 = provider.getRolesText(this.role1View.getContext());
        if (!StringUtils.isNullOrEmpty(role1)) {
            this.role1View.setText(role1);
        } else {
            // Cleared rather than left alone, because the outpatient branch below reads
            // role1View's text to decide where the specialty goes.
            this.role1View.setText("");
        }

        if (provider instanceof EncounterSpecificListableProvider) {
            final EncounterSpecificListableProvider encounterProvider = (EncounterSpecificListableProvider) provider;
            int colorCode = encounterProvider.getBackgroundColor(this.photo.getContext());

            // Set the text colors (need to be set programmatically since it's a variable based on the provider).
            this.nameView.setTextColor(colorCode);

            // A provider that is not current and has no last-in-room time is shown as past, with
            // grey role text here and a half-opacity photo below. Otherwise it gets black text and
            // full opacity, which also undoes dimming left from a recycled row.
            if (!encounterProvider.isCurrent() && encounterProvider.getLastInRoom() == null) {
                this.role1View.setTextColor(this.role1View.getContext().getResources().getColor(R.color.wp_Grey));
            } else {
                this.role1View.setTextColor(this.role1View.getContext().getResources().getColor(R.color.wp_Black));
            }
            // Encounter rows use only the first role line.
            this.role2View.setVisibility(View.GONE);

            this.photo.showImageWithColors(encounterProvider, provider.getName(), patientContext, colorCode, 3);

            if (!encounterProvider.isCurrent() && encounterProvider.getLastInRoom() == null) {
                this.photo.setAlpha(0.5f);
            } else {
                this.photo.setAlpha(1f);
            }

            // If the provider is featured, show a drawable with a pin.
            if (encounterProvider.isFeatured()) {
                // The pin drawable is rebuilt on each featured bind from the provider color and
                // white, and it is given a content description for accessibility services.
                Bitmap pinBitMap = BitmapFactory.decodeResource(
                        this.iconView.getResources(),
                        R.drawable.wp_careteam_featured_provider_pin);
                CircularBitmapDrawable dr = new CircularBitmapDrawable(this.iconView.getContext(), pinBitMap, ' ', colorCode, this.iconView.getResources().getColor(R.color.wp_White), 2);
                this.iconView.setImageDrawable(dr);
                this.iconView.setContentDescription(this.iconView.getResources().getString(R.string.wp_care_team_member_featured_accessibility));
                this.iconView.setVisibility(View.VISIBLE);
            }

            // learnMoreButton may be absent from the inflated layout, so it is only relabeled when
            // found.
            if (this.learnMoreButton != null) {
                this.learnMoreButton.setText(R.string.wp_care_team_item_about_me_label);
                this.learnMoreButton.setContentDescription(this.learnMoreButton.getResources().getString(R.string.wp_care_team_member_show_bio_accessibility));
            }
        }
        else if (provider instanceof OutpatientProvider) {
            final OutpatientProvider outpatientProvider = (OutpatientProvider) provider;

            // Set the text colors.
            this.nameView.setTextColor(this.nameView.getContext().getResources().getColor(R.color.wp_Black));

            // Show different combinations of role and specialty.
            String specialty = outpatientProvider.getSpecialty();
            this.role2View.setVisibility(View.VISIBLE);
            // Depends on role1View's text set above. Role "Nurse" with specialty "Cardiology"
            // gives Nurse on the first line and Cardiology on the second. With no role, the first
            // line shows Cardiology and the second is blanked but stays VISIBLE.
            if (!StringUtils.isNullOrEmpty(this.role1View.getText().toString())) {
                this.role2View.setText(specialty);
            } else {
                this.role1View.setText(specialty);
                this.role2View.setText("");
            }

            // Alpha is reset to full because this holder may have been dimmed by an earlier
            // encounter-provider bind.
            this.photo.showDefaultImage(outpatientProvider, outpatientProvider.getName(), patientContext);
            this.photo.setAlpha(1f);

            // Show an external data badge if the provider is an external provider.
            if (outpatientProvider.isExternalOrganization()) {
                // The badge drawable comes from the core module's resources, not this module's R.
                this.iconView.setImageDrawable(this.iconView.getResources().getDrawable(com.brivitra.patientengagement.core.R.drawable.wp_external_data_badge));
                this.iconView.setContentDescription(this.iconView.getResources().getString(R.string.wp_care_team_member_external_accessibility));
                this.iconView.setVisibility(View.VISIBLE);
            }

            // Show hidden icon.
            if (outpatientProvider.isHiddenFromCareTeam()) {
                // Only hidden providers get the hidden icon; otherwise it stays INVISIBLE from the
                // reset at the top.
                this.hiddenIcon.setImageDrawable(this.hiddenIcon.getResources().getDrawable(R.drawable.wp_careteam_hidden_provider_icon));
                this.hiddenIcon.setVisibility(View.VISIBLE);
            }

            if (this.learnMoreButton != null) {
                this.learnMoreButton.setText(R.string.wp_care_team_item_see_more_label);
            }
        }

        // Set after both branches, so every IListableProvider gets its name, including types that
        // match neither branch.
        this.nameView.setText(provider.getName());
    }
}
