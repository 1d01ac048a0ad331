/*
 * Resolves a resource id by type and name within the context's own package, returning 0 when
 * nothing matches or the lookup throws.
 */
package com.renrolix.sdk;

import android.content.Context;

public class ResourceLookup {
    public static int getResourceId(Context context, String type, String name) {
        int id = 0;
        try {
            id = context.getResources().getIdentifier(name, type, context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }
}
