/*
 * Extension that wraps any receiver, null included, in a new WeakReference.
 */
package com.appgeneration.android

import java.lang.ref.WeakReference

fun <T> T.getWeak() = WeakReference(this)
