/*
 * Ties values to a fragment's view lifecycle: the viewBinding delegate holds an assigned binding
 * only until that view lifecycle is destroyed, then clears it.
 */
package com.appgeneration.android.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.*
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun Fragment.observeOnDestroyView(fragment: Fragment = this, block: () -> Unit) =
    fragment.viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) = block()
    })

fun <T : Any> viewBinding() = object : ReadWriteProperty<Fragment, T> {
    private var binding: T? = null

    override fun getValue(thisRef: Fragment, property: KProperty<*>) = binding!!

    // Assign only while the view exists, because viewLifecycleOwner throws otherwise; reads after
    // destroy fail on the null.
    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        binding = value
        thisRef.observeOnDestroyView { binding = null }
    }
}
