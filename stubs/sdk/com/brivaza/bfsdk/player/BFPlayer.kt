// Stand-in for the maker's video player, a renderer that can't be had here: it keeps the player's state (the loaded
// broadcast, playing or paused, audio only, background playback) and shows it as text, with a Fullscreen control that
// calls the fullscreen listeners.
package com.brivaza.bfsdk.player

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.brivaza.bfsdk.models.api.BFBroadcast

interface FullscreenListener {
    fun onFullscreen()
}

class BFPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    var broadcast: BFBroadcast? = null
        private set
    var isAudioOnly = false
        private set
    // A play asked for before a broadcast is loaded starts once one is.
    private var isPlayRequested = false
    val isPlaying: Boolean
        get() = isPlayRequested && broadcast != null
    var isBackgroundPlaybackEnabled = false
        private set

    private val fullscreenListeners = ArrayList<FullscreenListener>()
    private val stateLabel = TextView(context)

    init {
        setBackgroundColor(Color.BLACK)
        stateLabel.setTextColor(Color.WHITE)
        stateLabel.gravity = Gravity.CENTER
        addView(stateLabel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val fullscreenButton = Button(context)
        fullscreenButton.text = "Fullscreen"
        fullscreenButton.setOnClickListener { fullscreenListeners.forEach { it.onFullscreen() } }
        addView(fullscreenButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
    }

    fun loadVideo(broadcast: BFBroadcast, audioOnly: Boolean = false) {
        this.broadcast = broadcast
        isAudioOnly = audioOnly
        showState()
    }

    fun play() {
        isPlayRequested = true
        showState()
    }

    fun pause() {
        isPlayRequested = false
        showState()
    }

    fun enableBackgroundPlayback() {
        isBackgroundPlaybackEnabled = true
    }

    fun disableBackgroundPlayback() {
        isBackgroundPlaybackEnabled = false
    }

    fun addFullscreenListener(listener: FullscreenListener) {
        fullscreenListeners.add(listener)
    }

    fun onStart() {}

    fun onResume() {}

    fun onDestroy() {
        pause()
    }

    private fun showState() {
        stateLabel.text = broadcast?.let {
            "${it.title}\n${if (isPlaying) "Playing" else "Paused"}${if (isAudioOnly) " (audio only)" else ""}"
        } ?: ""
    }
}
