/*
 * Forwards loading, alert, failure and finish requests from subclasses to the hosting context when
 * that context implements ChartNavigationListener, and passes activity results on to a subclass
 * hook only while SessionUtil reports a login. The host is stored in onAttach and cleared in
 * onDetach, so each forwarding method checks it and silently does nothing while detached or when
 * the host lacks the interface.
 */
package epic.mychart.android.library.fragments;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.custominterfaces.ChartNavigationListener;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * The base class for all MyChart {@link Fragment}s.
 */
public class MyChartFragment extends Fragment {
    /**
     * Set only when the attached context implements ChartNavigationListener; null before attach,
     * after onDetach, or for any other host.
     */
    private ChartNavigationListener _myChartFragmentHost;

    /**
     * Subclass hook reached only through onActivityResult while SessionUtil.isLoggedIn() is true,
     * so results that arrive while logged out never get here.
     */
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        // Override
    }

    /**
     * The message goes to the host's onUrlOpened; nothing is shown here.
     */
    protected final void showLoadingDialog(String loadingMessage) {
        if(_myChartFragmentHost != null) {
            _myChartFragmentHost.onUrlOpened(loadingMessage);
        }
    }
    protected final void hideLoadingDialog() {
        if(_myChartFragmentHost != null) {
            _myChartFragmentHost.onRefresh();
        }
    }
    protected final void displayOkAlertForFragment(int dialogTitle, int messageStringId, boolean wrappable, Object... messageObjects) {
        if(_myChartFragmentHost != null) {
            _myChartFragmentHost.onEventReported(dialogTitle, messageStringId, wrappable, messageObjects);
        }
    }
    protected final void displayOkAlertForFragment(String title, String message, boolean wrappable) {
        if(_myChartFragmentHost != null) {
            _myChartFragmentHost.onLinkClicked(title, message, wrappable);
        }
    }
    protected final void onWebServiceTaskFailed(ServerResponse response, boolean isBackGroundRequest) {
        if(_myChartFragmentHost != null) {
            _myChartFragmentHost.onItemSelected2(response, isBackGroundRequest);
        }
    }
    /**
     * Passes this fragment itself so the host can tell which fragment asked to finish.
     */
    protected void finishFragment() {
        if (_myChartFragmentHost != null) {
            _myChartFragmentHost.onFragmentSelected(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(SessionUtil.isLoggedIn()) {
            onPostLoginActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof ChartNavigationListener) {
            _myChartFragmentHost = (ChartNavigationListener)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _myChartFragmentHost = null;
    }
}
