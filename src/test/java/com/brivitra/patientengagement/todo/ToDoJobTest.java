package com.brivitra.patientengagement.todo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import epic.mychart.android.library.components.ComponentActivity;
import stubs.server.StubServer;

/**
 * The to-do jobs through the app's own classes: the to-do component's screens, opened as the
 * home opens them (ComponentActivity with the component's fragment), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoJobTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void todaysTasksAreListed() throws Exception {
        String screen = screen(openToDo());
        assertTrue(screen, screen.contains("Walk 30 minutes") && screen.contains("A brisk walk counts.")
                && screen.contains("Check blood pressure") && screen.contains("Refill pill organizer"));
    }

    @Test
    public void markingATaskDoneAndUndoneIsKeptByTheServer() throws Exception {
        Activity activity = openToDo();
        click(row(activity, "Walk 30 minutes"), "firstActionButton");
        assertTrue("the server did not keep the task done", server.store().byId("todo", "T1").get("done").getAsBoolean());
        click(row(activity, "Walk 30 minutes"), "secondActionButton");
        assertFalse("the server did not keep the task undone", server.store().byId("todo", "T1").get("done").getAsBoolean());
    }

    // region helpers

    /** Opens the to-do screen as the home does: the component's fragment in a ComponentActivity. */
    private static Activity openToDo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IToDoComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        return launch(ComponentActivity.createIntent(context, api.getToDoDetailFragment(signedIn(), context, false)));
    }

    /** The list row (the RecyclerView's child) that shows the given text. */
    private static View row(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no row shows " + text + "\n" + screen(activity), view);
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the row's view of the given id name and lets the request run. */
    private static void click(View row, String idName) throws InterruptedException {
        View button = row.findViewById(row.getResources().getIdentifier(idName, "id", row.getContext().getPackageName()));
        assertNotNull("the row has no " + idName, button);
        button.performClick();
        settle(1500);
    }

    /** The signed-in patient (jdoe's own record) as the component sees it, with the server's url and the user's token. */
    private static PatientContext signedIn() {
        Set<SupportedFeature> features = EnumSet.of(SupportedFeature.TO_DO, SupportedFeature.HOME_PAGE,
                SupportedFeature.TO_DO_PROGRESS, SupportedFeature.PATIENT_CREATED_TASK, SupportedFeature.MO_TO_DO_CHANGE_DETAILS,
                SupportedFeature.TO_DO_PERSISTENT_QUESTIONNAIRES, SupportedFeature.TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS,
                SupportedFeature.MYC3_NOTIFICATION_SETTINGS, SupportedFeature.MYC3_TIMEZONE_CUSTOMIZATION);
        Set<String> points = new HashSet<>(Arrays.asList("ASSIGNEDTASKS", "ASSIGNEDTASKSACTON", "PATIENTCREATEDTASKSVIEW",
                "PATIENTCREATEDTASKSEDIT", "PATIENTCREATEDTASKSACTION", "HEALTHREMINDERS", "QUESTIONNAIRES"));
        IPEOrganization organization = person(IPEOrganization.class, "ORG-STUB", features, points);
        IPEUser user = person(IPEUser.class, "jdoe", features, points);
        IPEPatient patient = person(IPEPatient.class, "p1", features, points);
        ContextProvider provider = ContextProvider.getInstance();
        provider.setOrganization(organization);
        provider.setUsers(organization, Collections.singletonList(user));
        provider.setPatients(organization, user, Collections.singletonList(patient));
        return provider.getPatientContext(organization, user, patient);
    }

    @SuppressWarnings("unchecked")
    private static <T> T person(Class<T> type, String id, Set<SupportedFeature> features, Set<String> points) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), type == IPEPatient.class ? new Class<?>[]{type, IPEPatientIndex.class} : new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getIdentifier":
                case "getUsername":
                    return id;
                case "getWebServiceUrl":
                    return server.url() + StubServer.API;
                case "getPatientIndex":
                    return 0;
                case "getToken":
                    return "jdoe";
                case "getLocale":
                case "getLanguage":
                    return "en-US";
                case "getDeviceId":
                    return "device-1";
                case "getName":
                case "getDisplayName":
                case "getNickname":
                case "getFullname":
                case "getWebsiteName":
                    return "Jane";
                case "supportsFeature":
                case "isFeatureAvailable":
                    return features.contains(args[0]);
                case "hasSecurityPoint":
                    return points.contains(args[0]);
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return type.getSimpleName() + ":" + id;
                default:
                    Class<?> r = method.getReturnType();
                    if (r == boolean.class) return false;
                    if (r == int.class) return 0;
                    if (r == long.class) return 0L;
                    if (r == List.class) return Collections.emptyList();
                    return null;
            }
        });
    }

    private static Activity launch(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(ComponentActivity.class, intent).setup().get();
        settle(3000);
        return activity;
    }

    private static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    // endregion
}
