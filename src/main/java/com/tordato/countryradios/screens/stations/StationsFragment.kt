/*
 * Shows a spinner of regions above a RecyclerView of stations that can be laid out as a grid or as
 * a list. The chosen region is saved in preferences, and choosing a different one pushes it into
 * StationsViewModel and reloads the stations. The view model's region and station LiveData feed
 * both adapters. While the fragment is started, a media browser connection reports metadata and
 * playback changes, and the stored current playable and playing flag decide which station the
 * adapter highlights. onViewCreated must assign mediaBrowserConnection before onStart calls
 * connect() on it.
 */
package com.tordato.countryradios.screens.stations

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import com.appgeneration.android.fragment.observeOnDestroyView
import com.appgeneration.android.fragment.viewBinding
import com.appgeneration.android.getWeak
import com.appgeneration.coreprovider.billing.BillingModule
import com.appgeneration.ituner.MyApplication
import com.appgeneration.ituner.media.service2.MediaService2
import com.appgeneration.ituner.media.service2.connection.MyMediaBrowserConnection
import com.appgeneration.ituner.media.service2.session.PlaybackStateUtils
import com.appgeneration.mytuner.dataprovider.db.objects.Playable
import com.appgeneration.mytuner.dataprovider.helpers.EventsHelper
import com.appgeneration.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.base.ui.WrapContentGridLayoutManager
import com.tordato.countryradios.databinding.CrFragmentStationsBinding
import com.tordato.countryradios.screens.main.MainActivityViewModel
import java.lang.ref.WeakReference
import radio.online.romania.R

class StationsFragment : Fragment() {

    /**
     * Both adapters stay null until onViewCreated builds them, so every callback reaches them
     * through ?. and does nothing before that.
     */
    var regionsAdapter: RegionSpinnerAdapter? = null
    var stationsAdapter: StationsAdapter? = null

    /**
     * Assigned in onViewCreated and used by onStart, onStop and the media listeners, all of which
     * run after the view exists.
     */
    lateinit var mediaBrowserConnection: MyMediaBrowserConnection
    /**
     * Metadata and playback state arrive in separate callbacks, so the last value of each is kept
     * here and combined with the other whenever the adapter highlight is refreshed.
     */
    var currentPlayable: Playable? = null
    var isPlaying: Boolean = false

    var binding: CrFragmentStationsBinding by viewBinding()
    val activityViewModel by activityViewModels<MainActivityViewModel>()

    // The initial region is the one last saved in the preferences
    val viewModel by viewModels<StationsViewModel> {
        // Falls back to 0L when no region was ever saved. The regions observer then falls back to
        // the first spinner entry.
        val regionId = PreferencesHelpers.getLongSetting(context, R.string.pref_key_cr_current_radio_list, 0L)
        StationsViewModel.Factory(regionId)
    }

    private val analyticsManager = MyApplication.getInstance().analyticsManager
    private val billingModule = MyApplication.getInstance().billingModule

    private val purchaseListener: BillingModule.PurchaseListener = object : BillingModule.PurchaseListener {
        override fun onAppPurchased() {
            // Posts the reload to the main looper, so it runs on the main thread whatever thread
            // calls onAppPurchased.
            Handler(Looper.getMainLooper()).post { viewModel.reloadStations() }
        }
    }

    private val eventsReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            if (intent.action == null) return

            val action = intent.action
            if (action == "com.appgeneration.mytuner.events.USER_SELECTED_UPDATE") {
                // Reads the saved preference, not the adapter's current mode, and defaults to grid
                // when nothing is stored.
                val isPresentationGridMode = PreferencesHelpers.getBooleanSetting(context, R.string.pref_key_best_list_is_grid, true)
                if (!isPresentationGridMode) { // Only refreshed in list mode
                    stationsAdapter?.updateAllViews()
                }
            }
        }
    }

    /**
     * Starts false for each new view, so the spinner's first selection is taken as the initial one
     * and only later selections are reported.
     */
    private var canReportRegionsToAnalytics = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CrFragmentStationsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        updateListingTypeButtons()
        // Paired with disconnect() in onStop, so playback state is only tracked while the fragment
        // is started.
        mediaBrowserConnection.connect()

        EventsHelper.registerReceiver(context, eventsReceiver, "com.appgeneration.mytuner.events.USER_SELECTED_UPDATE")

        // Registered only between onStart and onStop, so a purchase reloads the stations only
        // while the fragment is started.
        billingModule.addPurchaseListener(purchaseListener)
    }

    override fun onStop() {
        super.onStop()
        mediaBrowserConnection.disconnect()
        EventsHelper.unregisterReceiver(context, eventsReceiver)
        billingModule.removePurchaseListener(purchaseListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        canReportRegionsToAnalytics = false

        // ---------- BINDING ----------
        binding.ibListingTypeList.setOnClickListener { stationsAdapter?.run { isGridModeEnabled = false ; reorderItems(true) } ; updateListingTypeButtons() ; saveAdapterChanges() }
        binding.ibListingTypeGrid.setOnClickListener { stationsAdapter?.run { isGridModeEnabled = true ; reorderItems(true) } ; updateListingTypeButtons() ; saveAdapterChanges() }

        // --- SEARCH BAR ---
        binding.searchBar.root.setOnClickListener { findNavController().navigate(R.id.action_nav_stations_to_search) }

        // Initialize adapter for the Spinner
        val context = requireContext()
        regionsAdapter = RegionSpinnerAdapter(context, R.layout.v_best_spinner, R.layout.v_best_spinner_item, R.id.tv_text)

        // Avoid memory leaks -> clear the spinner adapter
        observeOnDestroyView { binding.regionSpinner.adapter = null }

        binding.regionSpinner.adapter = regionsAdapter
        binding.regionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The callback may be dispatched while the fragment is not added
                if (!isAdded) return

                // The first selection is the initial one and is not reported
                if (canReportRegionsToAnalytics) analyticsManager.clickedRegionList() else canReportRegionsToAnalytics = true

                // Uses the adapter's id for the position, not the position itself. That id is what
                // gets saved and handed to the view model.
                val itemId = binding.regionSpinner.getItemIdAtPosition(position)
                // Compared against the saved value before it is overwritten below. The initial
                // selection is the saved region (the regions observer selects it), so it does not
                // trigger a second load.
                val isDifferentItemSelected = PreferencesHelpers.getLongSetting(this@StationsFragment.context, R.string.pref_key_cr_current_radio_list, 0L) != itemId

                // Saved even when unchanged, which keeps the preference in step with whatever the
                // spinner shows.
                PreferencesHelpers.setLongSetting(this@StationsFragment.context, R.string.pref_key_cr_current_radio_list, itemId)

                // Reload the stations only when a different region was selected
                if (isDifferentItemSelected) {
                    // regionId is set before the reload, so the regions observer's later lookup of
                    // the selected index also uses the new region.
                    viewModel.regionId = itemId
                    viewModel.reloadStations()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // ---------- V BEST LIST ----------
        val spanTotal = resources.getInteger(R.integer.v_best_span_total)
        val layoutManager = WrapContentGridLayoutManager(this.context, spanTotal)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Grid items take one span, while list items take the whole row. With a span total of
            // 3, grid mode shows three stations per row and list mode shows one.
            override fun getSpanSize(position: Int): Int {
                // Before the stations adapter exists, every item gets one span.
                val adapter = stationsAdapter ?: return 1
                return if (adapter.isGridModeEnabled) 1 else resources.getInteger(R.integer.v_best_span_total)
            }
        }

        // Initialize adapter for the RecyclerView
        val adapter = StationsAdapter(requireContext(), spanTotal)
        adapter.onItemClickedListener = { item -> activityViewModel.playItem(item) }
        stationsAdapter = adapter

        binding.rvRadiosList.apply {
            setHasFixedSize(true)

            // Keeps up to 30 off-screen item views, so scrolling back does not rebind them.
            setItemViewCacheSize(30)

            this.layoutManager = layoutManager
            stationsAdapter?.run {
                // Restores the saved presentation mode, with grid as the default, before the
                // adapter is attached.
                isGridModeEnabled = PreferencesHelpers.getBooleanSetting(this@StationsFragment.context, R.string.pref_key_best_list_is_grid, true)
                reorderItems(false)
            }

            this.adapter = stationsAdapter

            // Avoid memory leaks -> clear the RecyclerView adapter
            observeOnDestroyView { binding.rvRadiosList.adapter = null }
        }

        /* MediaBrowser stuff - Handle media service's state changes as stations adapter state updates */
        // Trying to hold reference to Fragment creates a memory leak. Hold a weak reference.
        val weakReferenceToSelf = getWeak()
        // The listeners get only a weak reference, and every callback does nothing once the
        // fragment has been collected.
        mediaBrowserConnection = MyMediaBrowserConnection(this.context, MediaService2::class.java).apply {
            setConnectionListener(ConnectionListener(weakReferenceToSelf))
            addMediaControllerListener(DataListener(weakReferenceToSelf))
        }


        // Init StationAdapter view model and observers
        viewModel.regions.observe(viewLifecycleOwner) { regions ->
            regionsAdapter?.run {
                clear()
                addAll(regions)
            }
            // Selects the entry matching the view model's region without animation. indexOfFirst
            // gives -1 when nothing matches, and coerceAtLeast turns that into 0. So with the
            // default id 0L and no region with that id, the first region is shown, and its
            // differing id is then saved and loaded by the spinner listener.
            binding.regionSpinner.setSelection(regions.indexOfFirst { it.id == viewModel.regionId }.coerceAtLeast(0), false)
        }
        viewModel.stations.observe(viewLifecycleOwner) { stations ->
            stationsAdapter?.setItems(stations)
        }
    }

    /**
     * On connecting, reads the controller's current state at once, so the highlight is right even
     * if nothing changes afterwards.
     */
    class ConnectionListener(val owner: WeakReference<StationsFragment>) : MyMediaBrowserConnection.ConnectionListener {
        override fun onConnected() {
            owner.get()?.apply {
                val controller = mediaBrowserConnection.mediaController
                val state = controller.playbackState

                // Treats loading the same as playing, so a station that is still buffering is
                // already marked as playing.
                isPlaying = PlaybackStateUtils.isLoadingOrPlaying(state)
                currentPlayable = controller.metadata.toPlayable()

                stationsAdapter?.updateSelected(isPlaying, currentPlayable)
            }
        }

        override fun onDisconnected() {
            owner.get()?.apply {
                // Reset current item/station view state
                isPlaying = false
                currentPlayable = null
                stationsAdapter?.updateSelected(false, null)

            }
        }
    }

    /**
     * Forwards media controller changes into the stored playback fields and then into the adapter
     * highlight.
     */
    class DataListener(val owner: WeakReference<StationsFragment>) : MyMediaBrowserConnection.DataListener {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            owner.get()?.apply {
                // Reads the metadata from the controller instead of the callback argument, and
                // pairs it with the last known playing flag.
                currentPlayable = mediaBrowserConnection.mediaController.metadata.toPlayable()
                stationsAdapter?.updateSelected(isPlaying, currentPlayable)
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            owner.get()?.apply {
                // Likewise re-reads the state from the controller and keeps the stored playable,
                // so only the playing flag changes here.
                isPlaying = PlaybackStateUtils.isLoadingOrPlaying(mediaBrowserConnection.mediaController.playbackState)
                stationsAdapter?.updateSelected(isPlaying, currentPlayable)
            }
        }
    }

    // ----------------- STUFF -----------------
    fun saveAdapterChanges() {
        // Does nothing while there is no adapter. Otherwise it stores the adapter's mode and sends
        // the presentation-change event.
        stationsAdapter?.let {
            PreferencesHelpers.setBooleanSetting(context, R.string.pref_key_best_list_is_grid, it.isGridModeEnabled)
            EventsHelper.sendEvent(context, "com.appgeneration.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED")
        }
    }

    fun updateListingTypeButtons() {
        // The button for the mode already in use is dimmed to 0.25 alpha and disabled. In grid
        // mode, the list button is fully visible and clickable and the grid button is dimmed and
        // disabled.
        stationsAdapter?.isGridModeEnabled?.let { isGridMode ->
            binding.ibListingTypeList.run {
                alpha = if (isGridMode) 1f else 0.25f
                isEnabled = isGridMode
            }
            binding.ibListingTypeGrid.run {
                alpha = if (isGridMode) 0.25f else 1f
                isEnabled = !isGridMode
            }
        }
    }
}
