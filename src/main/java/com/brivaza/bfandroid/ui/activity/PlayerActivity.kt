/*
 * Loads the intent's broadcast into the layout's BFPlayer on creation and plays it at once;
 * onDestroy hands the teardown on to the player.
 */
package com.brivaza.bfandroid.ui.activity

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.brivaza.bfandroid.R
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.player.BFPlayer

/**
 * Plays the broadcast that ConstructIntent.toPlayerActivity put in the intent, audio only when asked.
 */
class PlayerActivity : FragmentActivity() {

    private lateinit var player: BFPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        player = findViewById(R.id.player)
        // Throws if the intent has no broadcast extra; a missing audioOnly extra passes false.
        player.loadVideo(intent.getParcelableExtra<BFBroadcast>("broadcast")!!, intent.getBooleanExtra("audioOnly", false))
        player.play()
    }

    override fun onDestroy() {
        super.onDestroy()
        player.onDestroy()
    }
}
