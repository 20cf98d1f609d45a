package com.brivaza.bfandroid.utils

import android.os.Bundle
import androidx.fragment.app.Fragment

object ConstructFragment {

    /**
     * The fragment that the bundle names, with the bundle as its arguments. A bundle that names none gives an empty
     * pane.
     */
    fun fromBundle(bundle: Bundle): Fragment {
        val fragmentClass = bundle.getString(ConstructFragmentBundle.FRAGMENT_CLASS) ?: return Fragment()
        // The named class must be a Fragment with a no-argument constructor, else this throws.
        val fragment = Class.forName(fragmentClass).getDeclaredConstructor().newInstance() as Fragment
        fragment.arguments = bundle
        return fragment
    }
}
