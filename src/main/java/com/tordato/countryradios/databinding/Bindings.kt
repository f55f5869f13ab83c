/*
 * Hand-written view bindings. Each class looks up its layout's child views by id once, at
 * construction. inflate builds the view from the layout and wraps it.
 */
package com.tordato.countryradios.databinding

import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import radio.online.romania.R

class CrFragmentStationsBinding(val root: View) {
    /**
     * The search bar gets its own binding, which exposes only its root.
     */
    val searchBar = CrViewSearchBarBinding(root.findViewById(R.id.search_bar))
    /**
     * A layout without one of these ids fails construction with a NullPointerException.
     */
    val regionSpinner = root.findViewById<Spinner>(R.id.region_spinner)!!
    val ibListingTypeList = root.findViewById<View>(R.id.ib_listing_type_list)!!
    val ibListingTypeGrid = root.findViewById<View>(R.id.ib_listing_type_grid)!!
    val rvRadiosList = root.findViewById<RecyclerView>(R.id.rv_radios_list)!!

    companion object {
        /**
         * With attachToParent true, inflate returns the parent itself, so ids are then looked up
         * across the whole parent.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            CrFragmentStationsBinding(inflater.inflate(R.layout.cr_fragment_stations, parent, attachToParent))
    }
}

class CrViewSearchBarBinding(val root: View)

class CrFragmentSearchResultsShortBinding(val root: View) {
    val listTitle = root.findViewById<TextView>(R.id.list_title)!!
    val tvRequestMessage = root.findViewById<TextView>(R.id.tv_request_message)!!
    val resultsShortList = root.findViewById<RecyclerView>(R.id.results_short_list)!!
    val showMoreResults = root.findViewById<View>(R.id.show_more_results)!!

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            CrFragmentSearchResultsShortBinding(inflater.inflate(R.layout.cr_fragment_search_results_short, parent, attachToParent))
    }
}
