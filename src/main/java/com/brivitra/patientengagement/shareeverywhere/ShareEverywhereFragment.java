/*
 * Shows the Share Everywhere screen for the patient stored in the fragment arguments, plus a
 * how-to video card fed by a LiveData observer. Tapping the request button disables it and opens
 * an alias dialog in the child fragment manager. Confirming starts a token web request under a
 * loading dialog. On success the button fades out and a token fragment is added under a fixed tag;
 * if the fragment is not resumed, the result is parked in the pending fields and replayed in
 * onResume. Token expiry or dismissal slides that child out, restores the button and re-enables
 * it, as a failure or a cancel also does.
 */
package com.brivitra.patientengagement.shareeverywhere;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.ui.LoadingDialog;
import com.brivitra.patientengagement.core.ui.VideoCardView;
import com.brivitra.patientengagement.core.utilities.AnimationUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.Date;

@Keep
public class ShareEverywhereFragment extends Fragment implements ShareTokenAlertDialog.ShareTokenAlertListener, ShareEverywhereTokenFragment.ShareTokenListener, Observer<VideoResponse> {
    /**
     * Tag for the alias dialog shown in the child fragment manager.
     */
    private static final String TAG_FRAGMENT_SHARE_EVERYWHERE_REQUEST_TOKEN_ALERT = ".shareeverywhere.ShareEverywhereFragment#TAG_FRAGMENT_SHARE_EVERYWHERE_REQUEST_TOKEN_ALERT";
    /**
     * Tag under which the token fragment is added, so removeShareTokenFragment can find it later
     * with findFragmentByTag.
     */
    private static final String TAG_FRAGMENT_SHARE_EVERYWHERE_TOKEN = ".shareeverywhere.ShareEverywhereFragment#TAG_FRAGMENT_SHARE_EVERYWHERE_TOKEN";

    /**
     * Bundle key under which getInstance stores the patient context and getPatientContext reads it
     * back.
     */
    private static final String KEY_PATIENT_CONTEXT = "ShareEverywhereFragment_PatientContext";

    /**
     * Set only when the attaching context implements IComponentHost, so it stays null otherwise;
     * code that uses it must allow for that.
     */
    private IComponentHost _componentHost;
    private NestedScrollView _scrollView;
    private LinearLayout _scrollViewContent;
    private BottomButton _requestShareTokenButton;
    private VideoCardView _videoCardView;
    /**
     * Non-null only while a token that arrived when the fragment was not resumed waits for
     * onResume; it is the flag for a pending replay.
     */
    private String _pendingShareToken;
    /**
     * Read only together with _pendingShareToken; it is left in place after the replay because
     * nothing reads it while the token field is null.
     */
    private Date _pendingExpirationDate;
    private String _pendingAlias;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof IComponentHost) {
            _componentHost = (IComponentHost)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Empty default, so a missing organization leads to the string-resource title below.
        String orgCustomTitle = "";
        if(getContext() != null && ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null){
            orgCustomTitle = ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(
                    getContext(), IPEOrganization.OrganizationCustomString.SHARE_EVERYWHERE);
        }
        // The resource title is used when a context exists and the custom title is blank. For
        // example, a custom value of "   " gives the resource title, and a custom value of "Share"
        // is used as is. Without a context the empty default is used.
        String title = getContext() != null && StringUtils.isBlank(orgCustomTitle) ? getContext().getString(R.string.wp_share_everywhere_title) : orgCustomTitle;
        getActivity().setTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.wp_sew2_fragment, container, false);

        // The video card is wired to the host and themed before the observer below can push a
        // response into it.
        _videoCardView = fragmentView.findViewById(R.id.wp_video_card_container);
        _videoCardView.setComponentHost(_componentHost);

        if(getPatientContext() != null && getPatientContext().getOrganization() != null) {
            _videoCardView.applyTheme(getPatientContext().getOrganization().getTheme());
        }

        // The view model is scoped to the activity rather than the fragment, so the cached video
        // response is kept across recreation of this fragment. It is requested for the patient
        // context with a fixed video key.
        LiveData<VideoResponse> videoLiveData = ViewModelProviders.of(getActivity()).get(VideoResponseViewModel.class).getVideoResponse(getPatientContext(), "ShareEverywhereHowToMobile");
        // The fragment is both lifecycle owner and observer, so onChanged receives each response
        // only while the fragment is at least started.
        videoLiveData.observe(this, this);

        TextView descriptionText = fragmentView.findViewById(R.id.wp_share_everywhere_description_text);

        if (getPatientContext() != null && getPatientContext().getOrganization() != null) {
            fragmentView.setBackgroundColor(
                    getPatientContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            String orgName = getPatientContext().getOrganization().getName();
            // The string resource is formatted with the organization name as its argument.
            descriptionText.setText(getContext().getString(R.string.wp_share_everywhere_description_text, orgName));
        }

        TextView disclaimerText = fragmentView.findViewById(R.id.wp_custom_disclaimer_text);

        String orgCustomShareEverywhereText = getPatientContext().getOrganization().getCustomString(
                getActivity(), IPEOrganization.OrganizationCustomString.SHARE_EVERYWHERE_ADDITIONAL_TEXT);
        // A blank custom disclaimer hides the view with GONE, so it takes no space in the layout.
        if(StringUtils.isBlank(orgCustomShareEverywhereText)) {
            disclaimerText.setVisibility(View.GONE);
        } else {
            disclaimerText.setVisibility(View.VISIBLE);
            disclaimerText.setText(orgCustomShareEverywhereText);
        }

        _scrollView = fragmentView.findViewById(R.id.wp_share_everywhere_scroll_view);
        _scrollViewContent = fragmentView.findViewById(R.id.wp_share_everywhere_scroll_view_content);
        _requestShareTokenButton = fragmentView.findViewById(R.id.wp_share_everywhere_request_token_button);
        // The click handler only calls onClickRequestShareTokenButton, which disables the button
        // before opening the dialog.
        _requestShareTokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickRequestShareTokenButton();
            }
        });

        // Posted so it runs after layout, when the button has a measured height. Run earlier,
        // getHeight would be 0 and the padding would cover only the general padding.
        _scrollViewContent.post(new Runnable() {
            @Override
            public void run() {
                updateScrollViewContentPadding(true);
            }
        });

        return fragmentView;
    }

    /**
     * Initializes the fragment with the patient context.
     *
     * @param context The patient context to initialize the fragment.
     * @return A new instance of the class.
     */
    public static Fragment getInstance(PatientContext context) {
        // The context goes into the argument bundle as a Parcelable, so the framework restores it
        // when it recreates the fragment.
        Fragment fragment = new ShareEverywhereFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, context);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the patient context.
     *
     * @return the patient context.
     */
    private PatientContext getPatientContext() {
        // The arguments are read on every call, so each caller gets the context from the bundle.
        // It returns null when the fragment was built without getInstance.
        if(getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    private void onClickRequestShareTokenButton() {
        // The button stays disabled until a cancel, a failure, an expiry or a dismissal re-enables
        // it, so only one dialog or request is active at a time.
        _requestShareTokenButton.setEnabled(false);
        FragmentManager fragManager = getChildFragmentManager();
        ShareTokenAlertDialog shareTokenAlertFragment = ShareTokenAlertDialog.newInstance();
        // The listener is set on the instance directly rather than through arguments, so callbacks
        // reach this fragment through that reference.
        shareTokenAlertFragment.setListener(this);
        shareTokenAlertFragment.show(fragManager, TAG_FRAGMENT_SHARE_EVERYWHERE_REQUEST_TOKEN_ALERT);
    }

    /**
     * Callback that is notified when the share token request is canceled.
     */
    @Override
    public void onCancelTokenRequest() {
        _requestShareTokenButton.setEnabled(true);
    }

    /**
     * Callback that is notified when the share token request is confirmed.
     */
    @Override
    public void onConfirmTokenRequest(final String accessorName) {
        // The loading dialog shown here is dismissed by onFailedToObtainShareToken, or by
        // onObtainedShareToken once the fragment is resumed.
        LoadingDialog.show(this);
        ShareTokenServiceProvider.getInstance()
                .createShareTokenRequest(getPatientContext(), accessorName)
                .setCompleteListener(new OnWebServiceCompleteListener<ShareEverywhereToken>() {
                    @Override
                    public void onWebServiceComplete(ShareEverywhereToken response) {
                        // The accessor name typed in the dialog becomes the alias passed on to the
                        // token fragment.
                        onObtainedShareToken(response.getShareToken(), response.getExpiration(), accessorName);
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        onFailedToObtainShareToken(exception);
                    }
                })
                .run();
    }

    /**
     * Receives a failed response callback with a webservice exception. This will handle the webservice exception and
     * display the appropriate error message.
     *
     * @param exception The webservice exception.
     */
    public void onFailedToObtainShareToken(WebServiceFailedException exception) {
        // The loading dialog is dismissed first so that any error toast is not hidden behind it.
        LoadingDialog.dismissExisting(this);
        if (_componentHost != null) {
            // The host may handle the failure itself, for example by reacting to a session
            // problem. The generic toast is shown only when it returns false or when there is no
            // host.
            if (!_componentHost.handleWebServiceFailure(exception)) {
                showGenericErrorAlert();
            }
        } else {
            showGenericErrorAlert();
        }

        // The button is re-enabled in every branch, so the user can retry.
        _requestShareTokenButton.setEnabled(true);
    }

    /**
     * Callback that is notified when the share token request has successfully returned a result.
     *
     * @param expirationDate The expiration date of the share token.
     * @param patientToken The share token to be shown.
     */
    public void onObtainedShareToken(String patientToken, Date expirationDate, String alias) {
        // Committing a child transaction when the fragment is not resumed is not done here.
        // Instead the values are parked, and the loading dialog stays up until the replay.
        boolean isResumed = isResumed();

        // When the fragment is not resumed the token is kept and shown on resume, since child
        // transactions cannot be committed safely.
        if (!isResumed) {
            _pendingShareToken = patientToken;
            _pendingExpirationDate = expirationDate;
            _pendingAlias = alias;
            return;
        }

        // From here on the fragment is resumed, so the child transaction in addShareTokenFragment
        // can be committed immediately.
        LoadingDialog.dismissExisting(this);
        setRequestShareTokenButtonVisible(false);
        addShareTokenFragment(patientToken, expirationDate, alias);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The token field is cleared before the replay, so the replayed call does not see a stale
        // pending value. The date and alias are passed from their fields as they are.
        if (_pendingShareToken != null) {
            String patientToken = _pendingShareToken;
            _pendingShareToken = null;
            onObtainedShareToken(patientToken, _pendingExpirationDate, _pendingAlias);
        }
    }

    /**
     * Called when the share token is expired.
     *
     * @param alias The alias to display while the patient's token is displayed.
     */
    @Override
    public void onShareTokenExpired(String alias) {
        // Expiry and dismissal take the same path: remove the token view, then fade the button
        // back in with its padding, then re-enable it.
        removeShareTokenFragment();
        setRequestShareTokenButtonVisible(true);

        _requestShareTokenButton.setEnabled(true);
    }

    /**
     * Removes the share token fragment from display.
     */
    private void removeShareTokenFragment() {
        // Nothing happens when no token fragment is present, for example after an earlier removal.
        final FragmentManager fm = getChildFragmentManager();
        final Fragment fragment = fm.findFragmentByTag(TAG_FRAGMENT_SHARE_EVERYWHERE_TOKEN);
        if (fragment == null) {
            return;
        }
        // The scroll to the top is posted, so it runs on the next frame while the slide-out
        // animation plays.
        _scrollView.post(new Runnable() {
            @Override
            public void run() {
                _scrollView.fullScroll(View.FOCUS_UP);
            }
        });
        Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.wp_out_bottom);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // The fragment is removed only when the exit animation ends, so its view stays visible
            // while it slides out.
            @Override
            public void onAnimationEnd(Animation animation) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(fragment);
                // The removal is committed synchronously, and only when the transaction holds an
                // operation.
                if (!transaction.isEmpty()) {
                    transaction.commitNow();
                }
            }
        });
        fragment.getView().startAnimation(out);
    }

    /**
     * Called when the share token is dismissed.
     *
     * @param alias The alias to display while the patient's token is displayed.
     */
    @Override
    public void onShareTokenDismissed(String alias) {
        removeShareTokenFragment();
        setRequestShareTokenButtonVisible(true);
        _requestShareTokenButton.setEnabled(true);
    }

    /**
     * Creates and adds the share token fragment to display the share token to the user.
     *
     * @param expirationDate The expiration date of the share token.
     * @param patientToken The share token to be shown.
     */
    private void addShareTokenFragment(String patientToken, Date expirationDate, String alias) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Only an enter animation is given; 0 means no exit animation for this add.
        transaction.setCustomAnimations(R.anim.wp_in_bottom, 0);
        ShareEverywhereTokenFragment tokenFragment = ShareEverywhereTokenFragment.newInstance(patientToken, expirationDate, alias, getPatientContext());
        // The add is skipped when newInstance returns null, and the isEmpty check below then skips
        // the commit.
        if (tokenFragment != null) {
            tokenFragment.setListener(this);
            transaction.add(R.id.wp_share_everywhere_token_fragment_container, tokenFragment, TAG_FRAGMENT_SHARE_EVERYWHERE_TOKEN);
        }
        if (!transaction.isEmpty()) {
            // commitNow adds the fragment synchronously, so its view exists before the posted
            // scroll below runs.
            transaction.commitNow();
        }

        // content height may be larger than scroll view
        _scrollView.post(new Runnable() {
            @Override
            public void run() {
                _scrollView.fullScroll(View.FOCUS_DOWN);
                if (_scrollView.getChildAt(0) != null) {
                    // This is the scroll view's height minus its content height. For example, 800
                    // − 1200 = −400, which means the content is taller than the viewport and the
                    // progress indicator is hidden.
                    int diff = (_scrollView.getMeasuredHeight() - _scrollView.getChildAt(0).getHeight());
                    if(diff < 0) {
                        _componentHost.setProgressVisible(false);
                    }
                }
            }
        });
    }


    /**
     * Displays the error that occurred while attempting to retrieve a Share Everywhere token.
     */
    private void showGenericErrorAlert() {
        // ToastUtil builds the toast from the activity and the generic server-error string.
        Toast errorToast = ToastUtil.makeText(this.getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT);
        errorToast.show();
    }

    /**
     * Sets the request share token button to visible or not visible on the screen and animates the change.
     *
     * @param visible The desired visibility state
     */
    private void setRequestShareTokenButtonVisible(boolean visible) {
        // The -1 argument is passed to AnimationUtil unchanged for both the fade-in and the
        // fade-out.
        if (visible) {
            AnimationUtil.fadeIn(getContext(), _requestShareTokenButton, -1);
        } else {
            AnimationUtil.fadeOut(getContext(), _requestShareTokenButton, -1);
        }
        // The padding follows the button's visibility, so content is not hidden behind the visible
        // button.
        updateScrollViewContentPadding(visible);
    }

    /**
     * The bottom padding is the general padding, truncated to an int, plus the button height, or 0
     * when the button is hidden. For example, 16.5 px and a 48 px button give 16 + 48 = 64.
     */
    private void updateScrollViewContentPadding(boolean visible) {
        float scrollViewPadding = getContext().getResources().getDimension(R.dimen.wp_general_padding);
        int scrollViewNewPadding = (int) scrollViewPadding + _requestShareTokenButton.getHeight();
        int bottomPadding = visible ? scrollViewNewPadding : 0;
        _scrollViewContent.setPadding(0, 0, 0, bottomPadding);
    }


    @Override
    public void onChanged(VideoResponse response) {
        // bindResponse reports whether the response could be shown, and the card is shown only in
        // that case.
        boolean isBound = _videoCardView.bindResponse(response);

        if(isBound) {
            _videoCardView.setVisibility(View.VISIBLE);
        }
        else {
            _videoCardView.setVisibility(View.GONE);
        }
    }
}
