package com.brivitra.patientengagement.core.ui.tutorials;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Visually displays and controls tutorial dialogs.
 */
public class PETutorialFragment extends DialogFragment {

    private PETutorialUIModel tutorialModel;
    /**
     * Copy of tutorialModel limited to steps visible when the dialog started; currentIndex indexes
     * into this list.
     */
    private PETutorialUIModel visibleTutorial;
    private ImageView nextButton;
    private TextView moreHelpButton;
    private ImageView backButton;
    private PETutorialProgressBar progressBar;
    private ImageView stepIcon;
    private TextView stepText;
    private Guideline guidelineLeft;
    private Guideline guidelineTop;
    private Guideline guidelineRight;
    private Guideline guidelineBottom;
    private View fullscreenOverlay;
    private Button finishButton;
    private View highlightTarget;
    /**
     * Screen pixels with the top of the visible display frame subtracted; negative values leave
     * the guideline where it was.
     */
    private int highlightLeft, highlightTop, highlightRight, highlightBottom;
    private int currentIndex;
    private PETutorialStepUIModel currentStep;

    private static final String ARG_PREFIX = ".ui.tutorials.PETutorialFragment";
    private static final String ARG_TUTORIAL_MODEL = ARG_PREFIX + "._tutorialModel";
    private static final String ARG_IS_FORCED = ARG_PREFIX + "._isForced";
    private boolean isForced;

    /**
     * Updates the step text and icon to reflect current step
     */
    private void updateStepContent() {
        stepText.setText(getStepText());
        if (hasStepIcon()) {
            stepIcon.setVisibility(View.VISIBLE);
            stepIcon.setImageResource(getStepIconResId());
        } else {
            stepIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Determines the location of the target view on the screen to position the overlay correctly
     */
    private void captureHighlightBounds() {
        if (highlightTarget != null) {
            Rect bounds = computeScreenBounds(highlightTarget);
            highlightLeft = bounds.left;
            highlightRight = bounds.right;
            highlightTop = bounds.top;
            highlightBottom = bounds.bottom;
        }
    }

    /**
     * Clears the target view and removes the overlay
     */
    private void clearHighlightTarget() {
        highlightTarget = null;
        fullscreenOverlay.setVisibility(View.GONE);
    }

    /**
     * Positions the highlight overlay and updates step text
     */
    private void refreshStep() {
        // Clears first so a step without a target falls back to the full-screen overlay in
        // updateGuidelines.
        clearHighlightTarget();
        progressBar.setSelection(currentIndex);
        if (currentIndex == 0) {
            backButton.setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }
        showCurrentStep();
        updateGuidelines();
        // Moves accessibility focus to the new text on every step change.
        stepText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Stops the tutorial and removes it from the user's screen
     */
    private void closeTutorial() {
        // Dismisses the dialog before recording it; the record call passes isForced true, so
        // closing always marks the tutorial shown.
        dismiss();
        PETutorialController.recordTutorialShown(tutorialModel, true);
    }

    /**
     * Gets the icon used for this step
     *
     * @return the icon resource id, 0 if not present.
     */
    private int getStepIconResId() {
        if (currentStep != null) {
            return currentStep.getIconResourceId(getContext());
        }

        return 0;
    }

    /**
     * Gets the description text used for this step
     *
     * @return the description text, null if not present.
     */
    private CharSequence getStepText() {
        if (currentStep != null) {
            return currentStep.getDescription(getContext(), tutorialModel.getPatientContext());
        }

        return null;
    }

    /**
     * Determines the pixel-location of this view on the actual screen
     *
     * @param view the view to find the location of
     * @return a Rect containing the pixel-bounds of the view
     */
    private static Rect computeScreenBounds(View view) {
        int[] screenTopLeft = new int[2];
        view.getLocationOnScreen(screenTopLeft);
        Rect visibleFrame = new Rect();
        view.getWindowVisibleDisplayFrame(visibleFrame);
        // Converts to window coordinates, e.g. a view at screen y 300 under an 80 px status bar
        // gives top 220.
        screenTopLeft[1] -= visibleFrame.top;

        return new Rect(screenTopLeft[0], screenTopLeft[1], screenTopLeft[0] + view.getWidth(), screenTopLeft[1] + view.getHeight());
    }

    /**
     * @return true if this step has an icon
     */
    private boolean hasStepIcon() {
        return currentStep != null
                && this.getStepIconResId() != 0;
    }

    /**
     * Positions the highlight overlay based on the highlighted target's bounds
     */
    private void updateGuidelines() {
        if (highlightTarget == null) {
            fullscreenOverlay.setVisibility(View.VISIBLE);
            guidelineLeft.setGuidelineBegin(0);
            // Right and bottom guidelines are placed at the overlay's full size, so the highlight
            // covers the whole screen.
            guidelineRight.setGuidelineBegin(fullscreenOverlay.getWidth());
            guidelineTop.setGuidelineBegin(0);
            guidelineBottom.setGuidelineBegin(fullscreenOverlay.getHeight());
        } else {
            fullscreenOverlay.setVisibility(View.GONE);
            // Each edge is updated independently, so a partly off-screen target keeps the old
            // value for that edge.
            if (highlightLeft >= 0) {
                guidelineLeft.setGuidelineBegin(highlightLeft);
            }
            if (highlightRight >= 0) {
                guidelineRight.setGuidelineBegin(highlightRight);
            }
            if (highlightTop >= 0) {
                guidelineTop.setGuidelineBegin(highlightTop);
            }
            if (highlightBottom >= 0) {
                guidelineBottom.setGuidelineBegin(highlightBottom);
            }
        }
    }

    /**
     * Prepares current step for display and updates highlight target
     */
    private void showCurrentStep() {
        // Throws if visibleTutorial has no steps; the controller only opens the dialog when a step
        // was visible.
        currentStep = visibleTutorial.getTutorialSteps().get(currentIndex);
        updateStepContent();

        if (hasStepIcon()) {
            Animation appearAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_appear);
            stepIcon.startAnimation(appearAnimation);
        }

        updateHighlightTarget();
    }

    /**
     * Builds list of visible steps based on current configuration
     */
    private void buildVisibleSteps() {
        List<PETutorialStepUIModel> visibleSteps = new ArrayList<>();
        for (int i = 0, stepCount = tutorialModel.getTutorialSteps().size(); i < stepCount; i++) {
            try {
                PETutorialStepUIModel step = tutorialModel.getTutorialSteps().get(i);
                // Visibility is checked again because the layout may have changed between
                // scheduling and onStart.
                if (PETutorialController.isStepVisible(step, (AppCompatActivity) getActivity(), tutorialModel.getPatientContext())) {
                    visibleSteps.add(step);
                }
            } catch (Resources.NotFoundException e) {
                // A bad resource name drops only that step; the rest are kept.
                Log.e("generateTutorialUISteps", "Invalid id provided");
            }
        }

        // Built from the filtered list, so step count, progress dots and indices all use only
        // visible steps.
        visibleTutorial = new PETutorialUIModel(visibleSteps);
    }

    /**
     * Returns a new instance of PETutorialFragment
     *
     * @param tutorialRef tutorialData to create into a fragment
     * @param isForced    Whether this was triggered by user action or system
     * @return Tutorial dialog fragment
     */
    public static PETutorialFragment newInstance(PETutorialUIModel tutorialRef, boolean isForced) {
        PETutorialFragment fragment = new PETutorialFragment();
        Bundle args = new Bundle();
        // The model is passed as a Parcelable so it survives fragment recreation; step variables
        // are not written to the parcel.
        args.putParcelable(ARG_TUTORIAL_MODEL, tutorialRef);
        args.putBoolean(ARG_IS_FORCED, isForced);
        fragment.setArguments(args);
        return fragment;
    }

    private void goToPreviousStep() {
        if (currentIndex == 0) {
            return;
        }

        // Resets the next button if we're leaving the last step
        if (currentIndex == visibleTutorial.getTutorialSteps().size() - 1) {
            nextButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.INVISIBLE);
        }

        currentIndex--;
        refreshStep();
    }

    private void onFinishClicked() {
        closeTutorial();
    }

    /**
     * Goes to the next tutorial step
     */
    private void goToNextStep() {
        // No upper bound check here; the fling handler and button visibility keep it below the
        // last index.
        currentIndex++;
        // More Help leads into the full walk-through, so it is hidden once the user moves forward.
        moreHelpButton.setVisibility(View.GONE);
        if (visibleTutorial.getTutorialSteps().size() > 1) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Hides next button if we're at the last step
        if (currentIndex == visibleTutorial.getTutorialSteps().size() - 1) {
            nextButton.setVisibility(View.INVISIBLE);
            finishButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.INVISIBLE);
        }
        refreshStep();
    }

    /**
     * Runs when the tutorial is started, shows the first step of the tutorial
     */
    private void resetToFirstStep() {
        currentIndex = 0;
        progressBar.setSize(visibleTutorial.getTutorialSteps().size());
        updateStepContent();

        // A tutorial with only one step, or one that was not forced, should not display Next.
        if (currentIndex == visibleTutorial.getTutorialSteps().size() - 1 || !isForced) {
            nextButton.setVisibility(View.INVISIBLE);
            finishButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.INVISIBLE);
        }
        // If the tutorial has more than one step and was not forced, display 'More Help' button / hide progress bar
        if (visibleTutorial.getTutorialSteps().size() > 1 && !isForced) {
            moreHelpButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
        // Hide progress bar if tutorial has only one step
        if (visibleTutorial.getTutorialSteps().size() == 1) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        refreshStep();
    }

    /**
     * Finds the highlight target and updates the overlay location
     */
    private void updateHighlightTarget() {
        int highlightViewId = currentStep.getViewResourceId(getContext());
        if (getActivity() != null) {
            // Looks in the activity, not this dialog, because the target lives in the host screen.
            highlightTarget = getActivity().findViewById(highlightViewId);
        } else {
            highlightTarget = null;
        }
        // Bounds are only captured for a found target; otherwise the previous values remain but
        // are unused.
        captureHighlightBounds();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tutorialModel = getArguments().getParcelable(ARG_TUTORIAL_MODEL);
            isForced = getArguments().getBoolean(ARG_IS_FORCED, false);
        }
    }

    /**
     * @param inflater           the inflater for this fragment
     * @param container          the container for this view
     * @param savedInstanceState the bundle for this fragment
     * @return the generated View for this layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Sets the style of the dialog box to "No Title"
        getDialog().requestWindowFeature(STYLE_NO_TITLE);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.wp_tutorial_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only animate the view if it already exists
        if (getView() != null) {
            // Only animate the view if it exists.
            getView().setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.wp_appear));
        }
        final Dialog dialog = getDialog();

        if (dialog != null && dialog.getWindow() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //Set the gravity to the top
                dialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER);

                // Remove the default background
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));

                // No dimming behind the tutorial dialog
                dialog.getWindow().getAttributes().dimAmount = 0.0f;
            }
            // Full-screen layout so the grayout guidelines match screen coordinates.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        // The dialog stays cancelable.
        setCancelable(true);

        // Marks this id active so the controller will not schedule it again while shown.
        PETutorialController.setActiveTutorialId(tutorialModel.getTutorialId());

        // Must come before resetToFirstStep, which sizes the progress bar from the filtered list.
        buildVisibleSteps();

        resetToFirstStep();
    }



    @Override
    public void onStop() {
        // Runs on every stop, including when going to the background; a restart sets it again in
        // onStart.
        PETutorialController.clearActiveTutorialId(tutorialModel.getTutorialId());
        super.onStop();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        progressBar = v.findViewById(R.id.tutorial_progress);
        nextButton = v.findViewById(R.id.tutorialNextButton);
        backButton = v.findViewById(R.id.tutorialBackButton);
        finishButton = v.findViewById(R.id.tutorialFinishButton);
        stepIcon = v.findViewById(R.id.tutorialDisplayIcon);
        stepText = v.findViewById(R.id.tutorialText);
        guidelineLeft = v.findViewById(R.id.tutorial_grayout_rectangle_left_guideline);
        guidelineTop = v.findViewById(R.id.tutorial_grayout_rectangle_top_guideline);
        guidelineRight = v.findViewById(R.id.tutorial_grayout_rectangle_right_guideline);
        guidelineBottom = v.findViewById(R.id.tutorial_grayout_rectangle_bottom_guideline);
        fullscreenOverlay = v.findViewById(R.id.tutorial_grayout_fullscreen);
        moreHelpButton = v.findViewById(R.id.tutorialMoreHelpButton);
        ImageView closeButton = v.findViewById(R.id.tutorialCloseButton);

        // Assigns buttons their respective onClick event
        View.OnClickListener nextOrMoreHelpListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextStep();
            }
        };
        // Next and More Help share a listener, so both advance one step.
        nextButton.setOnClickListener(nextOrMoreHelpListener);
        moreHelpButton.setOnClickListener(nextOrMoreHelpListener);

        View.OnClickListener backButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPreviousStep();
            }
        };
        backButton.setOnClickListener(backButtonListener);

        View.OnClickListener closeButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinishClicked();
            }
        };
        closeButton.setOnClickListener(closeButtonListener);
        finishButton.setOnClickListener(closeButtonListener);

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            stepText.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));

            int tintColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
            backButton.setColorFilter(tintColor);
            nextButton.setColorFilter(tintColor);
            finishButton.setBackgroundColor(tintColor);
        }

        // Swipes over the whole dialog move between steps.
        final GestureDetector detector = new GestureDetector(getContext(), new TutorialFragmentGestureListener());

        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    private class TutorialFragmentGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Consuming the down event is required for the detector to receive the later fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only mostly horizontal flings of at least 750 dp per second count; slower or
            // vertical ones pass through.
            if (Math.abs(velocityX) < Math.abs(velocityY) || Math.abs(velocityX) < UiUtil.dpToPx(getContext(), 750)) {
                return false;
            }
            // swipe left
            if (velocityX < 0) {
                if (currentIndex < visibleTutorial.getTutorialSteps().size() - 1) {
                    // On an unforced tutorial Next is hidden, so swiping left does not get past
                    // the first step.
                    if (nextButton.getVisibility() == View.VISIBLE) {
                        goToNextStep();
                    }
                    return true;
                }
            } else if (velocityX > 0) { // swipe right
                goToPreviousStep();
                return true;
            }
            return false;
        }
    }
}
