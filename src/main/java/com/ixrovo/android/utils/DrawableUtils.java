/*
 * Returns the drawable resource with its alpha set to 125 out of 255.
 */
package com.ixrovo.android.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class DrawableUtils {

    public static Drawable getLowAlphaImage(int drawable, Context context) {
        Drawable resIcon = context.getResources().getDrawable(drawable);
        // mutate() stops this alpha change from spreading to other drawables that share the
        // resource's state.
        resIcon.mutate().setAlpha(125);
        return resIcon;
    }

}
