/*
 * Keeps the app's light or dark theme choice and an auto theme flag in SharedPrefUtils, and
 * applies the stored theme to views. initTheme seeds defaults, setTheme stores "light" or "dark",
 * and the readers compare the stored text with "light".
 */
package com.velriza.app.utils

import android.content.Context
import android.view.View
import android.widget.TextView

object ThemeUtils {
    fun isAutoThemeModeEnabled(context: Context): Boolean {
        // A missing key or a null instance both give true.
        return SharedPrefUtils.getInstance(context)?.getBoolFromPreference("autoThemeMode", true) ?: true
    }

    fun setAutoThemeModeEnabled(context: Context, isEnabled: Boolean) {
        SharedPrefUtils.getInstance(context)?.putToPreference("autoThemeMode", isEnabled)
    }

    /**
     * Writes defaults only for keys not yet present, so a stored choice survives repeated calls;
     * if getInstance gave null, checkIfExists yields null rather than false, and nothing is
     * written.
     */
    fun initTheme(context: Context) {
        if (SharedPrefUtils.getInstance(context)?.checkIfExists("appTheme") == false) {
            // Theme is not stored in app yet, set default to light
            SharedPrefUtils.getInstance(context)?.putToPreference("appTheme", "light")
        }
        if (SharedPrefUtils.getInstance(context)?.checkIfExists("autoThemeMode") == false) {
            SharedPrefUtils.getInstance(context)?.putToPreference("autoThemeMode", true)
        }
    }

    fun setTheme(context: Context, isLight: Boolean) {
        if (isLight) {
            SharedPrefUtils.getInstance(context)?.putToPreference("appTheme", "light")
        } else {
            SharedPrefUtils.getInstance(context)?.putToPreference("appTheme", "dark")
        }
    }

    fun isLightTheme(context: Context): Boolean {
        // Any stored value other than "light", ignoring case, counts as dark; with a null instance
        // the receiver is null and equals returns false, so that case also means dark.
        return SharedPrefUtils.getInstance(context)?.getStringFromPreference("appTheme", "light")
            .equals("light", ignoreCase = true)
    }

    fun changeBackgroundResource(context: Context, view: View, lightColor: Int, darkColor: Int) {
        if (SharedPrefUtils.getInstance(context)
                ?.getStringFromPreference("appTheme", "light").equals("light", ignoreCase = true)
        ) {
            view.setBackgroundResource(lightColor)
        } else {
            view.setBackgroundResource(darkColor)
        }
    }

    fun changeTextColor(context: Context, textView: TextView, lightColor: Int, darkColor: Int) {
        if (SharedPrefUtils.getInstance(context)
                ?.getStringFromPreference("appTheme", "light").equals("light", ignoreCase = true)
        ) {
            // lightColor and darkColor are color resource ids, resolved here to color values
            // before being set.
            textView.setTextColor(context.resources.getColor(lightColor))
        } else {
            textView.setTextColor(context.resources.getColor(darkColor))
        }
    }
}
