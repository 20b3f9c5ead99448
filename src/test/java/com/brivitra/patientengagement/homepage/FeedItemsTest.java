/*
 * Exercises FeedLiveModel and FeedAdapter without a network. HeldGateway records the listeners
 * each fetch hands it, and each test then calls the complete or error listener itself to play the
 * server's answer. The model is read back through initFeed(...).getValue(); in the first test this
 * asks the gateway only once across two calls, so later reads see the state left by the played
 * answer. The adapter tests build a FeedView on a themed context and check the row list: spacers
 * at both ends, a loading row before any feed, and either the feed items or a zero-state row once
 * groups are set.
 */
package com.brivitra.patientengagement.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.ContextThemeWrapper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.homepage.itemfeed.FeedAdapter;
import com.brivitra.patientengagement.homepage.itemfeed.FeedView;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.ClientCapabilities;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.EmptyFeedResponse;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedLiveModel;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.ItemFeedGroup;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.SubjectsResponse;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ErrorFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.LoadingFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.SpacerFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ZeroStateFeedItem;
import com.brivitra.patientengagement.testsupport.TestSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The home page feed's items: the loading row while the feed loads, the error item when it
 * fails or is cancelled, the spacers around the feed, and the cleanup of what the server sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedItemsTest {

    /** A feed source that keeps the listeners so the test answers when it likes. */
    private static class HeldGateway implements FeedLiveModel.FeedGateway {
        /**
         * Holds the listeners from the latest fetch. Each fetch overwrites them, and they stay
         * null until initFeed has run.
         */
        OnWebServiceCompleteListener<SubjectsResponse> complete;
        OnWebServiceErrorListener error;
        /**
         * Counts fetchFeed calls so a test can check that a repeated initFeed does not fetch
         * again.
         */
        int fetches;

        @Override
        public void fetchFeed(UserContext userContext, ClientCapabilities clientCapabilities,
                              OnWebServiceCompleteListener<SubjectsResponse> completeListener,
                              OnWebServiceErrorListener errorListener,
                              FeedLiveModel.OrganizationsCallback organizationsCallback) {
            fetches++;
            complete = completeListener;
            error = errorListener;
        }

        /**
         * Feed actions are not exercised here, so their listeners are never called.
         */
        @Override
        public void submitAction(IPEPerson person, String actionURL,
                                 OnWebServiceCompleteListener<EmptyFeedResponse> completeListener,
                                 OnWebServiceErrorListener errorListener) {
        }
    }

    private Application app;
    private UserContext userContext;
    private FeedLiveModel model;
    private HeldGateway gateway;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        userContext = TestSession.patientContext(TestSession.features());
        // A fresh model and gateway are made for each test, so held listeners and load status
        // never carry over from one test to the next.
        model = new FeedLiveModel();
        gateway = new HeldGateway();
    }

    private static FeedItem item(String text) {
        // Builds a plain FeedItem with only display text and a topic id, parsed from JSON the same
        // way a response is.
        return TestSession.GSON.fromJson("{\"DisplayText\":\"" + text + "\",\"TopicId\":3}", FeedItem.class);
    }

    private static IPEPerson person(String id) {
        // IPEPerson is an interface, so a dynamic proxy answers its calls. getIdentifier returns
        // the id, and equals and hashCode go by identity, so two person("PAT1") calls give unequal
        // objects.
        return (IPEPerson) Proxy.newProxyInstance(IPEPerson.class.getClassLoader(), new Class<?>[]{IPEPerson.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getIdentifier":
                            return id;
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            Class<?> r = method.getReturnType();
                            // Any other method answers false if it returns boolean, 0 if it
                            // returns int, and null otherwise.
                            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : null;
                    }
                });
    }

    private FeedAdapter newAdapter() {
        // The app context is wrapped in an AppCompat light theme before the view is built on it.
        // The adapter's other two arguments are null in every adapter test.
        FeedView feedView = new FeedView(new ContextThemeWrapper(app, androidx.appcompat.R.style.Theme_AppCompat_Light));
        return new FeedAdapter(null, null, feedView);
    }

    @Test
    public void feedIsEmptiedWhileItLoadsAndAskedForOnce() {
        // No answer has been played yet, so the value is the emptied feed while the fetch is held.
        List<ItemFeedGroup> shown = model.initFeed(app, userContext, gateway).getValue();

        assertTrue(shown.isEmpty());
        // A second initFeed during the same load must not reach the gateway again.
        model.initFeed(app, userContext, gateway);
        assertEquals(1, gateway.fetches);
    }

    @Test
    public void adapterShowsTheLoadingRowBetweenSpacersBeforeTheFeedArrives() {
        FeedAdapter adapter = newAdapter();

        // Before any feed there are four rows: two spacers at the top, the loading row, and one
        // spacer at the bottom.
        assertEquals(4, adapter.getItemCount());
        assertTrue(adapter.getItem(0) instanceof SpacerFeedItem);
        assertTrue(adapter.getItem(1) instanceof SpacerFeedItem);
        assertTrue(adapter.getItem(2) instanceof LoadingFeedItem);
        assertTrue(adapter.getItem(3) instanceof SpacerFeedItem);
    }

    @Test
    public void failedLoadShowsOneErrorItem() {
        model.initFeed(app, userContext, gateway);

        // Plays a failed fetch. The error argument is null, so the model has to cope without any
        // error details.
        gateway.error.onWebServiceError(null);

        // Calling initFeed again is how these tests read the current value after the played
        // answer.
        List<ItemFeedGroup> shown = model.initFeed(app, userContext, gateway).getValue();
        assertEquals(1, shown.size());
        // The error group carries no account id.
        assertNull(shown.get(0).getAccountId());
        assertEquals(1, shown.get(0).getFeedItems().size());
        assertTrue(shown.get(0).getFeedItems().get(0) instanceof ErrorFeedItem);
        assertEquals(LiveModel.LoadingStatus.FAILURE, model.getLoadingStatus());
    }

    @Test
    public void cancelledLoadShowsTheErrorItemAndIgnoresTheLateFeed() {
        model.initFeed(app, userContext, gateway);

        // Cancels before the fetch answers. The complete listener is still held, so the late
        // answer can be played afterwards.
        model.cancelFeedLoad();
        SubjectsResponse late = TestSession.GSON.fromJson(
                "{\"Subjects\":[{\"AccountID\":\"PAT1\",\"FeedItems\":[{\"DisplayText\":\"Late\"}]}]}", SubjectsResponse.class);
        // The late response is played after the cancel; the shown value must still be the single
        // error group, so the answer is ignored once the load is cancelled.
        gateway.complete.onWebServiceComplete(late);

        List<ItemFeedGroup> shown = model.initFeed(app, userContext, gateway).getValue();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).getFeedItems().get(0) instanceof ErrorFeedItem);
    }

    @Test
    public void loadedFeedDropsTheEmptySlotsTheServerSent() {
        model.initFeed(app, userContext, gateway);
        // The response has a null between two items and a null second subject.
        SubjectsResponse response = TestSession.GSON.fromJson("{\"Subjects\":[{\"AccountID\":\"PAT1\",\"FeedItems\":"
                + "[{\"DisplayText\":\"Message\"},null,{\"DisplayText\":\"Result\"}]},null]}", SubjectsResponse.class);

        gateway.complete.onWebServiceComplete(response);

        List<ItemFeedGroup> shown = model.initFeed(app, userContext, gateway).getValue();
        // The null subject is dropped, leaving one group, and the null item is dropped, leaving
        // two items; Result at index 1 shows that the remaining items keep their order.
        assertEquals(1, shown.size());
        assertEquals(2, shown.get(0).getFeedItems().size());
        assertEquals("Result", shown.get(0).getFeedItems().get(1).getDisplayText());
        assertEquals(LiveModel.LoadingStatus.SUCCESS, model.getLoadingStatus());
    }

    @Test
    public void messageItemKeepsTheLegacyDetailLinkTheServerSent() {
        model.initFeed(app, userContext, gateway);
        // The item is sent with a __type naming a message item and a primary action that holds a
        // URI.
        gateway.complete.onWebServiceComplete(TestSession.GSON.fromJson("{\"Subjects\":[{\"AccountID\":\"PAT1\",\"FeedItems\":"
                + "[{\"__type\":\"MessageFeedItem\",\"DisplayText\":\"Message\",\"PrimaryAction\":{\"Uri\":\"epichttp://legacymessagedetail?id=1\"}}]}]}",
                SubjectsResponse.class));

        FeedItem message = model.initFeed(app, userContext, gateway).getValue().get(0).getFeedItems().get(0);
        // The parsed item's primary action keeps the URI exactly as sent.
        assertEquals("epichttp://legacymessagedetail?id=1", message.getPrimaryAction().getUri());
    }

    @Test
    public void invalidatedFeedIsReloadedAtOnceWhileNobodyWatchesIt() {
        model.initFeed(app, userContext, gateway);
        gateway.complete.onWebServiceComplete(TestSession.GSON.fromJson(
                "{\"Subjects\":[{\"AccountID\":\"PAT1\",\"FeedItems\":[{\"DisplayText\":\"Message\"}]}]}", SubjectsResponse.class));
        // observeFeed is called while nothing observes the model's value, which is the case this
        // test covers.
        model.observeFeed(app, userContext);

        // sendBroadcastSync delivers to the registered receivers on this thread before returning,
        // so any receiver has run by the next line.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("FeedLiveModel.Feed_Invalidated"));

        // the old feed is gone: the session's organization has no home page, so the reload ends
        // in the error item
        List<ItemFeedGroup> shown = model.initFeed(app, userContext, gateway).getValue();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).getFeedItems().get(0) instanceof ErrorFeedItem);
    }

    @Test
    public void adapterPutsTheFeedBetweenSpacersAndAZeroStateForAnEmptyGroup() {
        FeedAdapter adapter = newAdapter();
        // One group for PAT1 with two items, held in a mutable list.
        List<ItemFeedGroup> groups = Collections.singletonList(
                new ItemFeedGroup("PAT1", new ArrayList<>(Arrays.asList(item("Message"), item("Result")))));

        // The person passed has the same identifier as the group's account.
        adapter.setFeedItems(app, groups, person("PAT1"));

        // Five rows: the two top spacers, Message and Result at positions 2 and 3, and the bottom
        // spacer.
        assertEquals(5, adapter.getItemCount());
        assertTrue(adapter.getItem(0) instanceof SpacerFeedItem);
        assertTrue(adapter.getItem(1) instanceof SpacerFeedItem);
        assertEquals("Message", ((FeedItem) adapter.getItem(2)).getDisplayText());
        assertTrue(adapter.getItem(4) instanceof SpacerFeedItem);

        // An empty group for the same person replaces the feed.
        adapter.setFeedItems(app, Collections.singletonList(new ItemFeedGroup("PAT1", new ArrayList<FeedItem>())), person("PAT1"));
        // There are four rows again, with a zero-state row where the items would be.
        assertEquals(4, adapter.getItemCount());
        assertTrue(adapter.getItem(2) instanceof ZeroStateFeedItem);
    }

    @Test
    public void topSpacerTakesOnlyWhatTheBottomSpacerDoesNotCover() {
        FeedAdapter adapter = newAdapter();

        // The two top spacer rows share the 300: position 0 gets what is left after the 120, which
        // is 300 − 120 = 180, and position 1 takes the 120.
        adapter.setSpacerHeights(300, 120);

        assertEquals(180, ((SpacerFeedItem) adapter.getItem(0)).getHeight());
        assertEquals(120, ((SpacerFeedItem) adapter.getItem(1)).getHeight());
    }
}
