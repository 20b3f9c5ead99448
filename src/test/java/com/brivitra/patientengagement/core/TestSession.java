/*
 * Builds fake session objects with java.lang.reflect.Proxy. fake maps method names to canned
 * return values. organization, user and patient feed it values derived from an id, for example the
 * token "token-" + id. register resets the ContextProvider singleton and installs exactly one
 * organization, one user and one patient, so a test can then ask the provider for a patient
 * context.
 */
package com.brivitra.patientengagement.core;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPEUser;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds organizations, users and patients for the tests: each answers the given values by
 * method name, and the zero value of its return type for anything else.
 */
final class TestSession {

    private TestSession() {
    }

    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, Object... namesAndValues) {
        final Map<String, Object> answers = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            answers.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // equals, hashCode and toString are handled before the map, so proxies compare by
                // identity and work as map keys; an answer stored under one of these names is
                // never returned.
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "toString":
                        return type.getSimpleName() + answers;
                    default:
                        break;
                }
                // Lookup is by name only: overloads share one answer and arguments are ignored.
                if (answers.containsKey(method.getName())) {
                    return answers.get(method.getName());
                }
                // Unlisted methods return false, 0 or 0L for boolean, int and long, and null for
                // every other return type.
                Class<?> r = method.getReturnType();
                if (r == boolean.class) return false;
                if (r == int.class) return 0;
                if (r == long.class) return 0L;
                return null;
            }
        };
        // A patient proxy also implements IPEPatientIndex, so the getPatientIndex answer given by
        // patient() is reachable through that interface.
        Class<?>[] interfaces = type == IPEPatient.class
                ? new Class<?>[]{IPEPatient.class, IPEPatientIndex.class}
                : new Class<?>[]{type};
        return (T) Proxy.newProxyInstance(TestSession.class.getClassLoader(), interfaces, handler);
    }

    static IPEOrganization organization(String id) {
        // Example: organization("org1") answers getIdentifier with "org1" and getWebsiteName with
        // the id behind a fixed prefix.
        return fake(IPEOrganization.class, "getIdentifier", id, "getWebsiteName", "mychart-" + id);
    }

    static IPEUser user(String id, String webServiceUrl) {
        return fake(IPEUser.class, "getIdentifier", id, "getWebServiceUrl", webServiceUrl,
                "getToken", "token-" + id, "getLocale", "en-US", "getDeviceId", "device-" + id);
    }

    static IPEPatient patient(String id, int index) {
        return fake(IPEPatient.class, "getIdentifier", id, "getPatientIndex", index);
    }

    /**
     * Registers the organization, its user and the user's patient with ContextProvider.
     */
    static void register(IPEOrganization organization, IPEUser user, IPEPatient patient) {
        ContextProvider provider = ContextProvider.getInstance();
        // Clearing first drops any session left by an earlier test before the single organization,
        // user and patient are set.
        provider.clear();
        provider.setOrganization(organization);
        provider.setUsers(organization, Collections.singletonList(user));
        provider.setPatients(organization, user, Collections.singletonList(patient));
    }
}
