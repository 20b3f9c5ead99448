/*
 * Base view model holding four observables for title, detail, button and state that views watch,
 * plus two flags that decide which State is published. loading, set by startLoading, makes
 * showButton publish LOADING. actionCompleted, set by markActionComplete, makes refreshState
 * publish ACTION_COMPLETE.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.itemlist.models.ListItemIcon;

/**
 * Holds the observable title, detail text, button and display state of a future appointment detail item.
 */
public abstract class FutureDetailItemViewModel {

    private final PEChangeObservable<DisplayText> titleText = new PEChangeObservable<DisplayText>(null);
    private final PEChangeObservable<DisplayText> detailText = new PEChangeObservable<DisplayText>(null);
    private final PEChangeObservable<ListItemIcon> button = new PEChangeObservable<>(null);
    private final PEChangeObservable<State> state = new PEChangeObservable<>(State.DISPLAYING_BUTTON);

    private boolean actionCompleted = false;
    private boolean loading = false;



    public FutureDetailItemViewModel() {}

    /**
     * Leaves the button and the loading flag unchanged; the state stays LOADING until another call
     * changes it.
     */
    public void reset() {
        setTitleText(null);
        setDetailText(null);
        setState(State.LOADING);
        this.actionCompleted = false;
    }

    public PEChangeObservable<ListItemIcon> getButton() {
        return button;
    }

    public PEChangeObservable<DisplayText> getDetailText() {
        return detailText;
    }

    public PEChangeObservable<DisplayText> getTitleText() {
        return titleText;
    }

    public PEChangeObservable<State> getState() {
        return state;
    }

    public void markActionComplete() {
        setState(State.ACTION_COMPLETE);
        this.actionCompleted = true;
    }

    /**
     * Also clears actionCompleted, so a later refreshState shows the button rather than
     * ACTION_COMPLETE.
     */
    public void showButton() {
        setState(this.loading ? State.LOADING : State.DISPLAYING_BUTTON);
        this.actionCompleted = false;
    }

    public void startLoading() {
        setState(State.LOADING);
        this.loading = true;
    }

    /**
     * Ends a load by publishing ACTION_COMPLETE or DISPLAYING_BUTTON from actionCompleted, then
     * clearing loading.
     */
    public void refreshState() {
        setState(this.actionCompleted ? State.ACTION_COMPLETE : State.DISPLAYING_BUTTON);
        this.loading = false;
    }

    public void setButton(ListItemIcon button) {
        this.button.setValue(button);
    }

    public void setDetailText(DisplayText detailText) {
        this.detailText.setValue(detailText);
    }

    public void setTitleText(DisplayText titleText) {
        this.titleText.setValue(titleText);
    }

    public void setState(State state) {
        this.state.setValue(state);
    }

    public enum State {
        DISPLAYING_BUTTON,
        LOADING,
        ACTION_COMPLETE
    }

}
