// Stand-in for the maker's SDK: the models that the content API answers with.
package com.brivaza.bfsdk.models.api

import android.os.Parcelable
import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import kotlinx.parcelize.Parcelize
import java.util.Date

@Parcelize
class BFBroadcast(
    val id: Long,
    val siteId: Long,
    val sectionId: Long,
    val title: String,
    val description: String,
    val date: Date,
    val requireLogin: BFRequireLogin,
    val isRegionBlocking: Boolean,
    val status: BFBroadcastEnums.Status,
    val mediumImage: String?,
    var playerURL: String?
) : Parcelable {
    enum class BFRequireLogin { No, Login, PPV }
}

class BFSite(val id: Long, val title: String, val largeImage: String?)

class BFSection(var id: Long = 0, var title: String = "")

class VideoSourceSchedule(val id: Long, val title: String, val sectionId: Long, val mediumImage: String?, val message: String?)

class BFNewsItem(val id: Long, val siteId: Long, val title: String, val date: Date)

/** What the signed-in account may watch; nobody signs in with this stand-in. */
@Parcelize
class AppAuthLimits(val isSignedIn: Boolean = false) : Parcelable
