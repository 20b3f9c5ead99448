package com.brivitra.patientengagement.core.component;

import java.util.HashMap;

/**
 * A singleton provider for finding and registering component APIs.
 */
public class ComponentAPIProvider {

    /**
     * Eagerly built singleton. The map is not synchronized, so registration and lookup are
     * expected to run on one thread.
     */
    private static final ComponentAPIProvider instance = new ComponentAPIProvider();

    private HashMap<ComponentAPIKey, IComponentAPI> apiMap = new HashMap<>();

    private ComponentAPIProvider() {
    }

    public static ComponentAPIProvider getInstance() {
        return instance;
    }

    /**
     * Given a type, returns a reference to the currently registered component API for that type.
     *
     * @param type The type requested.
     * @param t The class requested .
     * @param <T> The type object requested as the return value.
     * @return The API if one exists for the given type, else NULL.
     */
    public <T extends IComponentAPI> T getComponentAPI(ComponentAPIKey type, Class<T> t) {
        if (apiMap.containsKey(type)) {
            IComponentAPI targetApi = apiMap.get(type);
            // A registered API of the wrong type yields null instead of a ClassCastException.
            if (t.isInstance(targetApi)) {
                return t.cast(targetApi);
            }
        }
        return null;
    }

    /**
     * Registers an object given the corresponding type.
     *
     * @param type The type of object to register it as.
     * @param api The API impl to map to the type.
     * @throws Exception If an object is already mapped to the given type or if the api object is null.
     */
    public void registerComponentAPI(ComponentAPIKey type, IComponentAPI api) throws Exception {
        // Duplicate keys are rejected before null values, so registering null under a taken key
        // reports the duplicate.
        if (apiMap.containsKey(type)) {
            throw new Exception("An object is already registered for type: " + type);
        } else if (api == null) {
            throw new Exception("The object is null");
        }
        apiMap.put(type, api);
    }
}
