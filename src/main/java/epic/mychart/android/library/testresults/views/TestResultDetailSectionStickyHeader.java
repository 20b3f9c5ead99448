/*
 * Inflates a fixed layout into this LinearLayout, tints the name with the theme header color when
 * a theme exists, and passes any tap on the header to a weakly held listener through notifyTapped.
 * setSectionDetails sets the name, shows the abnormal icon exactly when tagAbnormal is true, and
 * shows the units line only for non-blank units. setSectionNameOnly is the same call with no
 * units. Each call sets both visibilities explicitly, so the header can be rebound repeatedly as
 * sections change.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.listeners.TestResultListener;

import java.lang.ref.WeakReference;

/**
 * Sticky section header with name, optional units and abnormal icon.
 */
public class TestResultDetailSectionStickyHeader extends LinearLayout {

    private ImageView abnormalIcon;
    private TextView sectionName;
    private TextView sectionUnits;

    /**
     * Stays null until setListener, since the only constructor takes no listener.
     */
    private WeakReference<TestResultListener> listener;

    public TestResultDetailSectionStickyHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        View view = LinearLayout.inflate(getContext(), getLayoutId(), this);
        abnormalIcon = view.findViewById(R.id.wp_testdetail_abnormal_icon);
        sectionName = view.findViewById(R.id.wp_testdetail_section_name);
        sectionUnits = view.findViewById(R.id.wp_testdetail_section_units);

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            sectionName.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyTapped();
            }
        });
    }

    /**
     * Does nothing when no listener was set or the listener has been collected.
     */
    private void notifyTapped() {
        TestResultListener l = listener != null ? listener.get() : null;
        if (l != null) {
            l.onSectionHeaderTapped(this);
        }
    }

    private int getLayoutId() {
        return R.layout.wp_tes_test_detail_section_sticky_header;
    }

    public void setSectionDetails(String name, String units, boolean tagAbnormal) {
        if (!tagAbnormal) {
            abnormalIcon.setVisibility(GONE);
        }
        else {
            abnormalIcon.setVisibility(VISIBLE);
        }
        sectionName.setText(name);
        // Null units, as passed by setSectionNameOnly, or blank units hide the units line;
        // otherwise it is filled and shown.
        if (!StringUtils.isBlank(units)) {
            sectionUnits.setText(units);
            sectionUnits.setVisibility(VISIBLE);
        }
        else {
            sectionUnits.setVisibility(GONE);
        }
    }
    public void setSectionNameOnly(String name, boolean tagAbnormal) {
        setSectionDetails(name, null, tagAbnormal);
    }

    /**
     * Replaces any earlier listener. Passing null gives a reference whose get() returns null, so
     * taps are then ignored.
     */
    public void setListener(TestResultListener l) {
        listener = new WeakReference<>(l);
    }
}
