/*
 * Maps a kicon string to its glyph text for the icomoon font by looking it up as a string resource
 * of the same name.
 */
package com.melritec.kuende.utils;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melritec.kuende.KuendeApplication;

public final class IconUtils {

    private static final String TAG = "IconUtils";

    private IconUtils() {
    }

    /**
     * @param iconId kicon string
     * @return string resource used to reference the icon in the icomoon font, or null if none is found
     */
    @Nullable
    public static String getIcon(@Nullable String iconId) {
        if (iconId != null && !iconId.isEmpty()) {
            // Resource names cannot hold hyphens, so arrow-left is looked up as arrow_left.
            iconId = iconId.replace('-', '_');

            try {
                return getStringByIdName(iconId);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    @NonNull
    public static String getStringByIdName(@NonNull String iconId) throws Resources.NotFoundException {
        Resources resources = KuendeApplication.getResourcesFromApp();
        // getIdentifier yields 0 for an unknown name, and getString then throws NotFoundException,
        // which getIcon turns into null.
        int id = resources.getIdentifier(iconId, "string", KuendeApplication.getInstance().getApplicationContext().getPackageName());
        return resources.getString(id);
    }

}
