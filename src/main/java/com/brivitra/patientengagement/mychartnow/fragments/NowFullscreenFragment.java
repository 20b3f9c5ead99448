/*
 * Shows the MyChart Now screen full screen, with a collapsing app bar whose large header profile
 * image is matched by a smaller toolbar copy that takes over as the bar collapses. The factory
 * methods store the patient context, an optional secondary deep link and a flag in the arguments.
 * onViewCreated binds the views, builds the description and colors from the patient and
 * organization, and registers listeners on the activity window's shared element transitions.
 * onOffsetChanged cross-fades, moves and resizes header and toolbar elements from the app bar
 * offset. displayNowInfo either finishes the component when there is no encounter, or shows the
 * close controls and opens the pending deep link once; onDestroy detaches the transition
 * listeners.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.NowContextID;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;
import com.google.android.material.appbar.AppBarLayout;

/// MyChart Now Full Screen Fragment
public class NowFullscreenFragment extends MyChartNowFragment implements AppBarLayout.OnOffsetChangedListener {
    private AppBarLayout appBarLayout;
    private NestedScrollView scrollView;
    private View headerFragmentHolder;
    private View mainContent;
    private Button closeButton;
    private TextView homeDescription;

    /**
     * Toolbar-side views that take over from the header as the app bar collapses; onOffsetChanged
     * drives their alpha, position, size and visibility.
     */
    private TextView toolbarTitle;
    private PersonImageView profileImage;
    private ConstraintLayout toolbarContainer;
    private TextView closeMenuItemView;


    /**
     * Kept so onDestroy can remove exactly these instances from the window's shared element
     * transitions.
     */
    private Transition.TransitionListener enterListener;
    private Transition.TransitionListener returnListener;

    /**
     * Target color of the enter background animation and start color of the return animation; it
     * keeps the int default unless onViewCreated finds a patient.
     */
    private int backgroundColor;

    /**
     * Expanding instantly first drives the offset to 0, so onOffsetChanged shows the header and
     * hides the toolbar copies before the component is finished.
     */
    private void collapseAndClose() {
        if (appBarLayout != null) {
            appBarLayout.setExpanded(true, false);
        }
        if (getComponentHost() != null) {
            getComponentHost().finishComponent(getId());
        }
    }

    /**
     * Same as createFragment with an empty secondary deep link and the boolean false.
     */
    public static Fragment getInstance(PatientContext patientContext) {
        return createFragment(patientContext, "", false);
    }

    /**
     * The boolean parameter is stored under the KEY_IS_ANIMATED argument key, whatever its
     * parameter name suggests.
     */
    public static Fragment createFragment(PatientContext patientContext, String secondaryDeepLink, boolean selectForFirstAppointment) {
        NowFullscreenFragment mdf = new NowFullscreenFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("MyChartNowFragment.KEY_PATIENT_CONTEXT", patientContext);
        arguments.putString("MyChartNowFragment.KEY_SECONDARY_DEEP_LINK_URL", secondaryDeepLink);
        arguments.putBoolean("MyChartNowFragment.KEY_IS_ANIMATED", selectForFirstAppointment);

        mdf.setArguments(arguments);

        return mdf;
    }

    /**
     * Returns null when there are no arguments or the key is absent, which is also the case after
     * openSecondaryDeepLink has removed it.
     */
    String getSecondaryDeepLinkUrl () {
        String secondaryDeepLinkUrl = null;
        if (getArguments() != null && getArguments().containsKey("MyChartNowFragment.KEY_SECONDARY_DEEP_LINK_URL")) {
            secondaryDeepLinkUrl = getArguments().getString("MyChartNowFragment.KEY_SECONDARY_DEEP_LINK_URL");

        }
        return secondaryDeepLinkUrl;
    }

    /**
     * Does nothing for a null or blank link, so the getInstance path with an empty string never
     * opens anything.
     */
    private void openSecondaryDeepLink() {
        String secondaryDeepLinkUrl = getSecondaryDeepLinkUrl();
        if (!StringUtils.isBlank(secondaryDeepLinkUrl)) {
            IDeepLinkComponentAPI deepLinkManager = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            if (deepLinkManager != null) {
                deepLinkManager.openDeepLink(getContext(), getPatientContext().getPatient(), getSecondaryDeepLinkUrl(), null);
            }

            // Removing the key makes the link open at most once, even if displayNowInfo runs
            // again. Arguments cannot be null here because a non-blank URL was read from them.
            getArguments().remove("MyChartNowFragment.KEY_SECONDARY_DEEP_LINK_URL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets this fragment take part in options menu handling for its own toolbar.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.wp_mychart_now_fullscreen_fragment, container, false);
    }

    /**
     * The window and its transitions can outlive this fragment, and each listener is an inner
     * class holding a reference to it. Both are removed and nulled, so a second call changes
     * nothing.
     */
    @Override
    public void onDestroy() {
        // Clean up transition listeners.
        if (getActivity() != null && getActivity().getWindow() != null) {
            if (enterListener != null) {
                getActivity().getWindow().getSharedElementEnterTransition().removeListener(enterListener);
                enterListener = null;
            }
            if (returnListener != null) {
                getActivity().getWindow().getSharedElementReturnTransition().removeListener(returnListener);
                returnListener = null;
            }
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        scrollView = view.findViewById(R.id.wp_mychart_now_fullscreen_scrollview);

        headerFragmentHolder = view.findViewById(R.id.header_fragment_holder);
        mainContent = view.findViewById(R.id.wp_mychart_now_fullscreen_main_content);
        closeButton = view.findViewById(R.id.wp_mychart_now_fullscreen_close_button);
        homeDescription = view.findViewById(R.id.wp_now_home_desc);
        appBarLayout = view.findViewById(R.id.wp_mychart_now_fullscreen_appBarLayout);
        toolbarTitle = view.findViewById(R.id.wp_mychart_now_fullscreen_toolbar_title);
        profileImage = view.findViewById(R.id.wp_mychart_now_fullscreen_toolbar_profileImage);
        toolbarContainer = view.findViewById(R.id.wp_mychart_now_fullscreen_toolbar_container);

        // The activity's action bar is hidden because this layout supplies its own toolbar and
        // close menu.
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }

        Toolbar toolbar = view.findViewById(R.id.wp_mychart_now_fullscreen_toolbar);
        toolbar.inflateMenu(R.menu.wp_mychart_now_close_menu);

        if (appBarLayout != null){
            appBarLayout.addOnOffsetChangedListener(this);
            // The delegate sees accessibility events bubbling up from any child of the app bar,
            // not only from the bar itself.
            appBarLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                    // Adjust the app bar and the scroll view when the app bar gains accessibility focus.
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && appBarLayout != null && scrollView != null) {
                        // The bar is expanded without animation and the scroll view is fully
                        // scrolled with fullScroll, so the focused header element is laid out in
                        // view.
                        appBarLayout.setExpanded(true, false);
                        scrollView.fullScroll(33);
                    }
                    return super.onRequestSendAccessibilityEvent(host, child, event);
                }
            });
        }

        if (mainContent != null) {
            mainContent.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                    // Adjust the app bar when the main content gains accessibility focus.
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && appBarLayout != null) {
                        // Collapsing the bar leaves the most room for the focused content below
                        // it.
                        appBarLayout.setExpanded(false, false);
                    }
                    return super.onRequestSendAccessibilityEvent(host, child, event);
                }
            });
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collapseAndClose();
                }
            });
            // The close button stays hidden until displayNowInfo receives an encounter.
            closeButton.setVisibility(View.GONE);
        }
        PatientContext patientContext = getPatientContext();
        // The description stays empty when there is no patient context, and an organization
        // without a name yields an empty name inside the formatted string.
        String description = "";
        if (patientContext != null) {
            IPEOrganization organization = getPatientContext().getOrganization();
            String organizationName = organization != null ?
                organization.getOrganizationName() : "";

            // For a proxy, the patient's nickname is used when present; a missing patient or blank
            // nickname selects the variant without a name.
            if (patientContext.isProxy()) {
                String patientFirstName = patientContext.getPatient() != null ? patientContext.getPatient().getNickname() : "";

                if (StringUtils.isBlank(patientFirstName)) {
                    description = getString(R.string.wp_now_home_desc_proxy_no_name, organizationName);
                } else {
                    description = getString(R.string.wp_now_home_desc_proxy, organizationName, patientFirstName);
                }

            } else {
                description = getString(R.string.wp_now_home_desc, organizationName);
            }
        }

        homeDescription.setText(description);

        // The close menu item's action view is a second close control; it mirrors the button's
        // click handling and hidden start.
        closeMenuItemView = (TextView)toolbar.getMenu().findItem(R.id.wp_mychart_now_close_menu_item).getActionView();
        if (closeMenuItemView != null) {
            closeMenuItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    collapseAndClose();
                }
            });
            closeMenuItemView.setVisibility(View.GONE);
        }

        if (patientContext != null && patientContext.getPatient() != null) {
            // White is the fallback when there is no organization; otherwise the organization
            // theme's background color is used.
            backgroundColor = Color.WHITE;
            if (patientContext.getOrganization() != null) {
                backgroundColor = patientContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR);
            }
            if (profileImage != null) {
                // The toolbar copy of the profile image is given the patient and a size of 80 dp
                // converted to pixels.
                profileImage.setPerson(patientContext.getPatient(), (int) UiUtil.dpToPx(getContext(), 80));
                // Pivot at the top-left corner, so any scaling of the image grows it from that
                // corner.
                profileImage.setPivotX(0);
                profileImage.setPivotY(0);
            }

            // When the patient's Now context id does not match a value, the header keeps its
            // layout colors and default title.
            NowContextID contextId = NowContextID.getValueFromString(patientContext.getPatient().getNowContextId());
            if (contextId != null) {
                int headerBackgroundColor = contextId.getHeaderBackgroundColor(getContext());
                int textColor = contextId.getItemFeedHeaderTextColor(getContext());

                getActivity().getWindow().setStatusBarColor(headerBackgroundColor);

                toolbar.setTitleTextColor(textColor);
                toolbar.setSubtitleTextColor(textColor);
                TextView actionView = (TextView)toolbar.getMenu().findItem(R.id.wp_mychart_now_close_menu_item).getActionView();
                if (actionView != null) {
                    // The close action view's text is colored with backgroundColor rather than
                    // textColor.
                    actionView.setTextColor(backgroundColor);
                }

                if (appBarLayout != null) {
                    appBarLayout.setBackgroundColor(headerBackgroundColor);
                }

                // The toolbar title is only replaced when the short description is not blank.
                String contextName = contextId.getShortDescription(getContext(), patientContext).toString();

                if (toolbarTitle != null && !StringUtils.isBlank(contextName)) {
                    toolbarTitle.setText(contextName);
                    toolbarTitle.setTextColor(textColor);
                }
            }
        }

        if (getActivity() != null && getActivity().getWindow() != null) {
            // Reuse a copy of the enter transition as the return transition and listen to both.
            Window window = getActivity().getWindow();
            // The return transition is a clone of the enter transition, made before either
            // listener is added, so each listener is registered on one transition object.
            window.setSharedElementReturnTransition(window.getSharedElementEnterTransition().clone());
            enterListener = new EnterTransitionListener();
            getActivity().getWindow().getSharedElementEnterTransition().addListener(enterListener);
            returnListener = new ReturnTransitionListener();
            getActivity().getWindow().getSharedElementReturnTransition().addListener(returnListener);
        }

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            int buttonColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR);
            // The theme's neutral button colors are applied to the close button background and
            // text, and to the tinted background and text of the close menu item.
            closeButton.setBackgroundColor(buttonColor);
            Drawable d = closeMenuItemView.getBackground();
            UiUtil.tintDrawable(d, buttonColor);

            int textColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR);
            closeButton.setTextColor(textColor);
            closeMenuItemView.setTextColor(textColor);
        }



        if (getComponentHost() != null) {
            // Navigation in the component host is turned off while this screen is shown.
            getComponentHost().setNavigationEnabled(false);
        }

        // The superclass runs after all fields and views here are set up.
        super.onViewCreated(view, savedInstanceState);
    }

    //region `AppBarLayout.OnOffsetChangedListener` interface members

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        if (this.appBarLayout != null && toolbarTitle != null && profileImage != null && toolbarContainer != null && headerFragmentHolder != null) {
            // The offset i is 0 when fully expanded and falls to minus the total scroll range when
            // collapsed, so proportion goes from 1 down to 0. Example with a range of 200: at i =
            // -50, proportion is 0.75 and backgroundAnimProportion 0.25.
            float proportion = 1 - Math.abs((float)i)/ (float)appBarLayout.getTotalScrollRange();

            float backgroundAnimProportion = 1 - proportion;
            // The background reaches full alpha halfway through collapsing: at
            // backgroundAnimProportion 0.25 alpha is min(0.5, 1) × 255 = 127, and from 0.5 on it
            // is 255.
            this.appBarLayout.getBackground().setAlpha((int)(Math.min(2 * backgroundAnimProportion, 1) * 255));
            // The title fades in only during the second half of the collapse: at
            // backgroundAnimProportion 0.75 its alpha is 2 × 0.75 − 1 = 0.5, and below 0.5 it is
            // 0.
            toolbarTitle.setAlpha((Math.max((2 * backgroundAnimProportion) - 1, 0)));
            // The header fades out during the first half of the collapse: at proportion 0.75 its
            // alpha is 0.5, and it reaches 0 once proportion drops to 0.5.
            headerFragmentHolder.setAlpha(Math.max((2 *proportion) -1, 0));

            View mobileHeaderView = null;
            if (getContext() != null && getHeaderFragment() != null && getHeaderFragment().getProfileImage() != null) {
                mobileHeaderView = getHeaderFragment().getProfileImage();
                // The toolbar image is moved toward the header image's position by the offset
                // scaled by proportion, so it sits on the header image when expanded and at its
                // own place when collapsed. The container's left edge is subtracted because the
                // toolbar image is positioned inside that container.
                float tx = (mobileHeaderView.getLeft() - profileImage.getLeft() - toolbarContainer.getLeft()) * proportion;
                float ty = (mobileHeaderView.getTop() - profileImage.getTop()) * proportion;
                profileImage.setTranslationX(tx);
                profileImage.setTranslationY(ty);

                // The image size is interpolated between the two dimensions. For example, with a
                // header size of 80 px, a toolbar size of 40 px and proportion 0.5, size is 20 and
                // fullSize 60; the title is shifted left by 20 px.
                float size = (getContext().getResources().getDimensionPixelSize(R.dimen.now_header_profile_image_size) - getContext().getResources().getDimensionPixelSize(R.dimen.now_toolbar_profile_image_size)) * proportion;
                int fullSize = (int) (getContext().getResources().getDimensionPixelSize(R.dimen.now_toolbar_profile_image_size) + size);
                ViewGroup.LayoutParams params = profileImage.getLayoutParams();
                params.width = fullSize;
                params.height = fullSize;
                profileImage.setLayoutParams(params);
                toolbarTitle.setTranslationX(-size);
            }

            // Fully expanded shows only the header. Fully collapsed shows only the toolbar title
            // and image. In between, both are visible, but the header's own profile image is
            // hidden so only the moving toolbar copy appears.
            if (i == 0) {
                toolbarTitle.setVisibility(View.INVISIBLE);
                profileImage.setVisibility(View.INVISIBLE);
                headerFragmentHolder.setVisibility(View.VISIBLE);
                if (mobileHeaderView != null) {
                    mobileHeaderView.setVisibility(View.VISIBLE);
                }
            } else if (Math.abs(i) >= appBarLayout.getTotalScrollRange()) {
                toolbarTitle.setVisibility(View.VISIBLE);
                profileImage.setVisibility(View.VISIBLE);
                headerFragmentHolder.setVisibility(View.INVISIBLE);
                if (mobileHeaderView != null) {
                    mobileHeaderView.setVisibility(View.INVISIBLE);
                }
            } else {
                toolbarTitle.setVisibility(View.VISIBLE);
                profileImage.setVisibility(View.VISIBLE);
                headerFragmentHolder.setVisibility(View.VISIBLE);
                if (mobileHeaderView != null) {
                    mobileHeaderView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    //endregion

    @Override
    void displayNowInfo(NowInfo nowInfo) {
        // Without an encounter, the patient's Now context id is cleared, the MyChartRef is reset
        // when its API is available, and the component is finished.
        if (nowInfo.getEncounter() == null) {
            //If there is no encounter found for the patient information, clear the Now context ID of the patient.
            PatientContext patientContext = getPatientContext();
            patientContext.getPatient().setNowContextId(null);

            //Clear the MyChartRef.
            IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (myChartRefAPI != null) {
                myChartRefAPI.resetMyChartRef(getContext());
            }

            if (getComponentHost() != null) {
                getComponentHost().finishComponent(getId());
            }
        } else {
            // With an encounter, the superclass displays the info first; then the close controls
            // and description are shown and any pending secondary deep link is opened.
            super.displayNowInfo(nowInfo);

            if (closeButton != null && homeDescription != null) {
                closeButton.setVisibility(View.VISIBLE);
                homeDescription.setVisibility(View.VISIBLE);
                closeMenuItemView.setVisibility(View.VISIBLE);
            }

            openSecondaryDeepLink();
        }
    }

    /**
     * Runs as the shared element enter transition starts. It fades the main content and close item
     * in from 0 and moves the fragment background from white to backgroundColor, and on end it
     * calls clearPendingTransaction.
     */
    private class EnterTransitionListener implements Transition.TransitionListener {

        @Override
        public void onTransitionStart(Transition transition) {
            if (getView() != null && mainContent != null && closeMenuItemView != null) {
                mainContent.setAlpha(0);
                closeMenuItemView.setAlpha(0);
                mainContent.animate().alpha(1);
                closeMenuItemView.animate().alpha(1);
                getView().setBackgroundColor(Color.WHITE);
                // ArgbEvaluator interpolates each color channel separately. Each update re-checks
                // getView, because the view can be gone before the animation finishes.
                ValueAnimator backgroundAnim = ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, backgroundColor);
                backgroundAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (getView() != null) {
                            getView().setBackgroundColor((int) animation.getAnimatedValue());
                        }
                    }
                });
                backgroundAnim.start();
            }
        }

        @Override
        public void onTransitionEnd(Transition transition) {
            clearPendingTransaction();
        }

        /**
         * Cancel, pause and resume need no handling; any fade and color animations already started
         * keep running.
         */
        @Override
        public void onTransitionCancel(Transition transition) {

        }

        @Override
        public void onTransitionPause(Transition transition) {

        }

        @Override
        public void onTransitionResume(Transition transition) {

        }
    }

    /**
     * Mirrors the enter listener for the return transition, fading the main content and close item
     * out and moving the background from backgroundColor back to white.
     */
    private class ReturnTransitionListener implements Transition.TransitionListener {

        @Override
        public void onTransitionStart(Transition transition) {
            if (getView() != null && mainContent != null && closeMenuItemView != null) {
                mainContent.animate().alpha(0);
                closeMenuItemView.animate().alpha(0);
                getView().setBackgroundColor(backgroundColor);
                // The background is first set to backgroundColor, so the animation starts from the
                // same color the enter animation ended on.
                ValueAnimator backgroundAnim = ValueAnimator.ofObject(new ArgbEvaluator(), backgroundColor, Color.WHITE);
                backgroundAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (getView() != null) {
                            getView().setBackgroundColor((int) animation.getAnimatedValue());
                        }
                    }
                });
                backgroundAnim.start();
            }
        }

        /**
         * Nothing is done when the return transition ends.
         */
        @Override
        public void onTransitionEnd(Transition transition) {

        }

        @Override
        public void onTransitionCancel(Transition transition) {

        }

        @Override
        public void onTransitionPause(Transition transition) {

        }

        @Override
        public void onTransitionResume(Transition transition) {

        }
    }
}
