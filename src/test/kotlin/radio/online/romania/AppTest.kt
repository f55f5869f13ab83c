/*
 * End-to-end Robolectric tests. Each test binds a MediaService2 through the shadows, launches
 * MainActivity and waits for station rows. It then drives the stations screen, search, playback
 * and preferences through views, broadcasts and direct calls. Expected names come from the bundled
 * stations resource, and the search tests also expect replies from the configured search server.
 * Asynchronous effects are awaited with waitFor, which alternates real sleeps with advancing the
 * paused main looper.
 */
package radio.online.romania

import android.content.*
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.*
import androidx.core.view.isVisible
import androidx.recyclerview.widget.*
import com.appgeneration.ituner.MyApplication
import com.appgeneration.mytuner.dataprovider.helpers.*
import com.tordato.countryradios.base.ui.PlayableListAdapter
import com.tordato.countryradios.screens.main.MainActivity
import com.tordato.countryradios.screens.search.*
import com.tordato.countryradios.screens.stations.StationsFragment
import de.pellatec.truth.ResourceIds
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private lateinit var activity: MainActivity
    private val app get() = MyApplication.getInstance()
    /**
     * The fragment currently shown inside the activity's primary navigation fragment; the !! fails
     * the test when there is none.
     */
    private val screen get() = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!
    private val stations get() = (screen as StationsFragment).binding
    private val list get() = stations.rvRadiosList
    private val showMore get() = activity.findViewById<View>(R.id.show_more_results)

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    /**
     * Up to 300 checks, and each failing one sleeps 10 ms for worker threads and then idles, so
     * about 3 s of real time pass before the assertion fails. A condition already true costs no
     * sleep.
     */
    private fun waitFor(condition: () -> Boolean) = assertTrue((1..300).any { condition() || run { Thread.sleep(10); idle(); false } })
    /**
     * Reads the submitted list, not the bound rows.
     */
    private fun RecyclerView.names() = (adapter as PlayableListAdapter).currentList.map { it.name }
    /**
     * Both search containers hold a results_short_list, so the lookup starts from the given
     * container.
     */
    private fun results(container: Int) = activity.findViewById<View>(container).findViewById<RecyclerView>(R.id.results_short_list)

    @Before fun start() {
        // Bound before the activity exists, so the activity's browser connection reaches this
        // service.
        bindMediaService()
        activity = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        waitFor { list.childCount > 0 }
    }

    @Test fun firstScreen() {
        val regions = (0 until stations.regionSpinner.count).map { stations.regionSpinner.getItemAtPosition(it) }
        println("Regions: $regions\nStations: ${list.names()}")
        assertEquals("[București, Cluj] [Radio Capitala, Jazz Bucuresti]", "$regions ${list.names()}")
    }

    @Test fun pickedRegionIsSavedCountedAndKeptAfterRestart() {
        // Picking region 1 must be saved, reload the stations and log one analytics event; a fresh
        // activity then shows the same region.
        stations.regionSpinner.setSelection(1, false)
        idle()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals(listOf(1, "Radio Somes", 1), listOf(stations.regionSpinner.selectedItemPosition, list.names()[0], app.analyticsManager.events.size))
    }

    @Test fun listButtonSwitchesModeDimsSavesAndAnnounces() {
        var announced = 0
        val receiver = object : BroadcastReceiver() { override fun onReceive(context: Context, intent: Intent) { announced++ } }
        EventsHelper.registerReceiver(activity, receiver, "com.appgeneration.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED")
        val button = stations.ibListingTypeList.apply { performClick() }
        idle()
        val grid = PreferencesHelpers.getBooleanSetting(activity, R.string.pref_key_best_list_is_grid, true)
        val span = (list.layoutManager as GridLayoutManager).spanSizeLookup.getSpanSize(0)
        // After switching to list mode, the test expects span size 3 for row 0, the list button
        // dimmed to 0.25 and disabled, the grid preference false and exactly one broadcast.
        assertEquals(listOf(3, 0.25f, false, false, 1), listOf(span, button.alpha, button.isEnabled, grid, announced))
    }

    @Test fun tappedStationPlaysAndIsMarkedUntilStopped() {
        list.getChildAt(1).performClick()
        // State 3 is PlaybackStateCompat.STATE_PLAYING; the tapped second row must also turn
        // activated.
        waitFor { (screen as StationsFragment).mediaBrowserConnection.mediaController.playbackState?.state == 3 && list.getChildAt(1).isActivated }
        // Invokes the session's onStop callback, so the service releases the player and reports
        // stopped.
        LocalMediaRouter.dispatch("onStop")
        waitFor { !list.getChildAt(1).isActivated && list.getChildAt(1).isSelected && !list.getChildAt(0).isSelected }
    }

    @Test fun purchaseReloadsStations() {
        (screen as StationsFragment).viewModel.regionId = 2
        app.billingModule.reportAppPurchased()
        waitFor { list.names() == listOf("Radio Somes") }
    }

    @Test fun userSelectedUpdateRefreshesListModeOnly() {
        var refreshes = 0
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { refreshes++ }
        })
        // In iteration 0, the update event in grid mode must cause no change notification; after
        // the list button, iteration 1 expects exactly one. The counter is reset after the click
        // so that the click's own notifications are not counted.
        for (expected in 0..1) {
            EventsHelper.sendEvent(activity, "com.appgeneration.mytuner.events.USER_SELECTED_UPDATE")
            idle()
            assertEquals(expected, refreshes)
            stations.ibListingTypeList.performClick()
            refreshes = 0
        }
    }

    @Test fun getLocationIdIsTheGeneratedOne() = assertEquals(R.layout.get_location, ResourceIds.R_LAYOUT_GET_LOCATION)

    /**
     * Action id 0; SearchFragment's listener ignores the id and searches.
     */
    private fun search(query: String) = activity.findViewById<EditText>(R.id.search_query).run { setText(query); onEditorAction(0) }

    private fun searchRadio(waitForServer: Boolean = true) {
        stations.searchBar.root.performClick()
        idle()
        search("radio")
        // Server results count as arrived once show-more is visible and the podcast list has rows.
        if (waitForServer) waitFor { showMore.isVisible && results(R.id.search_podcasts).childCount > 0 }
    }

    @Test fun queryShowsOwnStationsThenServerResults() {
        searchRadio(false)
        val stationResults = results(R.id.search_stations)
        // Before the server answers, only local matches appear, and neither show-more nor the
        // podcast list is visible.
        assertEquals(listOf("Radio Capitala", "Radio Somes") to false, stationResults.names() to (showMore.isVisible || results(R.id.search_podcasts).isVisible))
        waitFor { showMore.isVisible && stationResults.names().size == 3 && results(R.id.search_podcasts).names() == listOf("Radio Stories") }
        // A blank query is ignored, so the earlier results stay.
        search("")
        assertTrue(showMore.isVisible)
    }

    @Test fun unreachableServerShowsTheErrorsMessage() {
        // Port 1 on localhost refuses connections; commit writes synchronously, so the next fetch
        // reads the new URL.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("search_server_url", "http://localhost:1").commit()
        searchRadio(false)
        waitFor { activity.findViewById<TextView>(R.id.tv_request_message).run { isVisible && text.contains("refused") } }
    }

    @Test fun showMoreListsAllServerResultsOfItsType() {
        searchRadio()
        showMore.performClick()
        // The detail screen fetches without a limit, and the test expects 4 rows.
        waitFor { screen is ResultsDetailFragment && activity.findViewById<RecyclerView>(R.id.results_short_list).names().size == 4 }
    }

    @Test fun tappedResultPlaysAndIsMarkedOrNetworkFeedbackShows() {
        searchRadio()
        val podcast = { results(R.id.search_podcasts).getChildAt(0) }
        podcast().performClick()
        waitFor { podcast().isActivated }
        LocalMediaRouter.dispatch("onStop")
        waitFor { !podcast().isActivated && podcast().isSelected }
        // With no active network, the next tap must show the network message instead of playing.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        results(R.id.search_stations).getChildAt(0).performClick()
        waitFor { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == "No network connection" }
    }

    @Test fun listFormatChangedRereadsModeAndReorders() {
        searchRadio()
        PreferencesHelpers.setBooleanSetting(activity, R.string.pref_key_best_list_is_grid, false)
        ((screen as SearchFragment).childFragmentManager.fragments[0] as SearchResultFragment).listFormatChanged()
        val stationResults = results(R.id.search_stations)
        assertEquals(3 to true, (stationResults.layoutManager as GridLayoutManager).spanSizeLookup.getSpanSize(0) to stationResults.isLayoutRequested)
    }
}
