/*
 * Displays a campaign's detail HTML in a WebView and shows a loading view until the request
 * finishes. setCampaign stores the card and immediately asks CampaignsService for the detail by
 * campaign ID. The callback then swaps the loading view for the WebView, or hides both views on
 * failure. Both callbacks use the views found in onCreateView.
 */
package epic.mychart.android.library.campaigns;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;

@Keep
public class CampaignDetailFragment extends MyChartFragment
{
    private View _loadingView;
    private WebView _campaignTextView;
    private CampaignCard _campaign;

    public CampaignDetailFragment() { /* Default Constructor required for Fragments */ }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wp_spr_campaigns_info_fragment, container, false);
        _loadingView = view.findViewById(R.id.wp_campaign_info_loading);
        _campaignTextView = view.findViewById(R.id.wp_campaign_info_text);

        return view;
    }

    public void setCampaign(CampaignCard campaign)
    {
        _campaign = campaign;
        loadCampaignDetails();
    }

    private void loadCampaignDetails()
    {
        CampaignsService.getCampaignDetail(_campaign.getCampaignId(), new CampaignsService.CampaignDetailCallback()
        {
            @Override
            public void onCampaignDetailLoaded(String html)
            {
                _loadingView.setVisibility(View.GONE);
                _campaignTextView.setVisibility(View.VISIBLE);
                // Renders the HTML string from the server directly as UTF-8 text/html, with no
                // base URL.
                _campaignTextView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }

            @Override
            public void onCampaignDetailFailed()
            {
                _loadingView.setVisibility(View.GONE);
                // On failure neither view is shown, so the area is left blank.
                _campaignTextView.setVisibility(View.GONE);
            }
        });
    }
}
