/*
 * Maps a resource name and type to its generated id through getIdentifier, which gives 0 when
 * there is no such resource.
 */
package org.velreren.android.corejar.utils;

import org.velreren.android.corejar.QYVedioLib;

/**
 * Looks resource ids up by name in the application package.
 */
public class ResourcesTool {
    public static int getResourceIdForLayout(String name) {
        return getResourceId(name, "layout");
    }

    public static int getResourceIdForString(String name) {
        return getResourceId(name, "string");
    }

    public static int getResourceIdForID(String name) {
        return getResourceId(name, "id");
    }

    public static int getResourceIdForDrawable(String name) {
        return getResourceId(name, "drawable");
    }

    private static int getResourceId(String name, String type) {
        // Needs QYVedioLib.s_globalContext set before any call; the package name keeps the lookup
        // in the app's own resources.
        return QYVedioLib.s_globalContext.getResources().getIdentifier(name, type,
                QYVedioLib.s_globalContext.getPackageName());
    }
}
