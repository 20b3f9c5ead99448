package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.homepage.R;

/**
 * The plain home page header: the picture and name of the person whose record is shown, on the
 * organization's header color. Its content can be hidden while the person is still being chosen
 * (the proxy splash screen animates the chosen picture into it).
 */
public class HeaderView extends FrameLayout {

    private PersonImageView patientImage;
    private TextView patientName;
    private View content;

    public HeaderView(Context context) {
        this(context, null);
    }

    public HeaderView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attaching to this view makes the layout's views its children, so the findViewById calls
        // below find them.
        LayoutInflater.from(context).inflate(R.layout.wp_hmp_header_view, this, true);
        content = findViewById(R.id.wp_header_content);
        patientImage = findViewById(R.id.wp_header_patient_image);
        patientName = findViewById(R.id.wp_header_patient_name);
    }

    /**
     * @return The view of the person's picture
     */
    public View getPatientImage() {
        return patientImage;
    }

    /**
     * Shows the given person; with none, the user's first person (the user themself).
     */
    public void bind(UserContext userContext, @Nullable IPEPerson person) {
        // The fallback applies only when the user context has a non-empty person list; otherwise
        // person stays null.
        if (person == null && userContext != null && userContext.getPersons() != null && !userContext.getPersons().isEmpty()) {
            person = userContext.getPersons().get(0);
        }
        // Without an organization theme the background and text colours are left as they were.
        if (userContext != null && userContext.getOrganization() != null && userContext.getOrganization().getTheme() != null) {
            setBackgroundColor(userContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR));
            patientName.setTextColor(userContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
        if (person != null) {
            patientImage.setPerson(person, 2);
            patientName.setText(person.getNickname());
        } else {
            patientName.setText("");
        }
    }

    /**
     * Hides or shows the picture and name, keeping the header's size.
     */
    public void setContentHidden(boolean hidden) {
        content.setVisibility(hidden ? INVISIBLE : VISIBLE);
    }
}
