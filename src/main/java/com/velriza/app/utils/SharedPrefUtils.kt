/*
 * Stores and reads string, int and boolean values in one private SharedPreferences file through a
 * single shared instance that getInstance creates. Writes go through the put overloads, which skip
 * null or empty keys, and reads return the given default when a key is absent.
 */
package com.velriza.app.utils

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils

class SharedPrefUtils private constructor(applicationContext: Context) {
    private val sharedPreference: SharedPreferences = applicationContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun putToPreference(key: String?, value: String?): Boolean {
        if (!TextUtils.isEmpty(key)) {
            val editor = sharedPreference.edit()
            editor.putString(key, value)
            return editor.commit()
        }
        return false
    }

    fun getStringFromPreference(key: String?, defValue: String?): String? {
        return sharedPreference.getString(key, defValue)
    }

    @Synchronized
    fun putToPreference(key: String?, value: Int) {
        if (!TextUtils.isEmpty(key)) {
            val editor = sharedPreference.edit()
            editor.putInt(key, value)
            editor.apply()
        }
    }

    /**
     * Returns -1 when the key has never been stored.
     */
    fun getIntegerFromPreference(key: String?): Int {
        return sharedPreference.getInt(key, -1)
    }

    fun getIntegerFromPreference(key: String?, defValue: Int): Int {
        return sharedPreference.getInt(key, defValue)
    }

    @Synchronized
    fun putToPreference(key: String?, value: Boolean) {
        if (!TextUtils.isEmpty(key)) {
            val editor = sharedPreference.edit()
            editor.putBoolean(key, value)
            editor.apply()
        }
    }

    fun getBoolFromPreference(key: String?, defValue: Boolean): Boolean {
        return sharedPreference.getBoolean(key, defValue)
    }

    fun deleteAllPrefs() {
        val editor = sharedPreference.edit()
        editor.clear()
        editor.apply()
    }

    fun checkIfExists(key: String?): Boolean {
        return sharedPreference.contains(key)
    }

    companion object {
        private const val SHARED_PREF_NAME = "EducationAppSharedPreference"

        private var mSharedPrefUtils: SharedPrefUtils? = null

        /**
         * The first call builds the instance from its context; later calls return that same
         * instance and ignore their argument.
         */
        fun getInstance(applicationContext: Context): SharedPrefUtils? {
            if (mSharedPrefUtils == null) {
                mSharedPrefUtils = SharedPrefUtils(applicationContext)
            }
            return mSharedPrefUtils
        }
    }
}
