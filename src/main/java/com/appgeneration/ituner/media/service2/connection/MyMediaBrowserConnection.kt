/*
 * Client side of the media service. connect binds a MediaBrowserCompat. Once it is connected, a
 * MediaControllerCompat is built from the session token, its metadata and playback callbacks are
 * fanned out to every added DataListener, and the ConnectionListener is told. play sends the
 * playable's id, name and URL to the session, or parks it until the connection comes up.
 */
package com.appgeneration.ituner.media.service2.connection

import android.content.*
import android.support.v4.media.*
import android.support.v4.media.session.*
import androidx.core.os.bundleOf
import com.appgeneration.mytuner.dataprovider.db.objects.Playable

class MyMediaBrowserConnection(context: Context?, service: Class<*>) {
    interface ConnectionListener {
        fun onConnected()
        fun onDisconnected()
    }

    interface DataListener {
        fun onMetadataChanged(metadata: MediaMetadataCompat?) {}
        fun onPlaybackStateChanged(state: PlaybackStateCompat?)
    }

    /**
     * Initialised only in onConnected, so reading it earlier throws.
     */
    lateinit var mediaController: MediaControllerCompat
    private var connectionListener: ConnectionListener? = null
    private val dataListeners = mutableListOf<DataListener>()
    private var pendingPlayable: Playable? = null

    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) = dataListeners.forEach { it.onMetadataChanged(metadata) }
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) = dataListeners.forEach { it.onPlaybackStateChanged(state) }
    }

    /**
     * A null context fails here with a NullPointerException.
     */
    private val browser: MediaBrowserCompat = MediaBrowserCompat(context, ComponentName(context!!, service),
        object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() {
                mediaController = MediaControllerCompat(context, browser.sessionToken)
                mediaController.registerCallback(controllerCallback)
                connectionListener?.onConnected()
                pendingPlayable?.let(::play)
            }
        }, null)

    fun setConnectionListener(listener: ConnectionListener) { connectionListener = listener }

    fun addMediaControllerListener(listener: DataListener) { dataListeners += listener }

    fun connect() = browser.connect()

    fun disconnect() {
        browser.disconnect()
        connectionListener?.onDisconnected()
    }

    fun play(playable: Playable) {
        // Before connection, only the latest playable is kept and onConnected replays it. By then
        // the browser already reports connected, so the replay clears it and sends it.
        pendingPlayable = playable.takeUnless { browser.isConnected }
        if (browser.isConnected) mediaController.transportControls.playFromMediaId(playable.id.toString(),
            bundleOf("name" to playable.name, "url" to playable.streamUrl))
    }
}
