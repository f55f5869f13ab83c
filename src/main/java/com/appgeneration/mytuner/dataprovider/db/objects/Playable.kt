/*
 * Station model and region list parsed from the raw stations JSON: regions carry id, name and
 * stations, and each station carries id, name and url.
 */
package com.appgeneration.mytuner.dataprovider.db.objects

import android.content.Context
import org.json.JSONArray
import radio.online.romania.R

class Playable(val id: Long, val name: String, val streamUrl: String)

class Region(val id: Long, val name: String, val stations: List<Playable>) {
    override fun toString() = name

    companion object {
        private var regions: List<Region>? = null

        /**
         * Cached after the first successful parse; a thrown JSONException leaves the cache empty,
         * so the next call retries.
         */
        fun load(context: Context) = regions ?: JSONArray(context.resources.openRawResource(R.raw.stations).reader().readText())
            .objects().map { Region(it.getLong("id"), it.getString("name"), it.getJSONArray("stations").toPlayables()) }
            .also { regions = it }
    }
}

private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

fun JSONArray.toPlayables() = objects().map { Playable(it.getLong("id"), it.getString("name"), it.getString("url")) }
