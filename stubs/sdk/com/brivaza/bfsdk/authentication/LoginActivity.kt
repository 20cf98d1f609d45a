// Stand-in for the maker's sign-in screen and service, which can't be had here: it only says so, and nobody is
// ever signed in.
package com.brivaza.bfsdk.authentication

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

class LoginActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            gravity = Gravity.CENTER
            text = "Sign-in is not available in this build."
        })
    }
}
