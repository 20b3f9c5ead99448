/*
 * Plain Entry built from a Feature2 and a locale, adding no fields or behavior of its own.
 */
package com.brivitra.patientengagement.authentication.login.models.entries;

import com.brivitra.patientengagement.authentication.login.models.config.Feature2;

public class BasicEntry extends Entry {

    public BasicEntry(Feature2 feature, String locale) {
        super(feature, locale);
    }
}
