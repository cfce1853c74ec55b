/*
 * Resolves the app's own title: the default index is the manifest label's resource id, and
 * getTitle turns any such id into text through the context's resources.
 */
package com.mivorio.dev127586.app859697;

import android.content.Context;

/**
 * The app's title, used in "listening to" texts when no track gives one. A title index is the
 * title's string resource id.
 */
final class AppTitles {

    private AppTitles() {
    }

    /** The index of the app's label as the manifest sets it. */
    static int getDefaultTitleIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The title with the given index. */
    static String getTitle(Context context, int index) {
        return context.getString(index);
    }
}
