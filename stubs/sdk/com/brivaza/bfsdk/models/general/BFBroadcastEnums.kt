// Stand-in for the maker's SDK: broadcast enumerations.
package com.brivaza.bfsdk.models.general

class BFBroadcastEnums {
    enum class Status { Scheduled, Streaming, Stopped }
}
