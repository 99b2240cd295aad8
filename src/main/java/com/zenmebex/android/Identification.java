package com.zenmebex.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the sign-in service, which is not rebuilt here: the visitor's identity (the e-mail
 * given on the identification screen) is only kept on the device.
 */
public class Identification {
    private final SharedPreferences preferences;

    Identification(Context context) {
        preferences = context.getSharedPreferences("identification", Context.MODE_PRIVATE);
    }

    /**
     * True once any e-mail has been stored. Nothing here removes it, so it holds across restarts.
     */
    public boolean isAuthenticated() {
        return preferences.contains("email");
    }

    public void identify(String email) {
        // apply() writes to disk later, but contains() sees the new value at once.
        preferences.edit().putString("email", email).apply();
    }
}
