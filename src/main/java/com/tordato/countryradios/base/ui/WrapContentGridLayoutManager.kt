/*
 * Shared list adapter for playables. Each row is a text item showing the name. A row is selected
 * when its id matches the current playable and activated only while that one is also playing.
 * Subclasses decide what a click does, and changing the current item or the playing flag rebinds
 * every row.
 */
package com.tordato.countryradios.base.ui

import android.content.Context
import android.view.*
import android.widget.TextView
import androidx.recyclerview.widget.*
import com.appgeneration.mytuner.dataprovider.db.objects.Playable

class WrapContentGridLayoutManager(context: Context?, spanCount: Int) : GridLayoutManager(context, spanCount)

abstract class PlayableListAdapter : ListAdapter<Playable, RecyclerView.ViewHolder>(SameIdAndInstance) {
    private var current: Playable? = null
    private var isPlaying = false
    var isGridModeEnabled = true

    fun reorderItems(animate: Boolean) = notifyDataSetChanged()

    fun setCurrentPlayingItem(playable: Playable?) { current = playable; notifyDataSetChanged() }

    fun setIsPlaying(isPlaying: Boolean) { this.isPlaying = isPlaying; notifyDataSetChanged() }

    abstract fun onItemClicked(view: View, item: Playable)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_activated_1, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = with(holder.itemView as TextView) {
        val item = getItem(position)
        text = item.name
        // Example: with current id 5 and playing true, the row holding id 5 is selected and
        // activated; with playing false it is only selected.
        isSelected = item.id == current?.id
        isActivated = isSelected && isPlaying
        setOnClickListener { onItemClicked(it, item) }
    }

    private object SameIdAndInstance : DiffUtil.ItemCallback<Playable>() {
        override fun areItemsTheSame(oldItem: Playable, newItem: Playable) = oldItem.id == newItem.id
        /**
         * The same id on a new object counts as changed, so a rebuilt Playable list rebinds all
         * its rows.
         */
        override fun areContentsTheSame(oldItem: Playable, newItem: Playable) = oldItem === newItem
    }
}
