/*
 * Loads a drawable resource with the given theme, through the context's Resources.
 */
package com.zenmebex.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ApiCompatability {
    public static Drawable getDrawable(Context context, int id, Resources.Theme theme) {
        return context.getResources().getDrawable(id, theme);
    }
}
