package com.brivitra.patientengagement.core.inlineeducation;

/**
 * Interface to be implemented by objects that provide Education Content from some pre-defined
 * source.
 */
public interface IInlineEducationSource {
    /** Whether or not the source is currently available */
    boolean isAvailable();

    /** The text that is displayed as the name of the source */
    String getSourceName();

    /** The Key representing where the source came from. */
    String getSourceKey();

    /** The type of Inline Education this is. */
    InlineEducationContextProvider.InlineEducationType getEducationType();
}
