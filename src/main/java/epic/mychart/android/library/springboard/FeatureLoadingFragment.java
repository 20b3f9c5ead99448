package epic.mychart.android.library.springboard;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.utilities.FeatureImageLoader;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A Fragment used for loading custom menu features, then sending the list back to the parent Activity.  It also loads
 * the menu feature's image data.
 * <p/>
 * The Activity that displays this Fragment must implement the FeatureLoadingListener interface so that it can receive
 * the list of features there.
 */
public class FeatureLoadingFragment extends MyChartFragment implements FeatureRequests.FeatureListCallback, FeatureImageLoader.ImageLoadListener
{

    private FeatureLoadingListener listener;
    private FeatureImageLoader loader = new FeatureImageLoader(this);

    private void displayFeatures(ArrayList<CustomFeature> items) {
        loader.loadFeatureImages(getContext(), items);
    }

    public static FeatureLoadingFragment newInstance() {
        FeatureLoadingFragment fragment = new FeatureLoadingFragment();
        // Retaining the instance keeps the loaded features and request state across configuration
        // changes.
        fragment.setRetainInstance(true);
        return fragment;
    }

    /**
     * An object used to allow the parent Activity to handle the list of features retrieved by this Fragment.
     */
    public interface FeatureLoadingListener
    {
        /**
         * Called when a feature loading task has been completed.
         *
         * @param features  A list of PatientSpringboardItems to be displayed (typically the returned feature list from the service)
         */
        void onFeaturesReady(List<? extends PatientSpringboardItem> features);
    }

    //region Private data
    private boolean didLoadCustomFeatures = false;

    /**
     * Not saved in the bundle; it only stops a retained instance from sending a second request.
     */
    private boolean requestSent = false;

    private static final String FEATURES_IDENTIFIER = ".springboard.WPFeatureLoadingFragment#_features";
    private static final String DID_LOAD_FEATURES_IDENTIFIER = ".springboard.WPFeatureLoadingFragment#_didLoadCustomFeatures";

    private ArrayList<CustomFeature> features = new ArrayList<>(0);
    //endregion

    //region Fragment callbacks
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // The host must implement FeatureLoadingListener; any other host fails fast at attach
            // time.
            this.listener = (FeatureLoadingListener) context;
        }
        catch (ClassCastException ex)
        {
            throw new ClassCastException(context.toString() + " must implement " + FeatureLoadingListener.class.getName());
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        // An empty bundle is treated the same as no saved state.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            features.clear();
            ArrayList<CustomFeature> savedFeatures = savedInstanceState.getParcelableArrayList(FEATURES_IDENTIFIER);
            features.addAll(savedFeatures);

            didLoadCustomFeatures = savedInstanceState.getBoolean(DID_LOAD_FEATURES_IDENTIFIER);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (SessionUtil.isSessionActive())
        {
            restoreState(savedInstanceState);

            // Requests features once; if they were already loaded, the listener is told again with
            // the saved list.
            if (!requestSent && !didLoadCustomFeatures) {
                FeatureRequests.loadCustomFeatures(this);
                requestSent = true;
            }
            else if(didLoadCustomFeatures) {
                // A null response skips the reload and image loading and only notifies the
                // listener.
                onGetCustomFeatures(null);
            }
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(FEATURES_IDENTIFIER, features);
        outState.putBoolean(DID_LOAD_FEATURES_IDENTIFIER, didLoadCustomFeatures);
    }
    //endregion

    //region FeatureRequests.FeatureListCallback implementation
    @Override
    public void onGetCustomFeatures(ServerListResult<CustomFeature> response) {
        if (response != null) {
            features.clear();
            // Only features that filterVisible keeps are stored and shown.
            features.addAll(CustomFeature.filterVisible(response.getItems()));

            displayFeatures(features);
        }

        notifyListener();
    }

    @Override
    public void onFailGetCustomFeatures(ServerResponse errorResponse) {
        Context context = getContext();
        if (context == null || listener == null) {
            return;
        }
        Toast.makeText(context, R.string.wp_main_customfeatureserror, Toast.LENGTH_LONG).show();

        // On failure the listener still receives the current list, which may be empty or left over
        // from earlier.
        listener.onFeaturesReady(features);
    }

    /**
     * Sends the list of features loaded by this fragment back to the parent activity.
     */
    @Override
    public void onComplete() {
        // Called when image loading finishes; only then are features marked as loaded.
        didLoadCustomFeatures = true;
        listener.onFeaturesReady(features);
    }

    @Override
    public boolean isStopped() {
        return getActivity().isFinishing();
    }
    //endregion

    private void notifyListener() {
        // The listener is notified here only if image loading is already done; otherwise
        // onComplete does it later.
        if (loader.isDone()) {
            didLoadCustomFeatures = true;
            listener.onFeaturesReady(features);
        }
    }

    public boolean isDidLoadCustomFeatures()
    {
        return didLoadCustomFeatures;
    }

    public ArrayList<? extends PatientSpringboardItem> getFeatures()
    {
        return features;
    }

    public void setDidLoadCustomFeatures(boolean b)
    {
        didLoadCustomFeatures = b;
    }
}
