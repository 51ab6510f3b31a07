package com.velriza.app.utils

import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings

object NetworkUtils {
    /**
     * JVM system property naming the server that replaces the host of every app URL, for example
     * "http://127.0.0.1:8765".
     */
    private const val SERVER_PROPERTY = "velriza.server"

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    fun isAirplaneModeOn(context: Context): Boolean {
        return Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
    }

    /**
     * Replaces the scheme, host and port of [url] with the configured server, keeping the path and
     * query. Without a configured server the url is returned unchanged.
     */
    fun rewriteUrl(url: String): String {
        val server = System.getProperty(SERVER_PROPERTY)
        if (server.isNullOrBlank()) {
            return url
        }
        val schemeEnd = url.indexOf("://")
        if (schemeEnd < 0) {
            return url
        }
        val pathStart = url.indexOfAny(charArrayOf('/', '?', '#'), schemeEnd + 3)
        val rest = if (pathStart < 0) "" else url.substring(pathStart)
        return server.trim().trimEnd('/') + rest
    }
}
