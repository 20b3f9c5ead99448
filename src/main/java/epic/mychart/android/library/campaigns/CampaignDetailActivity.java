/*
 * Shows the details of one campaign card that arrives in the Intent built by createIntent.
 * onSetupActivity unparcels the card from the same extra key, prepareContent sets the card's title
 * as the screen title, and onStart passes the card to the layout's detail fragment, which starts
 * the detail request. The session, state-saving and restore hooks do nothing, and both session
 * checks return false.
 */
package epic.mychart.android.library.campaigns;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;

public class CampaignDetailActivity extends TitledMyChartActivity
{
    private CampaignCard campaign;

    public static Intent createIntent(Context context, CampaignCard campaign)
    {
        Intent intent = new Intent(context, CampaignDetailActivity.class);
        if (campaign != null)
        {
            // The key must match the one read in onSetupActivity; when the campaign is null, no
            // extra is added.
            intent.putExtra("epic.mychart.android.library.campaigns$campaign", campaign);
        }
        return intent;
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.wp_spr_campaigns_info_activity;
    }

    @Override
    protected void prepareContent()
    {
        setTitle(campaign.getTitle());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        CampaignDetailFragment fragment = (CampaignDetailFragment)getSupportFragmentManager().findFragmentById(R.id.wp_campaign_detail_fragment);
        // This runs on every onStart and setCampaign starts a request each time, so the detail is
        // fetched again whenever the activity becomes visible.
        fragment.setCampaign(campaign);
    }

    @Override
    protected void onSetupActivity(Bundle savedInstanceState)
    {
        super.onSetupActivity(savedInstanceState);
        if (getIntent() != null)
        {
            campaign = getIntent().getParcelableExtra("epic.mychart.android.library.campaigns$campaign");
        }
    }

    @Override
    protected void loadContent() { }

    @Override
    protected void showSignIn() { }

    @Override
    protected boolean hasSession()
    {
        return false;
    }

    @Override
    protected boolean isSessionRequired()
    {
        return false;
    }

    @Override
    protected void saveState(Bundle outState) { }

    @Override
    protected Object getActivityData()
    {
        return null;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) { }

    @Override
    protected boolean handleRestoredData(Object data)
    {
        return false;
    }
}
