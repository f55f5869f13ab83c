/*
 * Null-tolerant wrappers over the default shared preferences and the in-process
 * LocalBroadcastManager. With a null context, reads return the given default, and writes,
 * registrations and sends do nothing and return null.
 */
package com.appgeneration.mytuner.dataprovider.helpers

import android.content.*
import android.preference.PreferenceManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

object PreferencesHelpers {
    private fun Context.preferences() = PreferenceManager.getDefaultSharedPreferences(this)

    /**
     * The preference key is the string behind keyRes, not the resource id itself.
     */
    fun getLongSetting(context: Context?, keyRes: Int, default: Long) = context?.run { preferences().getLong(getString(keyRes), default) } ?: default

    /**
     * apply updates memory at once and writes to disk in the background.
     */
    fun setLongSetting(context: Context?, keyRes: Int, value: Long) = context?.run { preferences().edit().putLong(getString(keyRes), value).apply() }

    fun getBooleanSetting(context: Context?, keyRes: Int, default: Boolean) = context?.run { preferences().getBoolean(getString(keyRes), default) } ?: default

    fun setBooleanSetting(context: Context?, keyRes: Int, value: Boolean) = context?.run { preferences().edit().putBoolean(getString(keyRes), value).apply() }
}

object EventsHelper {
    private fun Context?.events() = this?.let { LocalBroadcastManager.getInstance(it) }

    fun registerReceiver(context: Context?, receiver: BroadcastReceiver, action: String) = context.events()?.registerReceiver(receiver, IntentFilter(action))

    fun unregisterReceiver(context: Context?, receiver: BroadcastReceiver) = context.events()?.unregisterReceiver(receiver)

    /**
     * Delivery is asynchronous on the main looper, to receivers registered for exactly this
     * action.
     */
    fun sendEvent(context: Context?, action: String) = context.events()?.sendBroadcast(Intent(action))
}
