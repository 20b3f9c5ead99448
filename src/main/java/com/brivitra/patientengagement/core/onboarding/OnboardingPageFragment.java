package com.brivitra.patientengagement.core.onboarding;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.EmbeddedVideoFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * The base class for fragments representing each page of onboarding.
 */
public abstract class OnboardingPageFragment extends Fragment implements IOnboardingNavigationListener, Observer<VideoResponse> {
    protected FrameLayout upperView;
    protected ImageView circleView;
    protected ImageView imageView;
    protected OnboardingTextContentView textContent;
    protected OnboardingNavigationControlView navigationControl;
    protected IComponentHost componentHost;

    protected UserContext userContext;
    protected IOnboardingPageFragmentListener pageListener;

    protected boolean canGoBack = true;
    protected boolean isLast = false;
    /**
     * Empty means no video; readArguments may later set this to null when the key is absent.
     */
    protected String videoKey = "";
    /**
     * Filled by onChanged; the play button works only once this is non-blank.
     */
    private String videoId = "";

    protected static Bundle createArgs(UserContext userContext, boolean canGoBack, boolean isLast) {
        Bundle args = new Bundle();
        args.putParcelable("Onboarding_UserContext", userContext);
        args.putBoolean("Onboarding_CanGoBack", canGoBack);
        args.putBoolean("Onboarding_IsLast", isLast);
        return args;
    }

    protected static Bundle createArgsWithVideo(UserContext userContext, boolean canGoBack, boolean isLast, String videoKey) {
        Bundle args = new Bundle();
        args.putParcelable("Onboarding_UserContext", userContext);
        args.putBoolean("Onboarding_CanGoBack", canGoBack);
        args.putBoolean("Onboarding_IsLast", isLast);

        // A blank key is left out, so the page treats it as having no video.
        if (!StringUtils.isBlank(videoKey)) {
            args.putString("Onboarding_VideoKey", videoKey);
        }
        return args;
    }

    /**
     * Determine whether user is in the last fragment and process the navigation accordingly.
     */
    @Override
    public void onNext() {
        if (pageListener != null) {

            // On the last page, Next completes onboarding with didSkipEarly set to false.
            if (isLast) {
                pageListener.onCompleteRequested(false);
            } else {
                pageListener.next();
            }
        }
    }

    /**
     * Request user to go back where user came from.
     */
    @Override
    public void onBack() {
        if (pageListener != null) {
            pageListener.onPreviousRequested();
        }
    }

    /**
     * Shows the loaded video in an embedded video fragment and records the video events.
     */
    @Override
    public void onPlayVideo() {
        // Does nothing until a video URL has loaded and a host has been set.
        if (!StringUtils.isBlank(videoId) && componentHost != null) {
            DialogFragment videoFragment = EmbeddedVideoFragment.newInstance(videoId);
            videoFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            componentHost.navigateTo(videoFragment, NavigationType.ALERT);

            // The download and the event use a fixed key, not videoKey.
            VideoResponseViewModel.downloadVideo("OnboardingVideoWelcomeMobile");
            VideoResponseViewModel.recordVideoEvent("OnboardingVideoWelcomeMobile");
        }

    }

    /**
     * Handler that will be called with every action click.
     */
    @Override
    public void onActionClicked() {
        // Do nothing. Should be overriden in the child class.
    }

    /**
     * Applies the organization's theme colors to the page.
     *
     * @param contentView view to which the theme will be applied
     */
    protected void applyTheme(View contentView) {
        if (userContext == null || userContext.getOrganization() == null) {
            return;
        }

        IPETheme theme = userContext.getOrganization().getTheme();

        if (theme == null) {
            return;
        }

        contentView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        upperView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR));
        // Fades the decorative circle to 10% opacity over the header color.
        circleView.setAlpha(0.1f);
        textContent.applyTheme(theme);
    }

    /**
     * Action title.
     */
    protected String getActionTitle() {
        return "";
    }

    /**
     * Unimplemented description for child fragments to implement.
     */
    protected String getDescription() {
        return "";
    }

    /**
     * Returns a default image drawable. Should be overridden in child class.
     */
    protected Drawable getImageDrawable() {
        return null;
    }

    /**
     * Unimplemented title for child fragments to implement.
     */
    protected String getTitle() {
        return "";
    }

    /**
     * Reads arguments set during fragment creation.
     */
    public void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            userContext = arguments.getParcelable("Onboarding_UserContext");
            // Missing keys read as false, so an argument bundle without them blocks going back.
            canGoBack = arguments.getBoolean("Onboarding_CanGoBack");
            isLast = arguments.getBoolean("Onboarding_IsLast");
            // Becomes null when no video key was stored; later checks treat that as blank.
            videoKey = arguments.getString("Onboarding_VideoKey");
        }
    }

    /**
     * No need to inflate extra views unless a child class requires it.
     *
     * @param inflater layout inflater
     */
    protected void inflateExtraViews(LayoutInflater inflater) {
        // No need to inflate extra views unless a child class requires it.
    }

    /**
     * Return the complete button title.
     */
    protected String getCompleteButtonTitle() {
        return getResources().getString(R.string.wp_core_onboarding_complete);
    }

    /***
     * Returns the localized value of the next button
     */
    protected String getNextButtonTitle() {
        return getResources().getString(R.string.wp_core_onboarding_next);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_core_onboarding_page, container, false);
        upperView = view.findViewById(R.id.wp_upper_view);
        circleView = view.findViewById(R.id.wp_circle_view);
        imageView = view.findViewById(R.id.wp_image_view);
        textContent = view.findViewById(R.id.wp_onboarding_text_content);
        navigationControl = view.findViewById(R.id.wp_onboarding_navigation_control);

        // Runs before setupPage so that subclass views exist when text, theme and image are
        // applied.
        inflateExtraViews(inflater);

        // The listener is taken from the host only if none was set explicitly.
        if (pageListener == null && getParentFragment() instanceof OnboardingHostFragment) {
            setPageListener(((OnboardingHostFragment) getParentFragment()).getPageListener());
        }

        // Reads the arguments; isLast, canGoBack and videoKey are valid only after this call.
        setupPage(view);

        navigationControl.setup(userContext, this);
        navigationControl.setPrimaryButton(getPrimaryButtonType());

        if (isLast) {
            navigationControl.setNextTitle(getCompleteButtonTitle());
        } else {
            navigationControl.setNextTitle(getNextButtonTitle());
        }

        if (!canGoBack) {
            navigationControl.hideBackButton();
        }

        if (!StringUtils.isBlank(getActionTitle())) {
            navigationControl.setActionTitle(getActionTitle());
            navigationControl.showActionButton();
        }

        if (!StringUtils.isBlank(videoKey)) {
            // Scoped to the activity, so pages share one view model.
            VideoResponseViewModel videoResponseViewModel = ViewModelProviders.of(getActivity()).get(VideoResponseViewModel.class);
            // Observed with the view lifecycle, so updates stop once the view is destroyed.
            videoResponseViewModel.getVideoResponse(userContext, videoKey).observe(getViewLifecycleOwner(), this);
        }

        return view;
    }

    protected OnboardingNavigationControlView.OnboardingNavButtonType getPrimaryButtonType() {
        return OnboardingNavigationControlView.OnboardingNavButtonType.NEXT;
    }

    public void setComponentHost(IComponentHost host) {
        componentHost = host;
    }

    protected void setupImage() {
        imageView.setImageDrawable(getImageDrawable());
    }

    /**
     * Sets the listener for the current page.
     *
     * @param pageListener listener for current page
     */
    public void setPageListener(IOnboardingPageFragmentListener pageListener) {
        this.pageListener = pageListener;
    }

    public void setupPage(View view) {
        // Arguments are read first because text, theme and image all depend on userContext.
        readArguments();
        setupText();
        applyTheme(view);
        setupImage();
        onPageReady();
    }

    protected void setupText() {
        textContent.setContent(getTitle(), getDescription());
    }

    /**
     * Invoked when the entire page has been set up. Pages that require additional setup
     * after all views have been inflated can override it.
     */
    public void onPageReady() {
        // Use this method to do additional setup upon the entire page being created.
    }

    @Override
    public void onChanged(VideoResponse videoResponse) {
        // A null response leaves the play button hidden.
        if (videoResponse == null) {
            return;
        }

        videoId = videoResponse.getUrl();
        // The play button is only ever shown, never hidden again, if a later response is blank.
        if (!StringUtils.isBlank(videoId)) {
            navigationControl.showPlayButton();
        }
    }
}
