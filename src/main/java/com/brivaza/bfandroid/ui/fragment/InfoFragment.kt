/*
 * Inflates the info layout and fills its title and text views from the "title" and "text"
 * arguments that ConstructFragmentBundle.forInfo stores.
 */
package com.brivaza.bfandroid.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.brivaza.bfandroid.R

/**
 * The information pane beside a screen: a title and a text.
 */
class InfoFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_info, container, false)
        // Throws if the fragment has no arguments; a missing key sets null, which leaves the view
        // empty.
        view.findViewById<TextView>(R.id.infoTitle).text = requireArguments().getString("title")
        view.findViewById<TextView>(R.id.infoText).text = requireArguments().getString("text")
        return view
    }
}
