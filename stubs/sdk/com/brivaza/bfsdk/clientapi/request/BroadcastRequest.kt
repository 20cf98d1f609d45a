// Stand-in for the maker's SDK: the filters of a broadcast query. Empty site ids mean every site, section id 0 every
// section; unavailable broadcasts are left out unless asked for.
package com.brivaza.bfsdk.clientapi.request

import java.util.Date

class BroadcastRequest {
    var id: Long? = null
    var siteIds: ArrayList<Long> = ArrayList()
    var sectionId: Long = 0
    var title: String? = null
    var after: Date? = null
    var before: Date? = null
    var includeUnavailable: Boolean = false
    var offset: Int = 0
    var limit: Int = 25
}
