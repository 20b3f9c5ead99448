package epic.mychart.android.library.location.arrival;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;

/**
 * Abstract base class for displaying information regarding appointment arrival tracking
 *
 */

public abstract class ArrivalInfoFragment extends Fragment
{
    //region Fields

    private View imageContainerView;
    private View circleView;
    private View contentContainerView;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private BottomButton positiveButton;
    private BottomButton negativeButton;
    private TextView neutralButton;
    private ImageView imageView;
    private ImageView overlayImageView;
    /**
     * Set only when the attached context implements IComponentHost; it stays null otherwise.
     */
    IComponentHost host;


        //endregion

    //region Properties

    /**
     * @return A resource ID for the accessibility announcement, or -1 for no announcement
     */
    @StringRes
    public int getAnnouncementResId()
    {
        // -1 means no announcement; loadBackgroundImage compares against it.
        return -1;
    }

    /**
     * Creates the argument bundle holding the user context
     * @param userContext The context for the user
     * @return The argument bundle
     */
    static Bundle createArguments(UserContext userContext) {
        Bundle args = new Bundle();

        // getUserContext reads this same key back.
        args.putParcelable("userContext", userContext);
        return args;
    }

    /**
     *  Theme the fragment
     */
    private void applyTheme(View v)
    {
         // if userContext or session is not instantiated, don't have a theme to apply
        if (getUserContext() == null || getUserContext().getOrganization() == null)
        {
            return;
        }

        IPETheme theme = getUserContext().getOrganization().getTheme();
        if (theme == null)
        {
            return;
        }

        v.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        imageContainerView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR));
        contentContainerView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));

        titleTextView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        neutralButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
    }

    /**
     * Set the logo image in the action bar once it's been retrieved
     */
    private void loadBackgroundImage()
    {
        if (!(getActivity() instanceof AppCompatActivity))
        {
            return;
        }

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        // Both the title and the home affordance are hidden so a custom view can show the
        // organization logo.
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null)
        {
            return;
        }

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        // Load the image
        getUserContext().getOrganization().loadLogo(getContext(), new IImageLoaderListener()
        {
            @Override
            public void onImageLoaded(BitmapDrawable imageDrawable, IImageDataSource userSettingsImageDataSource)
            {
                // The load can finish after the fragment is detached; creating views then would
                // fail without a context.
                if (getContext() == null)
                {
                    return;
                }

                ImageView view = new ImageView(getContext());
                view.setImageDrawable(imageDrawable);

                actionBar.setCustomView(view);
                if (getAnnouncementResId() != -1)
                {
                    // Posting delays focus and the announcement until the logo view is attached
                    // and laid out.
                    view.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            view.announceForAccessibility(getResources().getString(getAnnouncementResId()));
                        }
                    });
                }
            }

            @Override
            public void onLoadFailed(IImageDataSource userSettingsImageDataSource){}
        }, false);
    }

    /**
     * Gets the userContext that was passed into the fragment's arguments
     * @return userContext
     */
    UserContext getUserContext()
    {
        // Returns null when there are no arguments or the key is missing.
        if (getArguments() != null && getArguments().containsKey("userContext"))
        {
            return getArguments().getParcelable("userContext");
        }
        return null;
    }

    /**
     * Set the logo image to use for the content
     *
     * @param imageResourceId A drawable resource ID
     */
    void setPrimaryImage(@DrawableRes int imageResourceId)
    {
        imageView.setImageResource(imageResourceId);
    }

    /**
     * Initialize the overlay image view
     */
    void setOverlayImage(@DrawableRes int overlayImageResourceId)
    {
        overlayImageView.setImageResource(overlayImageResourceId);
    }

    //endregion

    //region Overrides

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof IComponentHost)
        {
            host = (IComponentHost)context;
            // Navigation is disabled on the host while an arrival screen is attached.
            host.setNavigationEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.wp_apt_arrival_info_fragment, container, false);

        imageContainerView = v.findViewById(R.id.wp_image_container_view);
        circleView = v.findViewById(R.id.wp_circle_view);
        contentContainerView = v.findViewById(R.id.wp_content_container_view);
        titleTextView = v.findViewById(R.id.wp_title_text_view);
        descriptionTextView = v.findViewById(R.id.wp_description_text_view);
        positiveButton = v.findViewById(R.id.wp_positive_button);
        negativeButton = v.findViewById(R.id.wp_negative_button);
        neutralButton = v.findViewById(R.id.wp_neutral_button);
        imageView = v.findViewById(R.id.wp_image_view);
        overlayImageView = v.findViewById(R.id.wp_overlay_image);

        // The order matters: views are bound first, populateContent fills them, and applyTheme
        // then colours the views that populateContent set up.
        loadBackgroundImage();

        // A subclass may finish the activity from here; the view is still returned and themed.
        populateContent();

        applyTheme(v);

        // The circle is drawn at 10% opacity as a background accent.
        circleView.setAlpha(0.1f);

        return v;
    }

    //endregion

    //region Presentation Helpers

    /**
     * Animate the overlay image
     *
     * @param startResourceId The starting image resource
     * @param endResourceId   The ending image resource
     */
    void playOverlayAnimation(@DrawableRes int startResourceId, final @DrawableRes int endResourceId)
    {
        overlayImageView.setImageResource(startResourceId);

        // Shrinks to nothing about a pivot at 70% of the width and height, then swaps the image
        // and grows back with a bounce. Each half takes 500 ms, about one second in all.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.f, 1.0f, 0.f, Animation.RELATIVE_TO_SELF,0.7f , Animation.RELATIVE_TO_SELF, 0.7f);

        scaleAnimation.setDuration(500);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());

        scaleAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                overlayImageView.setImageResource(endResourceId);

                ScaleAnimation scaleAnimationEnd = new ScaleAnimation(0.f, 1.f, 0.f, 1.f, Animation.RELATIVE_TO_SELF, 0.7f, Animation.RELATIVE_TO_SELF, 0.7f);
                scaleAnimationEnd.setDuration(500);
                scaleAnimationEnd.setInterpolator(new BounceInterpolator());

                overlayImageView.setAnimation(scaleAnimationEnd);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });

        overlayImageView.setAnimation(scaleAnimation);
    }

    /**
     * Set the content for the view
     *
     * @param title               Title text
     * @param description         Description text
     * @param positiveButtonText  Positive button text, blank to hide
     * @param negativeButtonText  Negative button text, blank to hide
     * @param neutralButtonText   Neutral button text, blank to hide
     */
    void setContent(String title, String description, String positiveButtonText, String negativeButtonText, String neutralButtonText)
    {
        titleTextView.setText(title);
        descriptionTextView.setText(description);

        // A blank or null text hides that button, so callers pass null to drop a button.
        if (StringUtils.isBlank(positiveButtonText))
        {
            positiveButton.setVisibility(View.GONE);
        }
        else
        {
            positiveButton.setStyle(BottomButton.BottomButtonStyle.POSITIVE);
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(positiveButtonText);
        }

        if (StringUtils.isBlank(negativeButtonText))
        {
            negativeButton.setVisibility(View.GONE);
        }
        else
        {
            negativeButton.setStyle(BottomButton.BottomButtonStyle.SECONDARY_NEGATIVE);
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeButtonText);
        }

        if (StringUtils.isBlank(neutralButtonText))
        {
            neutralButton.setVisibility(View.GONE);
        }
        else
        {
            neutralButton.setVisibility(View.VISIBLE);
            neutralButton.setText(neutralButtonText);
        }

        // Focus goes to the title so accessibility services start reading there.
        titleTextView.requestFocus();
    }

    /**
     * Set the listeners for all of the action buttons
     *
     * @param positiveListener Positive click listener
     * @param negativeListener Negative click listener
     * @param neutralListener  Neutral click listener
     */
    void setButtonListeners(View.OnClickListener positiveListener, View.OnClickListener negativeListener, View.OnClickListener neutralListener)
    {
        positiveButton.setOnClickListener(positiveListener);
        negativeButton.setOnClickListener(negativeListener);
        // A null listener clears any click handling for that button.
        neutralButton.setOnClickListener(neutralListener);
    }

    //endregion

    //region Abstract Members for Subclasses

    /**
     * Subclasses use the public methods of this base class
     * to set up the images, text, and button listeners that the
     * fragment displays
     */
    abstract void populateContent();

    //endregion
}
