/*
 * Renders a message preview as a chat bubble with the sender name, preview text, an optional sent
 * date, a tinted rounded background with a triangular tail, and the sender's picture. bindModel
 * binds child views on first use and derives a border color and a lighter fill color from the
 * model's tab color. It then applies both colors to the bubble, the tail and the picture. When the
 * sender is an app user whose id matches one of the patient context's persons, that person's
 * picture is shown; otherwise the provider image is loaded. On every call one of the two image
 * views is made visible and the other invisible.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ProviderTextBubbleViewModel;
import com.brivitra.patientengagement.homepage.theme.ThemeColorResolver;

import java.util.List;

public class ProviderTextBubbleControl extends LinearLayout {

    protected ProviderImageView providerImage;
    protected PersonImageView personImage;
    protected TextView personNameView;
    protected TextView messagePreviewView;
    protected ImageView messageTail;
    protected ImageView messageTailBorder;
    protected View messageBackground;
    private TextView dateSentView;

    public ProviderTextBubbleControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProviderTextBubbleControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the ViewModel (data) bound to this control.
     * @param viewModel ViewModel holding the data to set.
     */
    public void bindModel(ProviderTextBubbleViewModel viewModel) {
        // personNameView serves as the bound flag. An override of bindViews must still assign it,
        // or bindViews runs again on every bindModel.
        if (personNameView == null) {
            bindViews();
        }

        // bubble colors
        int borderColor = ColorUtils.blendARGB(ThemeColorResolver.getBrandedColor(viewModel.getTabColor(), getContext()), Color.WHITE, 0.5f);
        int bubbleColor = ColorUtils.blendARGB(ThemeColorResolver.getBrandedColor(viewModel.getTabColor(), getContext()), Color.WHITE, 0.85f);

        personNameView.setText(viewModel.getPersonName());
        messagePreviewView.setText(viewModel.getMessagePreview());

        // Most messages have a text preview, in cases where there isn't any, set the text style to
        // italic.
        messagePreviewView.setTypeface(null, viewModel.hasNoPreview() ? Typeface.ITALIC : Typeface.NORMAL);

        if (!StringUtils.isBlank(viewModel.getDateSentDisplayText())) {
            dateSentView.setText(viewModel.getDateSentDisplayText());
            dateSentView.setVisibility(VISIBLE);
        } else {
            dateSentView.setVisibility(GONE);
        }

        // rounded bubble for the message view
        LayerDrawable backgroundDrawable = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.wp_message_bubble_oval).mutate();
        // Layer 0 takes the fill color and layer 1 the border color. The drawable was mutated
        // above, so these tints stay on this control's copy instead of the resource's shared
        // state.
        backgroundDrawable.getDrawable(0).setTint(bubbleColor);
        backgroundDrawable.getDrawable(1).setTint(borderColor);

        // triangle tails for the message view
        Drawable tail = ContextCompat.getDrawable(getContext(), R.drawable.wp_hmp_new_tail);
        Drawable tailBorder = ContextCompat.getDrawable(getContext(), R.drawable.wp_hmp_new_tail_border);
        // The tail and its border get the same two colors as the bubble layers, so the tail
        // matches the bubble body.
        UiUtil.tintDrawable(tail, bubbleColor);
        UiUtil.tintDrawable(tailBorder, borderColor);

        // Set the tail + bubble on the view.
        messageTail.setImageDrawable(tail);
        messageTailBorder.setImageDrawable(tailBorder);
        messageBackground.setBackground(backgroundDrawable);

        // Handle display of provider/person image
        if (viewModel.isSenderMyChartUser() && viewModel.getSenderWprId() != null) {
            // Only a sender flagged as an app user with a non-null id is checked against the
            // patient context's persons.
            List<IPEPerson> persons = viewModel.getPatientContext().getPersons();
            if (persons != null) {
                for (IPEPerson person : persons) {
                    // Skip null entries and match the sender id to that of a logged-in patient
                    if (person != null &&
                        viewModel.getSenderWprId().equalsIgnoreCase(person.getIdentifier())) {

                        // The first person whose identifier matches, ignoring case, wins. The
                        // early return skips the provider image load below.
                        personImage.setPersonWithColor(person, 48, borderColor);
                        // INVISIBLE, unlike GONE, keeps the hidden image's layout space, so the
                        // bubble keeps its position whichever picture is shown.
                        providerImage.setVisibility(INVISIBLE);
                        personImage.setVisibility(VISIBLE);
                        return;
                    }
                }
            }
        }

        // Reached when the sender is not an app user, has no id, the persons list is null, or no
        // person matches. The provider image gets both bubble colors and a 1dp value converted to
        // pixels.
        providerImage.loadImage(viewModel.getPersonImage(), viewModel.getPersonName(), viewModel.getPatientContext(), bubbleColor, borderColor, (int)UiUtil.dpToPx(getContext(), 1));
        personImage.setVisibility(INVISIBLE);
        providerImage.setVisibility(VISIBLE);
    }

    /**
     * Gets connected to all widgets in the control that need be cached off.
     */
    protected void bindViews() {
        providerImage = findViewById(R.id.wp_provider_photo);
        personImage = findViewById(R.id.wp_person_photo);
        personNameView = findViewById(R.id.wp_person_name);
        messagePreviewView = findViewById(R.id.wp_message_preview);
        messageTail = findViewById(R.id.wp_message_tail);
        messageTailBorder = findViewById(R.id.wp_message_tail_border);
        messageBackground = findViewById(R.id.wp_message_background);
        dateSentView = findViewById(R.id.wp_date_sent);
    }
}
