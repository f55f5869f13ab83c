/*
 * Activity showing the main layout, plus a view model that owns a connection to MediaService2 for
 * as long as the view model lives.
 */
package com.tordato.countryradios.screens.main

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.AndroidViewModel
import com.appgeneration.ituner.media.service2.MediaService2
import com.appgeneration.ituner.media.service2.connection.MyMediaBrowserConnection
import com.appgeneration.mytuner.dataprovider.db.objects.Playable
import radio.online.romania.R

class MainActivity : AppCompatActivity(R.layout.cr_activity_main)

class MainActivityViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Connecting starts at creation; plays requested before it completes are queued by the
     * connection.
     */
    private val connection = MyMediaBrowserConnection(application, MediaService2::class.java).apply { connect() }

    fun playItem(item: Playable) = connection.play(item)

    override fun onCleared() = connection.disconnect()
}
