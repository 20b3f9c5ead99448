/*
 * Inflates a loading layout once, during construction, and adds it at full width with wrap-content
 * height. It paints the layout white and puts the generic loading string in its message label.
 * Binding a model later changes nothing.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.DetailItemViewModel;

/**
 * A FrameLayout which displays a loading indicator to the user.
 */
public class LoadingItemView extends FrameLayout implements AppointmentItemView {

    @SuppressWarnings("unused")
    public LoadingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    @SuppressWarnings("unused")
    public LoadingItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    @SuppressWarnings("unused")
    @Keep
    public LoadingItemView(Context context) {
        super(context);
        initLayout();
    }

    private void initLayout() {
        // Inflated with a null parent, so the root's XML layout params are not applied; the params
        // built on the next line set its size instead.
        View root = inflate(getContext(), R.layout.wp_loading_dialog, null);
        LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(root, params);
        root.setBackgroundColor(Color.WHITE);

        TextView progressLabel = root.findViewById(R.id.wp_loading_message);
        // The message comes from the string resource at construction time, so any text in the
        // layout file is replaced.
        progressLabel.setText(getContext().getString(R.string.wp_generic_loading_message));
    }

    /**
     * Left empty: the view shows the same content whatever model is passed, including null.
     */
    @Override
    public void setViewModel(DetailItemViewModel viewModel) {
    }
}
