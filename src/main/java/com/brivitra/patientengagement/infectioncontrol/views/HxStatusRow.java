/*
 * Base row for the infection-control history list. It inflates one layout that holds a status
 * icon, a headline, a subtext and an external-data icon, and it exposes setStatus so subclasses
 * can fill them. The screening and test rows work out text, icon and tint, then call setStatus.
 * setOrg decides whether the external-data icon shows; tapping it opens a data-source popup over
 * the hosting activity.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;

import java.util.ArrayList;
import java.util.List;

public class HxStatusRow extends LinearLayout {

    private ImageView statusIcon;
    private TextView primaryText;
    private TextView subtext;
    private ImageView externalDataIcon;

    public HxStatusRow(Context context) {
        super(context);
        initViews(context);
    }

    public HxStatusRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HxStatusRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Runs from every constructor and gets the layout from getLayoutId, which can be
        // overridden. An override must return a layout that holds the four ids below, and it runs
        // before any subclass fields are initialized.
        View rootView = inflate(context, getLayoutId(), this);
        statusIcon = rootView.findViewById(R.id.wp_covid_status_hx_status_icon);
        primaryText = rootView.findViewById(R.id.wp_covid_status_hx_status_primary_text);
        subtext = rootView.findViewById(R.id.wp_covid_status_hx_status_subtext);
        externalDataIcon = rootView.findViewById(R.id.wp_external_data_icon);
    }

    public void setStatus(String statusText, String statusSubText, Integer icon, Integer iconColor) {
        primaryText.setText(statusText);
        subtext.setText(statusSubText);
        // A blank subtext collapses its view instead of leaving an empty line under the headline.
        if (StringUtils.isBlank(statusSubText)) {
            subtext.setVisibility(View.GONE);
        }
        if (icon != null) {
            statusIcon.setImageResource(icon);
        } else {
            // INVISIBLE rather than GONE, so the icon keeps its space and the text stays in line
            // with rows that have an icon.
            statusIcon.setVisibility(View.INVISIBLE);
        }

        // One color tints both the headline text and the icon. A null color makes no tint call, so
        // earlier colors stay as they were.
        if (iconColor != null) {
            primaryText.setTextColor(iconColor);
            statusIcon.setColorFilter(iconColor);
        }
    }

    public void showExternalInfoPopup(Context context, PEOrganizationInfo organizationInfo) {
        // The popup takes a list, so the single organization is wrapped in a one-element list.
        List<PEOrganizationInfo> organizationInfoList = new ArrayList<>();
        organizationInfoList.add(organizationInfo);
        DialogFragment dialogFragment = H2GDataSourceFragment.newInstanceShowingUpToDate(organizationInfoList, getResources().getString(R.string.wp_infection_control_information_from), true, false);

        FragmentManager fragmentManager = null;

        // The popup is shown only when the context is a FragmentActivity; otherwise the dialog is
        // built and never shown.
        if (context instanceof FragmentActivity) {
            fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        }

        if (fragmentManager != null) {
            dialogFragment.show(fragmentManager, "h2g_pop_up");
        }
    }

    /**
     * @return The layout ID for the content to be added to the view.
     */
    int getLayoutId() {
        return R.layout.covid_status_hx_status_row;
    }

    public void setOrg(PEOrganizationInfo org) {
        // A null or non-external organization hides the icon entirely. An external one shows the
        // icon, with a listener that opens the popup for that same organization.
        if (org != null && org.isExternal()) {
            externalDataIcon.setVisibility(VISIBLE);
            externalDataIcon.setOnClickListener(v -> showExternalInfoPopup(getContext(),org));
        } else {
            externalDataIcon.setVisibility(GONE);
        }
    }
}
