/*
 * Keeps the home page item feed as LiveData and drives its loading, ordering, auditing and item
 * removal. observeFeed registers a receiver for the feed-invalidated broadcast and calls initFeed,
 * which creates the feed once and runs loadFeed. loadFeed marks LOADING, sets an empty list and
 * asks a FeedGateway to fetch; the gateway's callbacks store the organizations, then publish
 * cleaned groups or a single error group. publishFeed sorts groups by person and family and, after
 * a successful load, audits the first group's explore-more items. The inherited _loadingStatus
 * gates reloads and silences late callbacks after cancelFeedLoad.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore.ExploreMoreGroup;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore.ExploreMoreItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore.ExploreMoreServiceProvider;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ErrorFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FeedLiveModel extends LiveModel implements ObserverTrackingLiveData.OnInactiveListener {

    /**
     * Production gateway backed by ItemFeedWebServices and ExploreMoreServiceProvider; it reads no
     * model fields and takes its sessions from its arguments or from ContextProvider.
     */
    private class FeedWebServiceGateway implements FeedGateway{

        @Override
        public void fetchFeed(UserContext userContext, ClientCapabilities clientCapabilities, final OnWebServiceCompleteListener<SubjectsResponse> completeListener, OnWebServiceErrorListener errorListener, final OrganizationsCallback organizationsCallback) {
            // Check if user is eligible for feed
            boolean fetch = false;
            if (userContext.getOrganization() != null) {
                fetch = userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE);
            }
            if (fetch) {
                // ws is read again inside the listener below, so it must stay effectively final.
                WebService<SubjectsResponse> ws = (WebService<SubjectsResponse>) ItemFeedWebServices.getInstance().getMixedItemFeed(userContext, clientCapabilities);

                ws.setCompleteListener(new OnWebServiceCompleteListener<SubjectsResponse>() {
                    @Override
                    public void onWebServiceComplete(SubjectsResponse response) {
                        // Organizations are handed over before the feed result, so loadFeed's
                        // organization callback has updated organizationChange and organizations
                        // before publishFeed runs and observers react.
                        organizationsCallback.onOrganizationsLoaded(ws.getCommunityLinks());
                        completeListener.onWebServiceComplete(response);
                    }
                });
                // The error listener is passed through unwrapped, so on failure the organizations
                // callback is not called and the stored organizations stay as they were.
                ws.setErrorListener(errorListener).run();
            } else {
                // Ineligible users get a null exception here; loadFeed's error handler accepts
                // null and still shows the error feed.
                errorListener.onWebServiceError(null);
            }
        }

        @Override
        public void submitAction(IPEPerson person, String actionURL, final OnWebServiceCompleteListener<EmptyFeedResponse> completeListener, OnWebServiceErrorListener errorListener) {

            // Builds the user context from the organization context's first user, so at least one
            // user must be present; the person argument only matters further down.
            UserContext context = ContextProvider.getInstance().getUserContext(ContextProvider.getInstance().getOrganizationContext().getOrganization(), ContextProvider.getInstance().getOrganizationContext().getUsers().get(0));

            // Check if user is eligible for feed
            boolean fetch = false;
            if (context.getOrganization() != null) {
                fetch = context.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE);
            }
            // When the feature is unavailable the method returns without calling either listener.
            if (fetch) {
                // A patient gets a patient-scoped context; any other person keeps the user
                // context.
                if (person instanceof IPEPatient) {
                    context = ContextProvider.getInstance().getPatientContext(context.getOrganization(), context.getUser(), (IPEPatient) person);
                }
                String temp = "";
                if (actionURL.startsWith("epichttp://")) {
                    temp = actionURL.substring(11); //11 is size "epichttp://"
                }
                WebService<EmptyFeedResponse> wsFeedAction = (WebService<EmptyFeedResponse>) ItemFeedWebServices.getInstance().getItemFeed(context, temp);
                wsFeedAction.setCompleteListener(completeListener);
                wsFeedAction.setErrorListener(errorListener).run();
            }
        }

        /**
         * Sends a fire-and-forget audit of the explore-more items a person was shown: run() is
         * called with no listeners, so results and failures are not observed. It returns silently
         * on a null person or group, on an organization context without an organization or users,
         * or when EXPLORE_MORE_AUDITING is unavailable.
         */
        public void auditFeedItems(IPEPerson person, ExploreMoreGroup group) {
            if (person == null || group == null) return;

            OrganizationContext oc = ContextProvider.getInstance().getOrganizationContext();
            if (oc == null || oc.getOrganization() == null || oc.getUsers() == null || oc.getUsers().size() <= 0)
                return;

            UserContext context = ContextProvider.getInstance().getUserContext(oc.getOrganization(),
                    ContextProvider.getInstance().getOrganizationContext().getUsers().get(0));
            if (context == null || context.getOrganization() == null ||
                    !context.getOrganization().isFeatureAvailable(SupportedFeature.EXPLORE_MORE_AUDITING)) {
                return;
            }

            // filter out all items that don't have an encrypted CCT id
            ArrayList<String> cctIds = new ArrayList<>();
            // Items whose encrypted id StringUtils.isBlank rejects are skipped; if none remain,
            // the request still goes out with an empty list.
            for (ExploreMoreItem item : group.getExploreMoreItems()) {
                if (!StringUtils.isBlank(item.getEncryptedCctId())) {
                    cctIds.add(item.getEncryptedCctId());
                }
            }

            EncryptedCctIdsRequest request = new EncryptedCctIdsRequest(cctIds);
            // Users are audited under the user context; any other person is cast to IPEPatient and
            // audited under a patient context.
            if (person instanceof IPEUser) {
                ExploreMoreServiceProvider.getInstance().getAuditExploreMoreViewForUser(context, request).run();
            } else {
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(ContextProvider.getInstance().getOrganizationContext().getOrganization(), context.getUser(), (IPEPatient) person);
                ExploreMoreServiceProvider.getInstance().getAuditExploreMoreViewForPatient(patientContext, request).run();
            }
        }
    }

    /**
     * Observer that removeFeedItem also calls directly with the current list and the removed item,
     * since removal edits the list in place without setting a new value.
     */
    public interface FeedItemRemovedObserver<T,I> extends Observer<T> {
        void onItemRemoved(T newValue, I removedItem);
    }

    /**
     * Receives the community-link organizations of a feed fetch; the web gateway calls it before
     * the complete listener.
     */
    public interface OrganizationsCallback {
        void onOrganizationsLoaded(List<PEOrganizationInfo> organizations);
    }

    /**
     * Seam for network work: initFeed and loadFeed accept any implementation, while observeFeed,
     * the receiver, onInactive and removeFeedItem use FeedWebServiceGateway.
     */
    public interface FeedGateway {
        void fetchFeed(UserContext userContext,
                       ClientCapabilities clientCapabilities,
                       OnWebServiceCompleteListener<SubjectsResponse> completeListener,
                       OnWebServiceErrorListener errorListener,
                       OrganizationsCallback organizationsCallback);
        void submitAction(IPEPerson person, String actionURL, OnWebServiceCompleteListener<EmptyFeedResponse> completeListener, OnWebServiceErrorListener errorListener);
    }

    /**
     * Current person and family; publishFeed passes both to sortFeedForPerson, so they decide the
     * group order.
     */
    private IPEPerson person;
    private List<IPEPerson> familyMembers;
    /**
     * Created once, by initFeed or lazily by publishFeed, with this model as its inactive listener
     * so that onInactive can run deferred refreshes.
     */
    private ObserverTrackingLiveData<List<ItemFeedGroup>> feed;
    /**
     * Registered at most once per model by observeFeed and unregistered in onCleared; it captures
     * the UserContext of the call that created it.
     */
    private BroadcastReceiver invalidateReceiver;
    private LocalBroadcastManager broadcastManager;
    private List<PEOrganizationInfo> organizations;
    /**
     * Set true when a load returns an organization ID absent from the previous list, reset to
     * false when either list is null, and otherwise left as it was.
     */
    private boolean organizationChange = false;
    private boolean h2gErrorDismissed = false;

    /**
     * Deferred refresh recorded by the invalidation receiver while the feed has active observers
     * or does not exist yet; onInactive consumes it and loadFeed clears it.
     */
    private Context pendingContext;
    private boolean pendingRefresh;
    private UserContext pendingUserContext;

    /**
     * Sets the person and family this view currently represents.
     * @param person The primary person that this view represents.
     * @param familyMembers The family members associated with the {@link #person}
     */
    public void setPersonAndFamily(IPEPerson person, List<IPEPerson> familyMembers) {
        // When a current and a new person are both set and their identifiers are ==, the call does
        // nothing, so the family list is not replaced either.
        if (this.person != null && person != null && this.person.getIdentifier() == person.getIdentifier()) {
            return;
        }
        this.person = person;
        this.familyMembers = familyMembers;
        // Re-publishing the current list re-sorts it for the new person and family; with a SUCCESS
        // status this also sends the explore-more audit again.
        if (feed != null && feed.getValue() != null) {
            publishFeed(feed.getValue());
        }
    }

    public IPEPerson getPerson() {
        return person;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Unregistering releases the receiver held by LocalBroadcastManager, and clearing both
        // fields lets a later observeFeed register a fresh one.
        if (invalidateReceiver != null && broadcastManager != null) {
            broadcastManager.unregisterReceiver(invalidateReceiver);
            invalidateReceiver = null;
            broadcastManager = null;
        }
    }

    /**
     * Orders groups for display: for each family member in family order, the first group whose
     * account id equals its identifier (ignoring case), then the leftover groups in their original
     * order; finally the person's own group moves to the front. With a null person or family list,
     * the input list itself is returned. Otherwise the input list is mutated and loses every
     * matched group. Example: family [B, C], groups [A, C, B, X] and person A give [B, C] plus [A,
     * X], then A moves up, giving [A, B, C, X].
     */
    public static List<ItemFeedGroup> sortFeedForPerson(IPEPerson person, List<IPEPerson> familyMembers, List<ItemFeedGroup> feedGroups) {
        List<ItemFeedGroup> sortedList = feedGroups;
        if(person != null) {
            if(familyMembers!=null) {
                sortedList = new ArrayList<>();

                for (IPEPerson ipePerson : familyMembers) {

                    for (ItemFeedGroup itemFeedGroup : feedGroups) {
                        if (itemFeedGroup.getAccountId() != null && itemFeedGroup.getAccountId().equalsIgnoreCase(ipePerson.getIdentifier())) {
                            sortedList.add(itemFeedGroup);
                            // The break right after removing is required: continuing the for-each
                            // over the list just modified can throw
                            // ConcurrentModificationException.
                            feedGroups.remove(itemFeedGroup);
                            break;
                        }
                    }


                }
                if(feedGroups.size() > 0) {
                    sortedList.addAll(feedGroups);
                }
                int position = -1;
                for (int i = 0; i < sortedList.size(); i++) {
                    if (sortedList.get(i).getAccountId() != null && sortedList.get(i).getAccountId().equalsIgnoreCase(person.getIdentifier())) {
                        position = i;
                        break;
                    }

                }
                // Position 0 is already first and -1 means the person has no group, so only a
                // later match is moved.
                if(position > 0) {
                    ItemFeedGroup selfProxyFeedGroup = sortedList.get(position);
                    sortedList.remove(position);
                    sortedList.add(0, selfProxyFeedGroup);
                }
            }
        }
        return sortedList;
    }



    private void showErrorFeed() {
        // Add a group of items with an error item to be displayed
        List<FeedItem> feedItems = new ArrayList<>();
        ErrorFeedItem errorFeedItem = new ErrorFeedItem();
        feedItems.add(errorFeedItem);
        // Both callers set a non-SUCCESS status before this runs, so publishing the error group
        // never triggers the explore-more audit.
        ItemFeedGroup errorItemFeedGroup = new ItemFeedGroup(null, feedItems);
        List<ItemFeedGroup> errorItemFeedGroupList = new ArrayList<>();
        errorItemFeedGroupList.add(errorItemFeedGroup);
        publishFeed(errorItemFeedGroupList);
    }

    public void cancelFeedLoad() {
        // Later success, error and organization callbacks of the running load see CANCELED and
        // return, so the error feed stays; loadFeed refuses only while LOADING, so a new load can
        // still start afterwards.
        _loadingStatus = LoadingStatus.CANCELED;
        showErrorFeed();
    }

    public boolean isOrganizationChange() {
        return organizationChange;
    }

    public void setOrganizationChange(boolean organizationChange) {
        this.organizationChange = organizationChange;
    }

    public List<PEOrganizationInfo> getOrganizations() {
        return organizations;
    }

    /**
     * The outside (Happy Together) organizations whose data could not be loaded, i.e. whose link
     * status is not Success (1); empty when there are none.
     */
    public List<PEOrganizationInfo> getFailedOrganizations() {
        List<PEOrganizationInfo> failed = new ArrayList<>();
        if (organizations != null) {
            for (PEOrganizationInfo organization : organizations) {
                // Null entries and non-external organizations are ignored; an external one with
                // link status 0, for instance, is reported.
                if (organization != null && organization.isExternal() && organization.getLinkStatus() != 1) {
                    failed.add(organization);
                }
            }
        }
        return failed;
    }

    /**
     * Whether the user dismissed the banner about organizations that could not be loaded; kept
     * here so it stays dismissed across reloads.
     */
    public boolean isH2GErrorDismissed() {
        return h2gErrorDismissed;
    }

    public void setH2GErrorDismissed(boolean h2gErrorDismissed) {
        this.h2gErrorDismissed = h2gErrorDismissed;
    }

    /**
     * Registers the invalidation receiver on first use, then returns the feed from initFeed, so
     * repeated calls share one LiveData and one receiver.
     */
    public LiveData<List<ItemFeedGroup>> observeFeed(Context context, UserContext userContext) {
        if (invalidateReceiver == null) {
            invalidateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // An invalidation reloads at once only when the feed exists and has no active
                    // observers; otherwise the refresh is parked in the pending fields until
                    // onInactive runs it.
                    if (feed != null && !feed.hasActiveObservers()) {
                        loadFeed(context, userContext, new FeedWebServiceGateway());
                    } else {
                        pendingRefresh = true;
                        pendingUserContext = userContext;
                        pendingContext = context;
                    }
                }
            };
            broadcastManager = LocalBroadcastManager.getInstance(context);
            // Registered with LocalBroadcastManager, so only in-process broadcasts with the action
            // FeedLiveModel.Feed_Invalidated reach it.
            broadcastManager.registerReceiver(invalidateReceiver, new IntentFilter("FeedLiveModel.Feed_Invalidated"));
        }
        return initFeed(context, userContext, new FeedWebServiceGateway());
    }

    /**
     * Returns an existing feed untouched, so a context, user context or gateway passed after the
     * first call is ignored.
     */
    public LiveData<List<ItemFeedGroup>> initFeed(Context context, UserContext userContext, FeedGateway gateway) {
        // We're already displaying a feed, so just return it.
        if (feed != null) { return feed; }

        // Create a new feed
        feed = new ObserverTrackingLiveData<List<ItemFeedGroup>>(this);
        loadFeed(context, userContext, gateway);
        return feed;
    }

    /**
     * Starts one fetch through the given gateway and routes its three callbacks into the model;
     * the LOADING guard means a second call during a fetch is dropped.
     */
    private void loadFeed(Context context, UserContext userContext, FeedGateway gateway) {
        // Don't reload if already loading.
        if (_loadingStatus == LoadingStatus.LOADING) { return; }

        _loadingStatus = LoadingStatus.LOADING;
        // Clearing the pending fields here means a deferred refresh is consumed by whichever load
        // runs next.
        pendingRefresh = false;
        pendingUserContext = null;
        pendingContext = null;
        // feed must already exist; LiveData.setValue is the main-thread setter, so loadFeed has to
        // run on the main thread, and the empty list blanks the view while the request is in
        // flight.
        feed.setValue(new LinkedList<ItemFeedGroup>());

        ClientCapabilities clientCapabilities = createFeedRequest(context, userContext);
        gateway.fetchFeed(userContext, clientCapabilities,
                new OnWebServiceCompleteListener<SubjectsResponse>() {
                    @Override
                    public void onWebServiceComplete(SubjectsResponse response) {
                        // Don't display if the canceled by the user
                        if (_loadingStatus == LoadingStatus.CANCELED) return;
                        _loadingStatus = LoadingStatus.SUCCESS;

                        List<ItemFeedGroup> feedItemGroups = response.getSubjects();
                        if (feedItemGroups != null) {
                            // Perform cleanup of null groups / items if the backend accidentally passed them
                            for (int i = feedItemGroups.size() - 1; i >= 0; i--) {
                                // Walks backwards so that removing index i does not shift indices
                                // still to be visited; e.g. removing index 2 of [g0, g1, null]
                                // leaves 0 and 1 in place.
                                if (feedItemGroups.get(i) == null) {
                                    feedItemGroups.remove(i);
                                } else {
                                    // The inner loop also runs backwards over each group's items
                                    // and expects getFeedItems() to be non-null.
                                    for (int j = feedItemGroups.get(i).getFeedItems().size() - 1; j >= 0; j--) {
                                        if (feedItemGroups.get(i).getFeedItems().get(j) == null) {
                                            feedItemGroups.get(i).getFeedItems().remove(j);
                                        }
                                    }
                                }
                            }
                        } else {
                            // A null subject list publishes an empty feed rather than an error.
                            feedItemGroups = new ArrayList<>();
                        }
                        publishFeed(feedItemGroups);
                    }
                },
                new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException ex) {
                        // Don't display if the canceled by the user
                        if (_loadingStatus == LoadingStatus.CANCELED) return;
                        _loadingStatus = LoadingStatus.FAILURE;
                        // FAILURE keeps publishFeed from auditing; a null exception, as sent for
                        // ineligible users, skips the stack trace but still shows the error feed.
                        if (ex != null && ex.getWrappedThrowable() != null) {
                            ex.getWrappedThrowable().printStackTrace();
                        }
                        showErrorFeed();
                    }
                },
                new OrganizationsCallback() {
                    @Override
                    public void onOrganizationsLoaded(List<PEOrganizationInfo> organizations) {
                        // Don't display if the canceled by the user
                        if (_loadingStatus == LoadingStatus.CANCELED) return;
                        // Trace: with no previous list (first load) or a null new list, the local
                        // stays true and the flag is reset to false. With both lists, the flag
                        // becomes true when a new ID is missing from the old list, e.g. old [A, B]
                        // and new [A, C]; for a reordering like [B, A] or a removal like [A], the
                        // flag keeps its previous value, because the local is forced false after
                        // the loop.
                        boolean organizationChanged = true;
                        if (organizations != null && FeedLiveModel.this.organizations != null) {
                            for (PEOrganizationInfo organizationInfo : organizations) {
                                boolean found = false;
                                for (PEOrganizationInfo oldOrgInfo : FeedLiveModel.this.organizations) {
                                    if (oldOrgInfo.getOrganizationID().equals(organizationInfo.getOrganizationID())) {
                                        found = true;
                                    }
                                }
                                if (!found) {
                                    FeedLiveModel.this.organizationChange = true;
                                    organizationChanged = false;
                                    break;
                                }
                            }
                            organizationChanged = false;
                        }
                        // If the only update is in the order of the orgs, don't change
                        if (organizationChanged) {
                            FeedLiveModel.this.organizationChange = false;
                        }
                        // The new list replaces the old one even when nothing changed, so
                        // getOrganizations and getFailedOrganizations reflect the latest load.
                        FeedLiveModel.this.organizations = organizations;
                    }
                });
    }

    /**
     * Collects device and component capabilities for the feed request; each component API may be
     * absent (null), in which case its values keep the defaults declared first: false, empty
     * strings or a null MyChartRef version.
     */
    private ClientCapabilities createFeedRequest(Context context, UserContext userContext) {
        boolean isPasscodeEnabled = false;
        boolean isBiometricEnabled = false;
        String myChartNowContexts = "";
        String organizationId = "";
        String myChartRefVersion = null;
        boolean isMyChartRefOptedIn = false;
        String myChartRefDisplayName = "";

        IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);

        if (myChartRefAPI != null) {
            List<IMyChartRefComponentAPI.SecondaryLoginMethod> methods = myChartRefAPI.getSecondaryLoginMethods(context);
            // The passcode and biometric flags are independent; a list containing both sets both
            // true.
            isPasscodeEnabled = methods.contains(IMyChartRefComponentAPI.SecondaryLoginMethod.PASSCODE);
            isBiometricEnabled = methods.contains(IMyChartRefComponentAPI.SecondaryLoginMethod.BIOMETRIC);
            myChartRefVersion = myChartRefAPI.getMyChartRefVersion(context);
            isMyChartRefOptedIn = myChartRefAPI.isMyChartRefActive();
            myChartRefDisplayName = myChartRefAPI.getMyChartRefDisplayName(context);
        }

        IMyChartNowComponentAPI myChartNowAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);

        if (myChartNowAPI != null) {
            // Activity names are joined with commas, e.g. [A, B] becomes A,B; without the API the
            // value stays empty.
            myChartNowContexts = TextUtils.join(",", myChartNowAPI.getMyChartNowActivityNames());
        }

        if (userContext != null && userContext.getOrganization() != null) {
            organizationId = userContext.getOrganization().getIdentifier();
        }

        IMessagingComponentAPI messagingAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
        boolean isMessagingRestricted = false;
        // Messaging restriction is judged only for the first patient of the user context; with no
        // patients, no messaging API or no patient context it stays false, and any access result
        // other than ACCESS_ALLOWED counts as restricted.
        if (userContext != null && userContext.getPatients() != null && userContext.getPatients().size() > 0) {
            IPEPatient patient = userContext.getPatients().get(0);
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(userContext.getOrganization(), userContext.getUser(), patient);
            if (messagingAPI != null && patientContext != null) {
                ComponentAccessResult access = messagingAPI.checkMessagingAccess(patientContext);
                isMessagingRestricted = (access != ComponentAccessResult.ACCESS_ALLOWED);
            }
        }

        return new ClientCapabilities(context, isPasscodeEnabled, isBiometricEnabled, myChartNowContexts, organizationId, myChartRefVersion, isMyChartRefOptedIn, isMessagingRestricted, myChartRefDisplayName);
    }

    /**
     * Callback from the feed's ObserverTrackingLiveData, which holds this model as its
     * OnInactiveListener; it runs a refresh the receiver deferred, with the stored context and
     * user context. If a load is already running, loadFeed returns before clearing pendingRefresh,
     * so the request waits for the next inactive event.
     */
    @Override
    public void onInactive() {
        if (pendingRefresh) {
            loadFeed(pendingContext, pendingUserContext, new FeedWebServiceGateway());
        }
    }

    /**
     * Topics 701 and 43 are handled locally through the MyChartRef component, if present, and send
     * nothing to the server; every other topic submits the action URL with listeners that ignore
     * both outcomes.
     */
    private void handleItemAction(IPEPerson person, FeedItem item, String actionURL, FeedGateway gateway) {

        switch (item.getTopicId()) {
            case 701:
                IMyChartRefComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
                if (api != null) {
                    api.clearMyChartRefState();
                }
                break;
            case 43:
                IMyChartRefComponentAPI apiRef = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
                if (apiRef != null) {
                    apiRef.setMyChartRefNotifications(true);
                }
                break;
            default:
                gateway.submitAction(person, actionURL,
                        new OnWebServiceCompleteListener<EmptyFeedResponse>() {
                            @Override
                            public void onWebServiceComplete(EmptyFeedResponse response) {
                            }
                        },
                        new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException ex) {
                            }
                        });
                break;
        }
    }

    /**
     * Removes an item from the current list in place without setting a new value, so plain
     * observers are not re-notified and FeedItemRemovedObserver instances are told directly. Only
     * the first group whose list removes the item (by equals) changes; a missing feed or an item
     * not found does nothing. A non-blank actionUrl then triggers handleItemAction for the group's
     * person, while a blank one keeps the removal local.
     */
    public void removeFeedItem(FeedItem item, String actionUrl) {
        if (item != null && feed != null && feed.getValue() != null) {
            ItemFeedGroup groupToUpdate = null;
            for (ItemFeedGroup group : feed.getValue()) {
                if (   group.getFeedItems() != null
                        && group.getFeedItems().remove(item)) { // remove reference from dataset
                    groupToUpdate = group;
                    break;
                }
            }

            if (groupToUpdate == null) { return; }

            // Observers are held as weak references; entries whose observer has been collected are
            // skipped.
            for (WeakReference<FeedItemRemovedObserver> ref : feed.getObservers()) {
                FeedItemRemovedObserver observer = ref.get();
                if (observer != null) {
                    observer.onItemRemoved(feed.getValue(), item);
                }
            }

            if (!StringUtils.isBlank(actionUrl)) {
                // The group's person is resolved against a user context built for the
                // organization's first user, so that user list must not be empty.
                IPEPerson person = groupToUpdate.getPerson(ContextProvider.getInstance().getUserContext(
                        ContextProvider.getInstance().getOrganizationContext().getOrganization(),
                        ContextProvider.getInstance().getOrganizationContext().getUsers().get(0)));
                handleItemAction(person, item, actionUrl, new FeedWebServiceGateway());
            }
        }
    }

    /**
     * Sorts and sets the list, creating the feed if needed so it can be called before initFeed;
     * the list passed in may be mutated by sortFeedForPerson.
     */
    public void publishFeed(List<ItemFeedGroup> modelList) {
        if (feed == null) {
            feed = new ObserverTrackingLiveData<List<ItemFeedGroup>>(this);
        }

        List<ItemFeedGroup> feedList = sortFeedForPerson(person, familyMembers, modelList);
        feed.setValue(feedList);

        // Only a successful load audits, and only the first group's explore-more group; a null
        // explore-more group makes auditFeedItems return without a request.
        if (feed.getValue().size() > 0 && _loadingStatus == LoadingStatus.SUCCESS) {
            new FeedWebServiceGateway().auditFeedItems(person, feed.getValue().get(0).getExploreMoreGroupItem());
        }
    }
}
