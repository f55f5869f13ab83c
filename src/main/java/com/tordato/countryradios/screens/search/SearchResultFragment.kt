/*
 * Shows a short list of one content type from the search results, leaving out the item currently
 * playing, and keeps the adapter's play markers in step with the player. The view model is scoped
 * to the search navigation graph, so fragments in that graph share one search and player state.
 * Observers are registered once both the view exists and the activity has reached CREATED,
 * whichever happens last. A flag stops double registration and is reset when the view is
 * destroyed.
 */
package com.tordato.countryradios.screens.search

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.appgeneration.android.fragment.observeOnDestroyView
import com.appgeneration.android.fragment.viewBinding
import com.appgeneration.mytuner.dataprovider.db.objects.Playable
import com.appgeneration.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.base.ui.WrapContentGridLayoutManager
import com.tordato.countryradios.databinding.CrFragmentSearchResultsShortBinding
import com.google.android.material.snackbar.Snackbar
import radio.online.romania.R

class SearchResultFragment : Fragment() {
    private var binding: CrFragmentSearchResultsShortBinding by viewBinding()

    /**
     * Scoped to cr_nav_search_graph, so every fragment in that graph gets the same instance and
     * the same search results.
     */
    private val searchViewModel by navGraphViewModels<SearchViewModel>(R.id.cr_nav_search_graph) { defaultViewModelProviderFactory }

    private var adapter: SearchAdapter? = null
    /**
     * Compared by identity (===) further down, so an equal but distinct object counts as a new
     * playable.
     */
    private var currentPlayable: Playable? = null
    private var isPlaying = false
    /**
     * Both onAttach's callback and onViewCreated call verifyObserveViewModel; this flag stops the
     * second call from adding duplicate observers.
     */
    private var isObservingNavGraph = false

    /**
     * Falls back to -1 when there are no arguments or the key is absent; the value also keys into
     * the search state's dataDeps map.
     */
    private val contentType: Int
        get() = arguments?.getInt(ARG_CONTENT_TYPE, -1) ?: -1

    /**
     * Reads the grid preference (default true) and reorders the adapter; does nothing while the
     * adapter is null, before the view is built or after it is destroyed.
     */
    fun listFormatChanged() {
        adapter?.apply {
            isGridModeEnabled =
                PreferencesHelpers.getBooleanSetting(this@SearchResultFragment.context, R.string.pref_key_best_list_is_grid, true)
            reorderItems(false)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val lifecycle = requireActivity().lifecycle
        // Start observing once the hosting activity has been created
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                // Removed first so the callback runs only once per attach.
                lifecycle.removeObserver(this)
                // If the view does not exist yet this call does nothing, and onViewCreated retries
                // it.
                verifyObserveViewModel()
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = CrFragmentSearchResultsShortBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.listTitle.text = when (contentType) {
            2 -> getString(R.string.TRANS_DRAWER_ROW_PODCASTS)
            1 -> getString(R.string.TRANS_DRAWER_ROW_STATIONS)
            else -> ""
        }
        binding.showMoreResults.setOnClickListener {
            searchViewModel.searchState.value?.asSuccess()?.viewArgs?.let { viewArgs ->
                findNavController().navigate(viewArgs.getNavigationToResultsDetailDirections(contentType))
            }
        }
        val gridColumnsTotal = resources.getInteger(R.integer.v_best_span_total)
        val layoutManager = WrapContentGridLayoutManager(context, gridColumnsTotal).apply {
            // Grid mode shows one item per column, list mode uses the whole row
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Read at layout time, so toggling grid mode takes effect on the next layout. With
                // a total of 3, grid mode gives each item 1 span (3 per row), while list mode
                // gives 3 spans (1 per row).
                override fun getSpanSize(position: Int): Int =
                    if (adapter?.isGridModeEnabled == true) 1 else resources.getInteger(R.integer.v_best_span_total)
            }
        }
        SearchAdapter(requireContext(), layoutManager.spanCount).apply {
            // Drops the adapter reference when the view is destroyed, so it does not outlive the
            // RecyclerView.
            observeOnDestroyView(this@SearchResultFragment) { adapter = null }
            onItemClickedListener = { view, playable -> searchViewModel.onPlayableClicked(view, playable) }
            adapter = this
        }
        listFormatChanged()
        binding.resultsShortList.adapter = adapter
        binding.resultsShortList.layoutManager = layoutManager
        verifyObserveViewModel()
    }

    private fun verifyObserveViewModel() {
        // A missing activity is treated as DESTROYED. A view is required because the observers
        // below use viewLifecycleOwner.
        if (!isObservingNavGraph && (activity?.lifecycle?.currentState ?: Lifecycle.State.DESTROYED)
            .isAtLeast(Lifecycle.State.CREATED) && view != null
        ) {
            with(searchViewModel) {
                searchState.observe(viewLifecycleOwner) { uiState ->
                    if (uiState is DataResult.Success) {
                        // A missing or non-list entry for this content type becomes an empty list,
                        // which hides the list. Filtering uses currentPlayable as it stands when
                        // this search state is emitted.
                        @Suppress("UNCHECKED_CAST")
                        val filteredContentList =
                            (uiState.dataDeps[contentType] as? List<Playable>?)?.filterNot { it === currentPlayable }
                                .orEmpty()
                        adapter?.submitList(filteredContentList)
                        binding.resultsShortList.isVisible =
                            filteredContentList.isNotEmpty()
                    }
                    // More results are offered only for a finished, remote, successful search.
                    binding.showMoreResults.isVisible =
                        uiState is DataResult.Success && !uiState.isBusy && uiState.isSourceRemote
                    binding.tvRequestMessage.apply {
                        isVisible = uiState is DataResult.Error
                        // Text is cleared for any non-error state so a stale message is not left
                        // behind.
                        text = (uiState as? DataResult.Error)?.throwable?.localizedMessage ?: ""
                    }
                }
                playerState.observe(viewLifecycleOwner) { uiState ->
                    when (val uiSubstate = uiState?.asPlaying?.uiSubstate) {
                        is PlayerSubstate.Stopped -> {
                            isPlaying = false
                            (currentPlayable !== uiSubstate.currentPlayable).let { playableChanged ->
                                currentPlayable = uiSubstate.currentPlayable
                                // The current item is updated only when the playable identity
                                // changes, but the playing flag is pushed on every emission.
                                if (playableChanged) {
                                    adapter?.setCurrentPlayingItem(uiSubstate.currentPlayable)
                                }
                                adapter?.setIsPlaying(false)
                            }
                        }
                        is PlayerSubstate.Playing -> {
                            isPlaying = true
                            (currentPlayable !== uiSubstate.currentPlayable).let { playableChanged ->
                                currentPlayable = uiSubstate.currentPlayable
                                if (playableChanged) {
                                    adapter?.setCurrentPlayingItem(uiSubstate.currentPlayable)
                                }
                                adapter?.setIsPlaying(true)
                            }
                        }
                        // Reached when the player is not in the playing state. currentPlayable is
                        // kept, so the search list still filters it out.
                        null -> {
                            isPlaying = false
                            adapter?.setIsPlaying(false)
                        }
                    }
                }
                // Any other event types are ignored here.
                genericEvent.observe(viewLifecycleOwner) { event ->
                    (event as? GenericUiEvent.OnNetworkFeedback)?.let { event ->
                        Snackbar.make(requireView(), event.nameRes, Snackbar.LENGTH_SHORT).show()
                    }
                }
            }
            isObservingNavGraph = true
            // Clears the flag on view destruction so the next view registers fresh observers.
            observeOnDestroyView(this) { isObservingNavGraph = false }
        }
    }

    companion object {
        const val ARG_CONTENT_TYPE = "ARG_CONTENT_TYPE"
    }
}
