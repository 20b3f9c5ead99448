/*
 * Shows a single campaign card with its title, optional image and body, an optional info link, a
 * scheduled/requested status, an optional action link, a last-visited note and a dismiss button.
 * The card data is read from the fragment arguments in onCreate, so instances must come from
 * newInstance, and onCreateView then fills each view through the bind helpers. Clicks go through
 * confirmRemoval, handleActionLink and handleInfoLink, which report audits or the dismissal to
 * CampaignsService and call back the hosting CampaignCardListener. Whether the removal
 * confirmation dialog is open is saved with the instance state and the dialog is shown again after
 * recreation.
 */
package epic.mychart.android.library.campaigns;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.images.ImageCallback;
import epic.mychart.android.library.images.ImageLoader2;
import epic.mychart.android.library.images.ImageRequest;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

/**
 * Hosted by an activity or parent fragment that implements CampaignCardListener; onAttach enforces
 * this.
 */
public class CampaignCardFragment extends MyChartFragment {
    private CampaignCard campaignCard;
    private CampaignCardListener listener;
    private ImageView imageView;
    private TextView bodyText, infoLinkText;
    private ImageView dismissButton;
    private RelativeLayout actionStatusLayout;
    private ImageView actionStatusIcon;
    private TextView actionStatusText;
    private View actionSeparator;
    private RelativeLayout actionLinkLayout;
    private ImageView actionLinkIcon;
    private TextView actionLinkText;
    private TextView lastVisitedText;
    /**
     * True from the moment the removal confirmation dialog is created until any of its callbacks
     * runs; saved in onSaveInstanceState and read back in onActivityCreated to reopen the dialog.
     */
    private boolean isDismissDialogShowing;

    /**
     * onCampaignDismissed asks the host to take this card away before the dismissal is sent, and
     * onCampaignsClosed is called once an action link has been launched.
     */
    public interface CampaignCardListener{
        void onCampaignDismissed(CampaignCardFragment campaignCardFragment);
        void onCampaignsClosed();
    }

    public static CampaignCardFragment newInstance(CampaignCard campaignCard){
        CampaignCardFragment campaignCardFragment = new CampaignCardFragment();
        Bundle args = new Bundle();
        // The same key is read back in onCreate, so the two must stay identical.
        args.putParcelable(".springboard.WPPatientCampaignFragment#ARG_CAMPAIGN", campaignCard);
        campaignCardFragment.setArguments(args);

        return campaignCardFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreate, so campaignCard is already loaded when the dialog is rebuilt;
        // the flag is only ever true if the dialog path of confirmRemoval was taken.
        if(savedInstanceState != null) {
            isDismissDialogShowing = savedInstanceState.getBoolean(".springboard.WPPatientCampaignFragment#DISMISS_DIALOG_VISIBLE");
            if(isDismissDialogShowing) {
                confirmRemoval(campaignCard);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The activity is checked before the parent fragment; if neither implements the interface,
        // attaching fails, so listener is non-null while the fragment is attached.
        if(context instanceof CampaignCardListener){
            listener = (CampaignCardListener)context;
        } else if(getParentFragment() instanceof CampaignCardListener) {
            listener = (CampaignCardListener) getParentFragment();
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // campaignCard is only set here, and onCreateView and the bind helpers dereference it
        // without checks.
        if(args != null){
            campaignCard = args.getParcelable(".springboard.WPPatientCampaignFragment#ARG_CAMPAIGN");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View campaignCardItem = inflater.inflate(R.layout.wp_spr_patient_campaigns_item_fragment, container, false);

        TextView titleText = campaignCardItem.findViewById(R.id.wp_campaigncardlistitem_title);
        titleText.setText(campaignCard.getTitle());

        // imageView must be assigned before loadImage, since the image callbacks may run later and
        // use the field.
        imageView = campaignCardItem.findViewById(R.id.wp_campaigncardlistitem_image);
        loadImage();
        dismissButton = campaignCardItem.findViewById(R.id.wp_campaigncardlistitem_dismiss);
        bindDismissButton();
        bodyText = campaignCardItem.findViewById(R.id.wp_campaigncardlistitem_text);
        bindBodyText();
        infoLinkText = campaignCardItem.findViewById(R.id.wp_campaigncardlistitem_infoLink);
        bindInfoLink();
        actionStatusLayout = campaignCardItem.findViewById(R.id.wp_campaigncardlistitem_actionStatus);
        actionStatusIcon = campaignCardItem.findViewById(R.id.wp_campaigncardlistitem_actionStatusIcon);
        actionStatusText = campaignCardItem.findViewById(R.id.wp_campaigncardlistitem_actionStatusText);
        bindActionStatus();
        // The separator and link layout must be found before bindActionLink, because
        // hideActionLink changes both.
        actionSeparator = campaignCardItem.findViewById(R.id.wp_campaigncardlistitem_action_separator);
        actionLinkLayout = campaignCardItem.findViewById(R.id.wp_campaigncardlistitem_action_link);
        actionLinkIcon = campaignCardItem.findViewById(R.id.wp_campaigncardlistitem_action_link_icon);
        actionLinkText = campaignCardItem.findViewById(R.id.wp_campaigncardlistitem_action_link_text);
        bindActionLink();
        lastVisitedText = campaignCardItem.findViewById(R.id.wp_campaigncardlistitem_action_link_last_visited_text);
        bindLastVisited();

        return campaignCardItem;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callback reaches a host this fragment is no longer attached to.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            outState.putBoolean(".springboard.WPPatientCampaignFragment#DISMISS_DIALOG_VISIBLE", isDismissDialogShowing);
        }
    }

    /**
     * Gets the campaign information assigned to this card.
     */
    public CampaignCard getCampaignCard() {
        return campaignCard;
    }

    /**
     * Determines whether this campaign is on-screen, i.e. viewed by the user.
     *
     * @return True if this campaign is on-screen.
     */
    public boolean isVisibleOnScreen() {
        // getGlobalVisibleRect returns false when no part of the view is visible on screen, so a
        // partly visible card counts as on-screen; the filled rectangle itself is not used.
        Rect scrollBounds = new Rect();
        View v = getView();
        return (v != null && v.getGlobalVisibleRect(scrollBounds));
    }

    private void bindDismissButton(){
        UiUtil.tintDrawable(dismissButton.getDrawable(), Color.GRAY);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRemoval(campaignCard);
            }
        });
    }

    private void bindBodyText(){
        String body = campaignCard.getBodyText();
        // An empty body hides the text view entirely rather than leaving a blank line; the body is
        // expected to be non-null.
        if(!body.isEmpty()){
            bodyText.setText(body);
        } else{
            bodyText.setVisibility(View.GONE);
        }
    }

    private void bindInfoLink(){
        CampaignButton infoButton = campaignCard.getInfoButton();
        // Without an info button the link is hidden; with one, its text colour follows the theme
        // tint when a theme exists and otherwise keeps the layout colour.
        if(infoButton != null){
            infoLinkText.setVisibility(View.VISIBLE);
            infoLinkText.setText(infoButton.getLabel());
            IPETheme theme = ContextProvider.getTheme();
            if (theme != null) {
                infoLinkText.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            }
            infoLinkText.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    handleInfoLink(campaignCard);
                }
            });
        } else{
            infoLinkText.setVisibility(View.GONE);
        }
    }

    /**
     * The icon is the same for both states; scheduled wins over requested, and if neither is set
     * the whole status row is hidden.
     */
    private void bindActionStatus(){
        String status = "";
        boolean showStatus = false;
        int statusIcon = R.drawable.wp_icon_prep_step_complete;

        if(campaignCard.isScheduled()){
            status = getContext().getString(R.string.wp_campaign_action_status_scheduled);
            showStatus = true;
        } else if(campaignCard.isRequested()){
            status = getContext().getString(R.string.wp_campaign_action_status_requested);
            showStatus = true;
        }

        if(showStatus){
            actionStatusLayout.setVisibility(View.VISIBLE);
            actionStatusIcon.setImageResource(statusIcon);
            actionStatusText.setText(status);
        } else{
            actionStatusLayout.setVisibility(View.GONE);
        }
    }

    private void bindActionLink(){
        // A hidden action, a missing button or a button with no action type all hide the link and
        // its separator.
        if(campaignCard.isActionHidden()){
            hideActionLink();
            return;
        }

        CampaignButton actionLink = campaignCard.getActionButton();
        if(actionLink != null && actionLink.getActionType() != null){
            actionSeparator.setVisibility(View.VISIBLE);
            actionLinkLayout.setVisibility(View.VISIBLE);
            IPETheme theme = ContextProvider.getTheme();
            if (theme != null) {
                actionLinkText.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            }
            actionLinkText.setText(actionLink.getLabel());

            // SCHEDULING falls through to default when scheduling is disabled, so the link is
            // hidden; HYPERLINK always gets the open-URL icon, and any other type is hidden.
            switch(actionLink.getActionType()){
                case SCHEDULING:
                    if(AppointmentService.isSchedulingEnabled()) {
                        actionLinkIcon.setImageResource(R.drawable.wp_icon_action_schedule);
                        break;
                    }
                default:
                    hideActionLink();
                    break;
                case HYPERLINK:
                    actionLinkIcon.setImageResource(R.drawable.wp_icon_openurl);
                    break;
            }

            // The default branch may have hidden the layout, so the icon is only tinted when the
            // link is still shown; the click listener is attached either way but a GONE layout
            // cannot be clicked.
            if(actionLinkLayout.getVisibility() == View.VISIBLE) {
                UiUtil.tintDrawableWithTheme(getContext(), actionLinkIcon.getDrawable());
            }

            actionLinkLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    handleActionLink(campaignCard);
                }
            });
        } else{
            hideActionLink();
        }
    }

    private void bindLastVisited(){
        if(campaignCard.hasBeenVisited()) {
            lastVisitedText.setVisibility(View.VISIBLE);
            // The last-visited date is formatted for the current locale and substituted into the
            // localized "last visited" template with String.format.
            String lastVisitedDateStr = DateUtil.formatDate(getContext(), campaignCard.getLastVisitedDate());
            lastVisitedText.setText(String.format(getContext().getString(R.string.wp_campaign_action_last_visited), lastVisitedDateStr));
        } else {
            lastVisitedText.setVisibility(View.GONE);
        }
    }

    private void removeCampaign() {
        // Let the listener remove this card, then dismiss the campaign
        listener.onCampaignDismissed(this);
        // The dismissal is reported by campaign id after the host has started removing the card.
        CampaignsService.dismissCampaign(campaignCard.getId());
    }

    private void confirmRemoval(final CampaignCard campaign){
        CampaignButton actionButton = campaign.getActionButton();
        // No confirmation is asked when the action is hidden, the campaign was already visited, or
        // there is no action button; the card is removed at once.
        if(campaign.isActionHidden() || campaign.hasBeenVisited() || actionButton == null) {
            removeCampaign();
            return;
        }

        // The user has to confirm before a campaign with a pending action is removed
        String title = campaign.getTitle();
        String message;
        // The message depends on the action type: scheduling and hyperlink each have their own
        // text, and any other type gets an empty message.
        if(actionButton.getActionType() == CampaignButton.ActionButtonType.SCHEDULING){
            message = getString(R.string.wp_schedcampaign_removal_confirm_msg);
        } else if(actionButton.getActionType() == CampaignButton.ActionButtonType.HYPERLINK){
            message = getString(R.string.wp_hyperlinkcampaign_removal_confirm_msg);
        } else {
            message = "";
        }
        String removeAction = getString(R.string.wp_campaign_removal_confirm_action);
        String cancelAction = getString(R.string.wp_campaign_removal_cancel_action);

        DialogHelper.createConfirmDialogText(this.getContext(), title, message, removeAction, cancelAction,
                new DialogHelper.YesNoListener(){
                    @Override
                    public void onDismiss(@NonNull DialogInterface dialog){
                        // onDismiss also clears the flag, so closing the dialog without pressing
                        // either button does not make it reappear after recreation.
                        isDismissDialogShowing = false;
                    }

                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which){
                        removeCampaign();
                        isDismissDialogShowing = false;
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which){
                        isDismissDialogShowing = false;
                    }
                });

        // Set after the dialog is created; every dialog callback sets it back to false.
        isDismissDialogShowing = true;
    }

    private void handleActionLink(CampaignCard campaignCard){
        // Each branch of the switch returns early when nothing was launched, so the audit, close
        // and refresh below only happen after a successful launch; any exception, including one
        // from a missing action button, ends in the generic error snackbar instead.
        if(campaignCard != null) {
            try {
                CampaignButton actionLink = campaignCard.getActionButton();
                Intent intent = null;
                switch(actionLink.getActionType()){
                    case SCHEDULING:
                        intent = WebSchedulingActivity.createCampaignIntent(getContext(), campaignCard);
                        // If no scheduling intent can be built, the method returns before auditing
                        // or closing the campaigns.
                        if(intent == null){
                            return;
                        }
                        break;
                    case HYPERLINK:
                        if (!openLink(StringUtilities.normalize(actionLink.getDestinationUrl()))) {
                            return;
                        }
                        break;
                    default:
                        return; // Nothing to do
                }

                // Only the scheduling path sets intent; the hyperlink path already launched the
                // URL inside openLink.
                if(intent != null){
                    startActivityForResult(intent, 0);
                }

                // After the click is audited, the host removes the campaign list before the
                // refresh broadcast goes out.
                CampaignsService.auditCampaign(campaignCard.getId(), CampaignsService.CampaignAuditAction.ACTIONLINKCLICK);
                listener.onCampaignsClosed();

                // Signal all the cards to refresh
                Intent mediaBroadcast = new Intent("WPCampaigns.PatientCampaignsRefresh");
                // The broadcast carries the current patient's index so receivers can tell whose
                // campaigns to refresh.
                mediaBroadcast.putExtra("patient_intent_index_key", Session.getCurrentPatientAccess().getPatientIndex());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(mediaBroadcast);
            } catch (Exception e) {
                // In case of an exception, show android generic Snackbar
                View v = getView();
                if (v != null) {
                    Snackbar.make(v, getString(R.string.wp_generic_servererror), Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Returns false only when the user was shown an error: a URL with no scheme, or a failed deep
     * link whose result has an error message; every other case, including a view intent that could
     * not be created, returns true.
     */
    private boolean openLink(String url) {
        // First check if URL is relative
        if (StringUtilities.isEmpty(Uri.parse(url).getScheme())) {
            Toast.makeText(getContext(), getString(R.string.wp_campaign_relative_url_error), Toast.LENGTH_SHORT).show();
            return false;
        }
        // If it is a deep link use DeepLinkManager
        else if (DeepLinkManager.isDeepLink(url)) {
            DeepLinkManager.DeepLinkLaunchResult deepLinkLaunchResult = DeepLinkManager.launchDeepLink(getContext(), url, null);
            // A failed deep link with no error message still returns true, so the caller audits it
            // as a click.
            if (deepLinkLaunchResult != DeepLinkManager.DeepLinkLaunchResult.LaunchSuccess) {
                String deepLinkErrorMsg = DeepLinkManager.getLaunchErrorMessage(getContext(), deepLinkLaunchResult);
                if (!StringUtilities.isEmpty(deepLinkErrorMsg)) {
                    // Only display the error message if the launch result has one
                    Toast.makeText(getContext(), deepLinkErrorMsg, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }
        // Otherwise open the URL through a normal intent
        else {
            // Any other URL with a scheme is opened through a generic view intent; if no intent
            // can be created nothing starts.
            Intent urlIntent = IntentUtil.createViewIntent(url);
            if (urlIntent != null) {
                startActivityForResult(urlIntent, 0);
            }
        }

        return true;
    }

    private void handleInfoLink(CampaignCard campaignCard){
        // POPUP opens the detail screen, HYPERLINK goes through openLink, and any other type
        // returns without auditing; unlike the action link, the info link does not close the
        // campaigns or broadcast a refresh.
        if(campaignCard != null) {
            try {
                CampaignButton infoLink = campaignCard.getInfoButton();
                Intent intent;
                switch(infoLink.getInfoType()){
                    case POPUP:
                        intent = CampaignDetailActivity.createIntent(getContext(), campaignCard);
                        // The audit below still runs even if no detail intent was created.
                        if(intent != null){
                            startActivityForResult(intent, 0);
                        }
                        break;
                    case HYPERLINK:
                        if (!openLink(StringUtilities.normalize(infoLink.getDestinationUrl()))) {
                            return;
                        }
                        break;
                    default:
                        return; // Nothing to do
                }

                CampaignsService.auditCampaign(campaignCard.getId(), CampaignsService.CampaignAuditAction.INFOLINKCLICK);
            } catch (Exception e) {
                // In case of an exception, show android generic Snackbar
                View v = getView();
                if(v != null) {
                    Snackbar.make(v, getString(R.string.wp_generic_servererror), Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void loadImage() {
        // If the card has no loadable image, or loading fails later, the image view is hidden so
        // it takes no space; on success the loaded drawable is shown.
        if(ImageLoader2.canLoad(campaignCard)) {
            ImageLoader2.loadImage(getActivity(), campaignCard, new ImageCallback() {
                @Override
                public void onFailure(ImageRequest request) {
                    imageView.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(BitmapDrawable loadedImage, ImageRequest request) {
                    imageView.setImageDrawable(loadedImage);
                }
            });
        } else{
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * The separator and link layout are always hidden together so no separator is left without a
     * link below it.
     */
    private void hideActionLink(){
        actionSeparator.setVisibility(View.GONE);
        actionLinkLayout.setVisibility(View.GONE);
    }
}
