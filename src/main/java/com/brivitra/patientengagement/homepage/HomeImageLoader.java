package com.brivitra.patientengagement.homepage;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

public class HomeImageLoader {

    public static BitmapDrawable loadDrawableByName(Context context, String name){
        // A blank name or null context gives null and no resource lookup happens.
        if(StringUtils.isBlank(name) || context==null){
            return null;
        }
        int resourceId = context.getResources().getIdentifier(name, "drawable",
                context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name.
        if (resourceId != 0) {
            return UiUtil.resourceToBitmapDrawable(context, resourceId);
        }
        return null;
    }

    public static IImageDataSource createImageDataSource(final Context context, final String imageName) {
        if (StringUtils.isBlank(imageName)) {
            return null;
        } else if (imageName.length() > 4 && imageName.substring(0, 4).equalsIgnoreCase("http")) {
            // If the name starts with http, it is a URL to download the image from.
            final String imageUrl = imageName.substring(imageName.length() - 4, imageName.length()).equalsIgnoreCase(".png") ? imageName : imageName + ".png";
            return new ICacheableImageDataSource() {
                @Override
                public String getImageURL() {
                    return imageUrl;
                }
            };
        } else if (imageName.length() > 2 && imageName.substring(0, 2).equalsIgnoreCase("~/")) {
            // If it starts with ~/, it refers to a file on the associated server. Download it from there.
            if(ContextProvider.getInstance().getOrganizationContext() == null ||
                    ContextProvider.getInstance().getOrganizationContext().getOrganization() == null){
                // Without an organization there is no base URL, so no image is returned.
                return null;
            }
            String helpURL = ContextProvider.getInstance().getOrganizationContext().getOrganization().getHelpUrl();
            if (helpURL == null) {
                return null;
            } else {
                // Drops the leading "~/" and appends the rest to the help URL, for example help
                // URL "h/" and "~/img" give "h/img.png".
                final String imageUrl = imageName.substring(imageName.length() - 4, imageName.length()).equalsIgnoreCase(".png") ? helpURL + imageName.substring(2) : helpURL + imageName.substring(2) + ".png";
                return new ICacheableImageDataSource() {
                    @Override
                    public String getImageURL() {
                        return imageUrl;
                    }
                };
            }

        } else {
            // Finally, if it is anything else, assume it is an image embedded in the app and try and return that.
            BitmapDrawable drawable = loadDrawableByName(context, imageName);
            if (drawable != null) {
                return new LocalImageDataSource(drawable);
            }
            // If it could not be found, fall back to the health summary icon.
            drawable = loadDrawableByName(context, "menu_healthsummary");
            if (drawable != null) {
                return new LocalImageDataSource(drawable);
            }
        }
        // Null is reached only when both the named drawable and the fallback are missing.
        return null;
    }
}
