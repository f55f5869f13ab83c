/*
 * Stations screen model and adapters. The view model loads every region once and publishes the
 * stations of the region whose id is regionId, or of the first region. The adapters turn clicks
 * into callbacks and map spinner rows to region ids, and toPlayable rebuilds a playable from the
 * metadata that MediaService2 publishes.
 */
package com.tordato.countryradios.screens.stations

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.MediaMetadataCompat.*
import android.view.View
import android.widget.ArrayAdapter
import androidx.lifecycle.*
import com.appgeneration.ituner.MyApplication
import com.appgeneration.mytuner.dataprovider.db.objects.*
import com.tordato.countryradios.base.ui.PlayableListAdapter

class StationsViewModel(var regionId: Long) : ViewModel() {
    private val allRegions = Region.load(MyApplication.getInstance())
    val regions = MutableLiveData(allRegions)
    val stations = MutableLiveData<List<Playable>>()

    init { reloadStations() }

    fun reloadStations() {
        // Example: a regionId of 99 that is not in the list shows the first region's stations; an
        // empty region list throws here.
        stations.value = (allRegions.find { it.id == regionId } ?: allRegions[0]).stations
    }

    class Factory(private val regionId: Long) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>) = StationsViewModel(regionId) as T
    }
}

class StationsAdapter(context: Context, spanTotal: Int) : PlayableListAdapter() {
    var onItemClickedListener: ((Playable) -> Unit)? = null

    fun setItems(items: List<Playable>) = submitList(items)

    /**
     * Both setters rebind every row, so this refreshes the list twice.
     */
    fun updateSelected(isPlaying: Boolean, playable: Playable?) { setIsPlaying(isPlaying); setCurrentPlayingItem(playable) }

    fun updateAllViews() = notifyDataSetChanged()

    override fun onItemClicked(view: View, item: Playable) = onItemClickedListener?.invoke(item) ?: Unit
}

class RegionSpinnerAdapter(context: Context, layout: Int, dropDownLayout: Int, textViewId: Int) :
    ArrayAdapter<Region>(context, layout, textViewId) {
    init { setDropDownViewResource(dropDownLayout) }

    /**
     * Makes the Spinner's selected item id the region id rather than the position.
     */
    override fun getItemId(position: Int) = getItem(position)!!.id
}

/**
 * Null metadata or a missing media id gives null; a non-numeric id throws NumberFormatException.
 */
fun MediaMetadataCompat?.toPlayable() = this?.getString(METADATA_KEY_MEDIA_ID)?.let {
    Playable(it.toLong(), getString(METADATA_KEY_TITLE), getString(METADATA_KEY_MEDIA_URI))
}
