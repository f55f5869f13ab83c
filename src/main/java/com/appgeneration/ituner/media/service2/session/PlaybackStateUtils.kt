/*
 * True only for a non-null state that is buffering or playing; null or any other state gives
 * false.
 */
package com.appgeneration.ituner.media.service2.session

import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.session.PlaybackStateCompat.*

object PlaybackStateUtils {
    fun isLoadingOrPlaying(state: PlaybackStateCompat?) = state?.state in listOf(STATE_BUFFERING, STATE_PLAYING)
}
