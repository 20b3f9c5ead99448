package epic.mychart.android.library.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.SmartGridLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ThisDeviceUtil;

/**
 * Onboarding screen that introduces community features: a configurable title and optional
 * subtitle, a half-size intro image and a grid of feature tiles.
 */
public class CommunityOnboardingActivity extends TitledMyChartActivity {
    private SmartGridLayout featureGrid = null;
    /**
     * Tile order in the grid follows this array order; add or remove a feature here to change the
     * grid.
     */
    private final BaseFeatureType[] features = new BaseFeatureType[]{
            BaseFeatureType.TEST_RESULTS_LIST,
            BaseFeatureType.MESSAGES_LIST,
            BaseFeatureType.APPOINTMENTS_LIST,
            BaseFeatureType.MEDICATIONS_LIST,
            BaseFeatureType.HEALTH_SUMMARY,
            BaseFeatureType.CARE_TEAM};

    private View createFeatureItemView(int layoutResourceId, BaseFeatureType featureType) {
        // Inflated with featureGrid as parent but not attached, so the grid's layout params apply
        // while setupActivitiesGrid decides when to add it; featureGrid must be set before this is
        // called.
        View item = LayoutInflater.from(this).inflate(layoutResourceId, featureGrid, false);

        Drawable icon = featureType.getIcon(this);
        ImageView image = item.findViewById(R.id.wp_community_onboarding_activities_item_image);
        image.setImageDrawable(icon);

        String name = featureType.getName(this);
        TextView label = item.findViewById(R.id.wp_community_onboarding_activities_item_label);
        label.setText(name);

        return item;
    }
    /**
     * Pass 0 as configSubtitleId to keep the subtitle hidden; the title id is always put, so the
     * generic-title fallback in prepareContent only applies to intents built elsewhere.
     */
    public static Intent newIntent(Context context, int configTitleId, int configSubtitleId){
        Intent intent = new Intent(context, CommunityOnboardingActivity.class);
        intent.putExtra("epic.mychart.android.library.utilities.COMMUNITY_ONBOARDING_SUBTITLE", configSubtitleId);
        intent.putExtra("epic.mychart.android.library.utilities.COMMUNITY_ONBOARDING_TITLE",configTitleId);
        return intent;
    }

    /**
     * @return a copy of the given bitmap drawable scaled to half its size
     */
    private Drawable scaleDrawable(Drawable drawable) {
        // Only works for bitmap-backed drawables; a vector or other drawable type throws
        // ClassCastException here.
        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
        double factor = 0.5;
        // Integer truncation after halving, so a 301 x 201 bitmap becomes 150 x 100; filtering is
        // off.
        Bitmap newbitmap = Bitmap.createScaledBitmap(b, (int)(b.getWidth() * factor),
                (int)(b.getHeight() * factor), false);
        Drawable result = new BitmapDrawable(getResources(), newbitmap);
        return result;
    }

    private void setupActivitiesGrid() {
        featureGrid = findViewById(R.id.wp_community_onboarding_activities_item_grid);
        // The dimension is a float in pixels and is rounded to the nearest whole pixel for the
        // grid item width.
        featureGrid.setItemWidth(Math.round(getResources().getDimension(R.dimen.wp_community_onboarding_feature_list_item_width)));

        for (BaseFeatureType feature : features) {
            View view = createFeatureItemView(R.layout.wp_community_onboarding_feature_list_item, feature);
            featureGrid.addView(view);
        }

        // The grid is shown only after all tiles are added.
        featureGrid.setVisibility(View.VISIBLE);
    }

    private void setupIntroImage(){
        ImageView image = findViewById(R.id.wp_community_onboarding_introduction_image);
        Drawable oldDrawable = ContextCompat.getDrawable(this, R.drawable.wp_happy_together_intro);
        Drawable newDrawable = scaleDrawable(oldDrawable);
        image.setImageDrawable(newDrawable);
    }

    /**
     * Prepares the titles, theme colors, intro image and feature grid of this activity.
     */
    @Override
    protected void prepareContent() {
        Bundle extras = getIntent().getExtras();
        // 0 means no subtitle, matching the check below; extras is assumed non-null, so launching
        // without newIntent throws here.
        int onboardingSubtitleId = extras.getInt("epic.mychart.android.library.utilities.COMMUNITY_ONBOARDING_SUBTITLE",0);
        int onboardingTitleId = extras.getInt("epic.mychart.android.library.utilities.COMMUNITY_ONBOARDING_TITLE", R.string.wp_community_onboarding_title_generic );
        if(onboardingSubtitleId!=0) {
            TextView subtitle = findViewById(R.id.wp_community_onboarding_subtitle);
            subtitle.setText(onboardingSubtitleId);
            subtitle.setVisibility(View.VISIBLE);
        }
        TextView title = findViewById(R.id.wp_community_onboarding_title);
        title.setText(onboardingTitleId);
        // This title is overwritten with an empty string further down, so the visible toolbar
        // title ends up empty.
        setTitle(getString(R.string.wp_community_link_my_accounts_title));

        IPETheme theme = ContextProvider.getTheme();
        // Without a theme the layout's default colors are kept.
        if (theme != null) {
            ScrollView container = findViewById(R.id.wp_community_onboarding_container);
            container.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
            title.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
        }

        setTitle("");
        setupIntroImage();
        setupActivitiesGrid();
    }


    /**
     * Whether or not the given activity will demand that the current session have a single org (as
     * opposed to having all orgs).
     *
     * @return True if the activity will require a single org, false if it will not.
     */
    @Override
    protected boolean usesSingleAccount() {
        return true;
    }


    /**
     * Sign in to MyChart.
     */
    @Override
    protected void showSignIn() {
        // no action
    }


    /**
     * Whether or not the activity has its data, so that it can handle the session ending.
     *
     * @return Whether or not we have the data to show the contents
     */
    @Override
    protected boolean hasSession() {
        return false;
    }


    /**
     * Used to save the activity data when it is requested.
     *
     * @param outState The Bundle to save the data to
     */
    @Override
    protected void saveState(Bundle outState) {

    }


    /**
     * Called to retrieve activity data to be saved to a Bundle by {@link #saveState(Bundle)}.
     *
     * @return The important activity data to be saved.
     */
    @Override
    protected Object getActivityData() {
        return null;
    }


    /**
     * Called to retrieve restore activity data that was saved to a Bundle to be handled by {@link #handleRestoredData(Object)}.
     *
     * @param inState The Bundle holding the data that was previously saved
     */
    @Override
    protected void onRestoreState(Bundle inState) {

    }


    /**
     * Called to handle restored activity data from the Bundle that was retrieved by {@link #onRestoreState(Bundle)}.
     *
     * @param data The data from the Bundle
     *
     * @return Whether or not data was successfully handled
     */
    @Override
    protected boolean handleRestoredData(Object data) {
        return false;
    }


    /**
     * Get the layout resource ID of this activity's content layout.
     *
     * @return The ID of this activity's content layout.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.wp_community_onboarding;
    }


    /**
     * Whether or not the given activity requires an active MyChart session in order to start.
     *
     * @return True if the activity only applies to users that are logged into MyChart, false otherwise.
     */
    @Override
    protected boolean isSessionRequired() {
        return true;
    }


    /**
     * Turns on community and marks the feature alert as shown if the external accounts feature is not available.
     */
    @Override
    protected void loadContent() {
        // Community is activated here only when external account management is not available;
        // otherwise that step happens when the manage-accounts workflow completes.
        if (!Session.hasFeature2018(AuthenticateResponse.Available2018Features.COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS)) {
            CommunityUtil.activateCommunity(this);
            // The H2G feature alert is recorded as shown so it is not offered again on this
            // device.
            ThisDeviceUtil.markNewFeatureAlertShown(String.valueOf(AuthenticateResponse.Available2017Features.H2G_ENABLED));
        }
    }
}
