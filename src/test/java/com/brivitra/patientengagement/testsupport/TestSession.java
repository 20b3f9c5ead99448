/*
 * Builds a signed-in test session out of dynamic proxies. patientContextWithNow makes an
 * organization, user and patient proxy that all read the same feature and security-point sets. It
 * then calls clear() on the shared ContextProvider singleton, registers the organization, its user
 * and that user's patient, and asks the provider for the resulting PatientContext. Interface
 * methods the proxies do not answer get false, zero, an empty list or null.
 */
package com.brivitra.patientengagement.testsupport;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.google.gson.Gson;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Test scaffolding: a signed-in session registered with core's ContextProvider (organization
 * "ORG1", user "USER1", patient "PAT1") whose organization supports the given features and whose
 * user and patient hold the given security points, and the app's own Gson.
 */
public final class TestSession {

    public static final Gson GSON = GsonUtil.createGson();

    private TestSession() {
    }

    /**
     * Same as patientContextWithNow with a null Now context id, so the patient proxy's
     * getNowContextId returns null.
     */
    public static PatientContext patientContext(Set<SupportedFeature> features, String... securityPoints) {
        return patientContextWithNow(features, null, securityPoints);
    }

    /**
     * All three proxies share features and points; only the patient gets nowContextId. Example:
     * patientContext(features(), "ASSIGNEDTASKSACTON") gives proxies whose
     * hasSecurityPoint("ASSIGNEDTASKSACTON") is true and whose every supportsFeature call is
     * false.
     */
    public static PatientContext patientContextWithNow(Set<SupportedFeature> features, String nowContextId, String... securityPoints) {
        // With no securityPoints the set is empty, so every hasSecurityPoint answers false;
        // repeated points collapse into one entry.
        Set<String> points = new HashSet<>(Arrays.asList(securityPoints));
        IPEOrganization organization = stand(IPEOrganization.class, "ORG1", features, points, null);
        IPEUser user = stand(IPEUser.class, "USER1", features, points, null);
        IPEPatient patient = stand(IPEPatient.class, "PAT1", features, points, nowContextId);
        ContextProvider provider = ContextProvider.getInstance();
        provider.clear();
        provider.setOrganization(organization);
        // setUsers takes the organization just registered, and setPatients takes both it and the
        // user, so each call refers to objects from the call before.
        provider.setUsers(organization, Collections.<IPEUser>singletonList(user));
        provider.setPatients(organization, user, Collections.<IPEPatient>singletonList(patient));
        return provider.getPatientContext(organization, user, patient);
    }

    public static Set<SupportedFeature> features(SupportedFeature... features) {
        return new HashSet<>(Arrays.asList(features));
    }

    /**
     * A stand-in for a session interface answering only identity, features, security points and
     * the Now context id; every other call gets the type's empty value.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stand(Class<T> type, String identifier, Set<SupportedFeature> features, Set<String> points, String nowContextId) {
        // Dispatch is by method name alone, ignoring parameter types, so any overload with one of
        // these names gets the same answer.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getIdentifier":
                    return identifier;
                case "supportsFeature":
                case "isFeatureAvailable":
                    // args[0] is looked up with the set's equals; an absent feature gives false.
                    return features.contains(args[0]);
                case "hasSecurityPoint":
                    return points.contains(args[0]);
                case "getNowContextId":
                    return nowContextId;
                // Identity equality and identityHashCode keep each proxy equal only to itself, so
                // proxies behave consistently as keys in hash maps and sets.
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return type.getSimpleName() + ":" + identifier;
                default:
                    return emptyValue(method.getReturnType());
            }
        });
    }

    /**
     * Maps a return type to a default: false for boolean, zero for int, long, float and double, an
     * empty list for List, and null for anything else.
     */
    private static Object emptyValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        // The comparison is exact, so a method declared to return Collection or ArrayList gets
        // null rather than an empty list.
        if (type == List.class) return Collections.emptyList();
        return null;
    }
}
