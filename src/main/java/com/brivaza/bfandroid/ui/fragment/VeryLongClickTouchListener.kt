package com.brivaza.bfandroid.ui.fragment

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View

/**
 * Runs the callback once a press has been held for a few seconds. Lifting or cancelling the press before then runs
 * nothing.
 */
class VeryLongClickTouchListener(private val onVeryLongClick: () -> Unit) : View.OnTouchListener {

    companion object {
        const val HOLD_MILLIS = 5000L
    }

    private val handler = Handler(Looper.getMainLooper())
    private val veryLongClick = Runnable { onVeryLongClick() }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // The same Runnable is posted and removed, so lifting the press within 5 s cancels it.
            MotionEvent.ACTION_DOWN -> handler.postDelayed(veryLongClick, HOLD_MILLIS)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> handler.removeCallbacks(veryLongClick)
        }
        // Consumes every event, so the view never gets an ordinary click or long press.
        return true
    }
}
