/*
 * Lists a patient's campaigns by adding one CampaignCardFragment per campaign as a child fragment,
 * each tagged with the patient index plus the campaign id so it can be found again after
 * recreation. Campaigns and patient come from the arguments in onCreate, and onViewCreated adds
 * any missing cards in one transaction. It records which campaign ids have been audited as seen,
 * checking visibility after layout on each resume and shortly after each dismissal; that record
 * survives a configuration change but is reset on any other resume. As the cards' listener it
 * animates a dismissed card out, drops it from the child fragments, the campaigns field and the
 * arguments, and notifies AllDismissedListener when the last one goes.
 */
package epic.mychart.android.library.campaigns;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.PatientAccess;

import java.util.ArrayList;
import java.util.Collection;

public class CampaignsListFragment extends MyChartFragment implements CampaignCardFragment.CampaignCardListener{
    private ArrayList<CampaignCard> campaigns = new ArrayList<>();
    private PatientAccess patientAccess;
    /**
     * Ids already audited as seen, so each campaign is audited at most once until the list is
     * reset in onResume.
     */
    private ArrayList<String> viewedCampaignIds = new ArrayList<>();
    /**
     * True only when the last pause was caused by a configuration change such as a rotation.
     */
    private boolean preserveViewed = false;
    private View rootView;
    private AllDismissedListener dismissListener;

    public interface AllDismissedListener {
        /**
         * Triggered when all of the cards of a user's visible campaigns have been dismissed.
         */
        void onAllCampaignsDismissed();
    }

    public static CampaignsListFragment newInstance(PatientAccess patient, Collection<CampaignCard> campaigns){
        CampaignsListFragment fragment = new CampaignsListFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(".springboard.WPPatientCampaignsFragment#campaigns", new ArrayList<>(campaigns));
        args.putParcelable(".springboard.WPPatientFragment#_patient", patient);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCampaignsClosed(){
        // Removes this whole list fragment from the manager that holds it.
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    /**
     * Marks all campaigns presently visible on-screen as "viewed."
     */
    public void markCampaignsViewed(){
        // Are there any new campaigns?
        if(viewedCampaignIds.size() == campaigns.size()){
            return;
        }

        FragmentManager childFragmentManager = getChildFragmentManager();
        for(CampaignCard c : campaigns){
            // Has this campaign been seen already?
            if(viewedCampaignIds.contains(c.getId())){
               continue;
            }
            // Is this campaign on the screen?
            String tag = ".springboard.WPPatientFragment#_campaignFragment" + patientAccess.getPatientIndex() + c.getId();
            CampaignCardFragment fragment = (CampaignCardFragment)childFragmentManager.findFragmentByTag(tag);
            // Only a card whose view is at least partly on screen is audited and recorded; cards
            // scrolled out of view stay unrecorded and are checked again on the next call.
            if(fragment != null && fragment.isVisibleOnScreen()){
                Log.i("MyChart", "Auditing Campaign " + c.getTitle() + " [" + c.getId() + "] as viewed.");
                CampaignsService.auditCampaign(c.getId(), CampaignsService.CampaignAuditAction.CARDSEEN);
                viewedCampaignIds.add(c.getId());
            }
        }
    }

    public void setDismissListener(AllDismissedListener listener){
        this.dismissListener = listener;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restore which campaigns were already viewed
        if(savedInstanceState != null){
            // These values are restored before onResume runs, which then keeps or discards the
            // restored ids according to preserveViewed.
            preserveViewed = savedInstanceState.getBoolean(".springboard.WPPatientFragment#PRESERVE_CAMPAIGNS_ALREADY_VIEWED");
            viewedCampaignIds = savedInstanceState.getStringArrayList(".springboard.WPPatientFragment#CAMPAIGNS_ALREADY_VIEWED");
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The campaigns field is filled from the arguments only while it is still empty, so a list
        // already held by this instance is not duplicated.
        if(campaigns.isEmpty() && args != null){
            ArrayList<CampaignCard> campaigns = args.getParcelableArrayList(".springboard.WPPatientCampaignsFragment#campaigns");
            this.campaigns.addAll(campaigns);
        }
        patientAccess = args.getParcelable(".springboard.WPPatientFragment#_patient");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wp_spr_patient_campaigns_fragment, container, false);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dismissListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets onResume tell a configuration change, which keeps the seen record, from any other
        // pause, which starts it over.
        if(getActivity().isChangingConfigurations()){
            preserveViewed = true;
        } else{
            preserveViewed = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!preserveViewed){
            // After an ordinary pause and resume, every visible card is audited as seen again.
            viewedCampaignIds = new ArrayList<>();
        }
        // Visibility can only be measured once the views are laid out, so the check waits for the
        // next global layout and then removes its listener so it runs once per resume.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout(){
                markCampaignsViewed();
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            outState.putBoolean(".springboard.WPPatientFragment#PRESERVE_CAMPAIGNS_ALREADY_VIEWED", preserveViewed);
            outState.putStringArrayList(".springboard.WPPatientFragment#CAMPAIGNS_ALREADY_VIEWED", viewedCampaignIds);
        }
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        TextView titleView = v.findViewById(R.id.wp_fragment_patient_campaigns_title);

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            titleView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            titleView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction ft = childFragmentManager.beginTransaction();

        for(CampaignCard c : campaigns){
            String tag = ".springboard.WPPatientFragment#_campaignFragment" + patientAccess.getPatientIndex() + c.getId();
            // After recreation the child fragment manager may already hold the card under its tag,
            // so it is reused instead of adding a duplicate.
            CampaignCardFragment fragment = (CampaignCardFragment)childFragmentManager.findFragmentByTag(tag);
            if(fragment == null) {
                fragment = CampaignCardFragment.newInstance(c);
            }
            if(!fragment.isAdded()){
                ft.add(R.id.wp_fragment_pt_campaigns_list, fragment, tag);
            }
        }

        // Nothing is committed when every card was already added.
        if(!ft.isEmpty()) {
            ft.commit();
        }
    }

    @Override
    public void onCampaignDismissed(CampaignCardFragment campaignCardFragment){
        if(campaignCardFragment == null){
            return;
        }
        // The card is only removed from the child fragments when this fade-out animation ends.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_disappear);
        animation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation){
                FragmentManager manager = getChildFragmentManager();

                // Read before the removal is committed, so a count of 1 means the dismissed card
                // was the only child fragment left.
                final boolean lastCampaign = manager.getFragments().size() == 1;

                FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(campaignCardFragment);
                transaction.commit();

                // Clean up our campaigns list
                CampaignCard campaignCard = campaignCardFragment.getCampaignCard();
                // The card is removed from the argument list as well as from the campaigns field,
                // so it is also gone after the fragment or its view is recreated.
                ArrayList<CampaignCard> campaignCards =
                        getArguments().getParcelableArrayList(".springboard.WPPatientCampaignsFragment#campaigns");
                campaignCards.remove(campaignCard);
                campaigns.remove(campaignCard);

                // Dropping the id keeps the count comparison in markCampaignsViewed aligned; with
                // 3 campaigns all seen, dismissing one leaves 2 campaigns and 2 ids.
                if(viewedCampaignIds.contains(campaignCard.getId())){
                    viewedCampaignIds.remove(campaignCard.getId());
                }

                // If all campaigns have been dismissed, signal the dismiss listener
                if(lastCampaign){
                    dismissListener.onAllCampaignsDismissed();
                }

                // Mark the remaining campaigns as viewed after a short delay
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run(){
                        if(!lastCampaign){
                            markCampaignsViewed();
                        }
                    }
                }, 100);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Starting the animation on the card's own view is what eventually triggers its removal in
        // onAnimationEnd.
        campaignCardFragment.getView().startAnimation(animation);
    }
}
