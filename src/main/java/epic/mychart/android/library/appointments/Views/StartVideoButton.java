package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.ui.BottomButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.StartVideoButtonViewModel;
import epic.mychart.android.library.customobjects.DisplayText;

/**
 * Provides the base view component of a button that starts a video visit.
 *
 * All internal data display is linked using StartVideoButtonViewModel. By using a ViewModel to
 * provide the data, we allow a central place where data can be manipulated before it is displayed
 * by this view.
 *
 * Uses wp_start_video_button.xml as a base file.
 *
 */
public class StartVideoButton extends RelativeLayout
{
    private BottomButton button;

    /**
     * Simple constructor with just context.
     * @param context Context the view is currently using.
     */
    @Keep
    public StartVideoButton(@NonNull Context context) {
        super(context);

        initViews();
    }

    /**
     * Constructor taking context and attributes.
     * @param context Context the view is currently using.
     * @param attrs XML attributes supplied
     */
    public StartVideoButton(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    /**
     * Constructor taking context, attributes, and style default reference.
     * @param context Context the view is currently using.
     * @param attrs XML attributes supplied
     * @param defStyleAttr By reference default stylings.
     */
    public StartVideoButton(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    /**
     * Simple setup with default container XML.
     */
    private void initViews()
    {
        inflate(getContext(), R.layout.wp_start_video_button, this);

        button = findViewById(R.id.wp_start_video);
    }

    /**
     * Enabled state is forwarded to the inner button only; this container's own enabled flag is
     * never changed.
     */
    @Override
    public void setEnabled(boolean isEnabled)
    {
        if(button != null)
        {
            button.setEnabled(isEnabled);
        }
    }

    /**
     * Clicks are attached to the inner button, so taps on the container outside the button do
     * nothing. Calls made before initViews has run are ignored.
     */
    @Override
    public void setOnClickListener(final OnClickListener onClickListener)
    {
        if(button != null)
        {
            button.setOnClickListener(onClickListener);
        }
    }

    /**
     * Performs the actual connection of ViewModel data to internal text by calling a local
     * method in the view to change the data.
     * @param viewModel ViewModel that is already populated with the data to fill the text
     *                  fields.
     */
    public void setViewModel(final StartVideoButtonViewModel viewModel)
    {
        // Drops observers from any earlier ViewModel so an old title or style cannot overwrite the
        // new one. The ViewModel must not be null.
        PEBindingManager.unregisterObserver(this);

        viewModel.getTitleObservable().bind(this, new IPEChangeEventListener<StartVideoButton, DisplayText>()
        {
            @Override
            public void onChange(StartVideoButton eventListener, DisplayText oldValue, DisplayText displayText)
            {
                // A null DisplayText clears the button text rather than keeping the previous text.
                String text = null;

                if (displayText != null && eventListener.getContext() != null)
                {
                    text = displayText.getString(eventListener.getContext());
                }

                eventListener.button.setText(text);
            }
        });

        viewModel.getButtonStyleObservable().bind(this, new IPEChangeEventListener<StartVideoButton, StartVideoButtonViewModel.ButtonStyle>()
        {
            @Override
            public void onChange(StartVideoButton eventListener, StartVideoButtonViewModel.ButtonStyle oldValue, StartVideoButtonViewModel.ButtonStyle status)
            {
                // A null style leaves the enabled state as it was; only AVAILABLE and UNAVAILABLE
                // change it.
                if (status == null)
                {
                    return;
                }
                switch (status)
                {
                    case AVAILABLE:
                        eventListener.setEnabled(true);
                        break;
                    case UNAVAILABLE:
                        eventListener.setEnabled(false);
                        break;
                }
            }
        });
    }
}
