/*
 * Maps a person colour index to a branded colour from the current organization's theme, which is
 * looked up through ContextProvider on every call.
 */
package com.brivitra.patientengagement.homepage.theme;

import android.content.Context;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

public class ThemeColorResolver {

    /**
     * Requires an organization context with an organization set; because the theme is fetched
     * fresh each time, a changed theme shows on the next call.
     */
    public static IPETheme getTheme() {
        return ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
    }

    /**
     * Indexes 1 to 7 map to PERSON_COLOR_1 to PERSON_COLOR_7, so 3 gives PERSON_COLOR_3; any other
     * value, such as 0, 8 or a negative, falls back to TINT_COLOR.
     */
    public static int getBrandedColor(int colorIndex, Context context) {

        switch (colorIndex) {
            case 1:
                return getTheme().getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_1);
            case 2:
                return getTheme().getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_2);
            case 3:
                return getTheme().getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_3);
            case 4:
                return getTheme().getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_4);
            case 5:
                return getTheme().getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_5);
            case 6:
                return getTheme().getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_6);
            case 7:
                return getTheme().getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_7);
            default:
                return getTheme().getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR);
        }
    }
}
