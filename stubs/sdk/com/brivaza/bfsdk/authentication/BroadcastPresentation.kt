// Stand-in for the maker's SDK: what the player needs once access to a broadcast is granted.
package com.brivaza.bfsdk.authentication

import com.brivaza.bfsdk.adapters.Location
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.api.BFBroadcast

class BroadcastPresentation(val broadcast: BFBroadcast, val isAudioOnly: Boolean, val limits: AppAuthLimits, val location: Location.Info)
