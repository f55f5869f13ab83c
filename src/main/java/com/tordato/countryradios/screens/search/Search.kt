/*
 * Search screen. A query first shows matching local stations at once, then a worker thread asks
 * the search server for both content types and replaces the state with its reply or the error.
 * State lives in SearchViewModel's LiveData, which is shared across the search navigation graph.
 * Tapping a result plays it through the media service when the network is up, and later playback
 * states become a player state for that playable. A detail fragment fetches the full list of one
 * type.
 */
package com.tordato.countryradios.screens.search

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.*
import androidx.navigation.*
import androidx.recyclerview.widget.*
import com.appgeneration.ituner.MyApplication
import com.appgeneration.ituner.media.service2.MediaService2
import com.appgeneration.ituner.media.service2.connection.MyMediaBrowserConnection
import com.appgeneration.ituner.media.service2.session.PlaybackStateUtils
import com.appgeneration.mytuner.dataprovider.db.objects.*
import com.tordato.countryradios.base.ui.PlayableListAdapter
import java.net.*
import kotlin.concurrent.thread
import org.json.JSONArray
import radio.online.romania.R

sealed class DataResult {
    /**
     * dataDeps maps content type to playables: 1 is shown in the search_stations container and 2
     * in search_podcasts. isBusy and isSourceRemote tell the local first pass apart from the
     * server reply.
     */
    class Success(val dataDeps: Map<Int, Any>, val isBusy: Boolean, val isSourceRemote: Boolean, val viewArgs: SearchViewArgs) : DataResult()
    class Error(val throwable: Throwable) : DataResult()

    fun asSuccess() = this as? Success
}

class SearchViewArgs(val query: String) {
    /**
     * The detail fragment reads back "query" and the content type from these arguments.
     */
    fun getNavigationToResultsDetailDirections(contentType: Int) = object : NavDirections {
        override fun getActionId() = R.id.nav_results_detail
        override fun getArguments() = bundleOf("query" to query, SearchResultFragment.ARG_CONTENT_TYPE to contentType)
    }
}

sealed class PlayerSubstate(val currentPlayable: Playable) {
    class Stopped(currentPlayable: Playable) : PlayerSubstate(currentPlayable)
    class Playing(currentPlayable: Playable) : PlayerSubstate(currentPlayable)
}

sealed class PlayerState {
    class Playing(val uiSubstate: PlayerSubstate) : PlayerState()

    val asPlaying get() = this as? Playing
}

sealed class GenericUiEvent {
    class OnNetworkFeedback(val nameRes: Int) : GenericUiEvent()
}

class SearchViewModel(application: Application) : AndroidViewModel(application), MyMediaBrowserConnection.DataListener {
    val searchState = MutableLiveData<DataResult>()
    val playerState = MutableLiveData<PlayerState>()
    val genericEvent = MutableLiveData<GenericUiEvent>()
    /**
     * The last playable tapped while online; playback updates are ignored until one exists.
     */
    private var tappedPlayable: Playable? = null
    /**
     * The listener is added before connect, so no callback is missed.
     */
    private val connection = MyMediaBrowserConnection(application, MediaService2::class.java).apply {
        addMediaControllerListener(this@SearchViewModel)
        connect()
    }

    fun search(query: String) {
        // Blank input, such as an empty string or only spaces, keeps the current results.
        if (query.isBlank()) return
        val viewArgs = SearchViewArgs(query)
        // Case-insensitive substring match over every region's stations, so "JAZZ" matches "Jazz
        // Bucuresti".
        val stations = Region.load(getApplication()).flatMap { it.stations }.filter { it.name.contains(query, true) }
        // setValue requires the main thread, so search must be called there.
        searchState.value = DataResult.Success(mapOf(1 to stations), true, false, viewArgs)
        thread {
            val result = try {
                // Up to 3 results per type; an exception from either fetch turns the whole reply
                // into an Error.
                DataResult.Success(listOf(1, 2).associateWith { fetch(query, it, 3) }, false, true, viewArgs)
            } catch (e: Exception) {
                DataResult.Error(e)
            }
            searchState.postValue(result)
        }
    }

    fun onPlayableClicked(view: View, playable: Playable) {
        // A missing connectivity service or no connected active network shows the network message
        // and skips playback.
        if (view.context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected != true) {
            genericEvent.value = GenericUiEvent.OnNetworkFeedback(R.string.TRANS_NETWORK_FEEDBACK)
        } else {
            tappedPlayable = playable
            connection.play(playable)
        }
    }

    override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
        val it = tappedPlayable ?: return
        // The outer state is always PlayerState.Playing; the substate tells buffering or playing
        // apart from anything else, including a null state.
        playerState.value = PlayerState.Playing(if (PlaybackStateUtils.isLoadingOrPlaying(state)) PlayerSubstate.Playing(it) else PlayerSubstate.Stopped(it))
    }

    override fun onCleared() = connection.disconnect()

    companion object {
        // Blocking network read, so callers run it off the main thread. Example: query "a b", type
        // 2 and limit 3 request server/search?q=a+b&type=2&limit=3 and expect a JSON array of
        // objects with id, name and url.
        fun fetch(query: String, contentType: Int, limit: Int = 0): List<Playable> {
            val app = MyApplication.getInstance()
            // A server URL saved in preferences overrides the one from resources.
            val server = PreferenceManager.getDefaultSharedPreferences(app).getString("search_server_url", app.getString(R.string.search_server_url))
            return JSONArray(URL("$server/search?q=${URLEncoder.encode(query, "UTF-8")}&type=$contentType&limit=$limit").readText()).toPlayables()
        }
    }
}

class SearchAdapter(context: Context, spanCount: Int) : PlayableListAdapter() {
    var onItemClickedListener: ((View, Playable) -> Unit)? = null

    override fun onItemClicked(view: View, item: Playable) = onItemClickedListener?.invoke(view, item) ?: Unit
}

class SearchFragment : Fragment(R.layout.cr_fragment_search) {
    /**
     * One instance per cr_nav_search_graph back stack entry, shared by the fragments in that graph
     * and kept while the graph is on the back stack.
     */
    private val searchViewModel by navGraphViewModels<SearchViewModel>(R.id.cr_nav_search_graph) { defaultViewModelProviderFactory }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only on first creation, because after recreation the fragment manager restores these
        // children and adding them again would duplicate them.
        if (savedInstanceState == null) childFragmentManager.beginTransaction()
            .add(R.id.search_stations, resultsFragment(1)).add(R.id.search_podcasts, resultsFragment(2)).commit()
        // Any editor action runs the search and is consumed.
        view.findViewById<EditText>(R.id.search_query).setOnEditorActionListener { field, _, _ -> searchViewModel.search(field.text.toString()); true }
    }

    private fun resultsFragment(contentType: Int) =
        SearchResultFragment().apply { arguments = bundleOf(SearchResultFragment.ARG_CONTENT_TYPE to contentType) }
}

class ResultsDetailFragment : Fragment(R.layout.cr_fragment_search_results_short) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = SearchAdapter(view.context, 1)
        view.findViewById<RecyclerView>(R.id.results_short_list).let {
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = adapter
        }
        // A missing argument bundle or query throws here.
        val query = requireArguments().getString("query")!!
        val contentType = requireArguments().getInt(SearchResultFragment.ARG_CONTENT_TYPE)
        // No limit is passed. A failed fetch leaves the list empty, and a successful one is
        // submitted on the main thread through the view.
        thread { runCatching { SearchViewModel.fetch(query, contentType) }.onSuccess { view.post { adapter.submitList(it) } } }
    }
}
