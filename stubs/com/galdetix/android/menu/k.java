/*
 * Stand-in for the host app: resolves a plug-in asset to a URI the host can load, or "" when
 * the plug-in has no such asset.
 */
package com.galdetix.android.menu;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public final class k {

    private k() {
    }

    public static String b(Context context, String asset) {
        try (InputStream in = context.getAssets().open(asset)) {
            return "asset://" + context.getPackageName() + "/" + asset;
        } catch (IOException e) {
            return "";
        }
    }
}
