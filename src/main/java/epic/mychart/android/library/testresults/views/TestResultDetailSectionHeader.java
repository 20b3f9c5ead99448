/*
 * Tappable section header showing a section name and an abnormal icon, inflated from a fixed
 * layout into this LinearLayout. A click anywhere on the header is passed, with the header itself,
 * to a weakly held TestResultListener; with no listener, or one already collected, the tap is
 * dropped. The name is set either as styled spannable text or as plain text given the callout
 * header appearance and theme color. Getters expose the current name and icon visibility.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.listeners.TestResultListener;

import java.lang.ref.WeakReference;

public class TestResultDetailSectionHeader extends LinearLayout {

    private ImageView abnormalIcon;
    private TextView sectionName;

    /**
     * Null when built from XML until setListener is called; weak so the header does not keep the
     * listener alive.
     */
    private WeakReference<TestResultListener> listener;

    public TestResultDetailSectionHeader(Context context, TestResultListener l) {
        super(context);
        if (l != null) {
            listener = new WeakReference<>(l);
        }
        initViews();
    }

    /**
     * XML inflation constructor: taps are ignored until setListener supplies a listener.
     */
    public TestResultDetailSectionHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        View view = LinearLayout.inflate(getContext(), getLayoutId(), this);
        abnormalIcon = view.findViewById(R.id.wp_testdetail_abnormal_icon);
        sectionName = view.findViewById(R.id.wp_testdetail_section_name);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TestResultListener l = listener != null ? listener.get() : null;
                if (l != null) {
                    l.onSectionHeaderTapped(TestResultDetailSectionHeader.this);
                }
            }
        });
    }

    private int getLayoutId() {
        return R.layout.wp_tes_test_detail_section_header;
    }

    /**
     * The icon keeps the visibility from the layout when abnormal is true and is hidden otherwise.
     * Neither setter shows it again once hidden.
     */
    public void setSpannableSectionName(SpannableStringBuilder builder, boolean abnormal) {

        if (!abnormal) {
            abnormalIcon.setVisibility(GONE);
        }
        // SPANNABLE keeps the builder's spans. No text appearance or theme color is applied here,
        // unlike setSectionName, so all styling must come from the spans.
        sectionName.setText(builder, TextView.BufferType.SPANNABLE);
    }

    public void setSectionName(CharSequence text, boolean abnormal) {

        if (!abnormal) {
            abnormalIcon.setVisibility(GONE);
        }

        // The appearance is applied before the color so the theme color replaces any color the
        // style sets. Without a theme, the style's color remains.
        sectionName.setTextAppearance(getContext(), R.style.WP_Text_Callout_Header);

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            sectionName.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        sectionName.setText(text);
    }

    /**
     * Returns a View visibility constant, GONE after a name was set with abnormal false.
     */
    public int getAbnormalVisibility() {
        return abnormalIcon.getVisibility();
    }

    public CharSequence getSectionName() {
        return sectionName.getText();
    }

    /**
     * Replaces any earlier listener. Passing null gives a non-null reference whose get() returns
     * null, and the tap handler then ignores taps.
     */
    public void setListener(TestResultListener l) {
        listener = new WeakReference<>(l);
    }

    public void setMaxLines (int maxLines) {
        sectionName.setMaxLines(maxLines);
    }
}
