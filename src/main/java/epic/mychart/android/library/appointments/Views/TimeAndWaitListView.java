/*
 * Stacks a time-and-actions block and a wait-list detail block in one themed container, each
 * driven by its own observable on an AppointmentActionsViewModel. setViewModel binds
 * buttonsObservable to the TimeView and checkInObservable to the WaitListDetailView. A null value
 * hides the matching child with GONE; a non-null value makes it visible and passes it down. The
 * two bindings are independent, so either child can appear alone.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentActionHandler;
import epic.mychart.android.library.appointments.ViewModels.AppointmentActionsViewModel;
import epic.mychart.android.library.appointments.ViewModels.AppointmentButtonsViewModel;
import epic.mychart.android.library.appointments.ViewModels.WaitListDetailViewModel;

/**
 * Combines the TimeView and WaitListDetailView. Each is hidden when it has no view model.
 */
public class TimeAndWaitListView extends FrameLayout implements AppointmentInfoBinding
{
    /**
     * Receives AppointmentButtonsViewModel values from buttonsObservable; its visibility follows
     * whether that value is null.
     */
    private TimeView timeView;

    /**
     * Its visibility and content are driven only by checkInObservable.
     */
    private WaitListDetailView waitListDetailView;

    public TimeAndWaitListView(@NonNull Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    public TimeAndWaitListView(@NonNull Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initViews();
    }

    @Keep
    public TimeAndWaitListView(@NonNull Context context)
    {
        super(context);

        initViews();
    }

    private void initViews()
    {
        // The layout is inflated with this as parent, so its views attach directly and
        // findViewById can locate both children.
        inflate(getContext(), R.layout.wp_time_and_wait_list_action_container, this);

        timeView = findViewById(R.id.wp_time_view);
        waitListDetailView = findViewById(R.id.wp_wait_list_detail_view);

        IPETheme theme = ContextProvider.getTheme();

        if (theme != null)
        {
            // The theme's background color is applied when a theme exists; otherwise the existing
            // background stays.
            setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    @Override
    public void setViewModel(@Nullable AppointmentActionHandler baseViewModel)
    {
        // A null or other ViewModel type is ignored, and the existing bindings stay in place.
        if (!(baseViewModel instanceof AppointmentActionsViewModel))
        {
            return;
        }

        AppointmentActionsViewModel viewModel = (AppointmentActionsViewModel)baseViewModel;
        PEBindingManager.unregisterObserver(this);
        viewModel.buttonsObservable.bind(this, new IPEChangeEventListener<TimeAndWaitListView, AppointmentButtonsViewModel>()
        {
            @Override
            public void onChange(
                    TimeAndWaitListView eventListener,
                    AppointmentButtonsViewModel oldValue,
                    AppointmentButtonsViewModel buttonsViewModel)
            {
                // GONE removes the time block from the layout entirely, so the wait-list block can
                // take the freed space.
                if (buttonsViewModel == null)
                {
                    eventListener.timeView.setVisibility(GONE);
                }
                else
                {
                    eventListener.timeView.setVisibility(VISIBLE);
                    // TimeView.setViewModel dereferences its argument, so it is reached only on
                    // this non-null branch.
                    eventListener.timeView.setViewModel(buttonsViewModel);
                }
            }
        });

        viewModel.checkInObservable.bind(this, new IPEChangeEventListener<TimeAndWaitListView, WaitListDetailViewModel>()
        {
            @Override
            public void onChange(
                    TimeAndWaitListView eventListener,
                    WaitListDetailViewModel oldValue,
                    WaitListDetailViewModel waitListDetailViewModel)
            {
                if (waitListDetailViewModel == null)
                {
                    eventListener.waitListDetailView.setVisibility(GONE);
                }
                else
                {
                    eventListener.waitListDetailView.setVisibility(VISIBLE);
                    // The wait-list view is shown first and then filled, and this happens only
                    // when the observable holds a non-null value.
                    eventListener.waitListDetailView.setViewModel(waitListDetailViewModel);
                }
            }
        });
    }
}
