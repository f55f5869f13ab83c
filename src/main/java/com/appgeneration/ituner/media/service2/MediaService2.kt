/*
 * Plays one stream at a time through a MediaPlayer and reports it through a media session. A
 * controller's play request carries "name" and "url" extras. play publishes them as metadata,
 * releases any previous player while reporting buffering, then prepares the new one asynchronously
 * and reports playing when it is ready. Browsing offers a root with no children.
 */
package com.appgeneration.ituner.media.service2

import android.media.MediaPlayer
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.MediaMetadataCompat.*
import android.support.v4.media.session.*
import android.support.v4.media.session.PlaybackStateCompat.*
import androidx.media.MediaBrowserServiceCompat

class MediaService2 : MediaBrowserServiceCompat() {
    private lateinit var session: MediaSessionCompat
    private var player: MediaPlayer? = null

    override fun onCreate() {
        super.onCreate()
        session = MediaSessionCompat(this, "MediaService2").apply { isActive = true }
        session.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlayFromMediaId(mediaId: String, extras: Bundle) = play(mediaId, extras.getString("name"), extras.getString("url"))

            override fun onStop() = stop(STATE_STOPPED)
        })
        sessionToken = session.sessionToken
    }

    private fun play(mediaId: String, name: String?, url: String?) {
        session.setMetadata(MediaMetadataCompat.Builder().putString(METADATA_KEY_MEDIA_ID, mediaId)
            .putString(METADATA_KEY_TITLE, name).putString(METADATA_KEY_MEDIA_URI, url).build())
        // Releasing first keeps at most one player alive, and clients see buffering until
        // preparation ends.
        stop(STATE_BUFFERING)
        player = MediaPlayer().apply { setOnPreparedListener { start(); setState(STATE_PLAYING) } }
        // If setDataSource or prepareAsync throws, the new player is released and the session
        // reports an error.
        runCatching { player!!.run { setDataSource(url); prepareAsync() } }.onFailure { stop(STATE_ERROR) }
    }

    private fun stop(state: Int) {
        player?.release()
        player = null
        setState(state)
    }

    /**
     * Position is always 0 and speed 1.
     */
    private fun setState(state: Int) = session.setPlaybackState(PlaybackStateCompat.Builder().setState(state, 0, 1f).build())

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) = BrowserRoot("root", null)

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaItem>>) = result.sendResult(mutableListOf())
}
