package com.brivaza.bfandroid.utils

import androidx.fragment.app.Fragment
import com.brivaza.bfandroid.ui.activity.ParentActivity

/**
 * The ParentActivity that hosts the fragment. Throws if the fragment is detached or hosted elsewhere.
 */
fun getParentActivity(fragment: Fragment): ParentActivity = fragment.requireActivity() as ParentActivity

/**
 * Given its own JVM name so that the extension does not clash with the top-level function, which
 * has the same signature.
 */
@JvmName("parentActivityOf")
fun Fragment.getParentActivity(): ParentActivity = getParentActivity(this)
