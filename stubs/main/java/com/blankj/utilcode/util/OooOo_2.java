package com.blankj.utilcode.util;

import android.content.Context;

/**
 * Stand-in for the class of this name in the outside utilcode library, which can't be had here:
 * OooO00o() returns the running application's Context.
 */
public final class OooOo_2 {

    public static Context OooO00o() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
