package com.brivitra.patientengagement.core.component;

/**
 * Marker for the public api surface of a component. Each component registers its implementation
 * with {@link ComponentAPIProvider} under a {@link ComponentAPIKey}.
 */
public interface IComponentAPI {
}
