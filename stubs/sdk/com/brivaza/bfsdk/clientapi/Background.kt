// Stand-in for the maker's SDK: runs client calls off the main thread and hands their result back on it.
package com.brivaza.bfsdk.clientapi

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

private val executor = Executors.newCachedThreadPool()

fun <T> inBackground(work: () -> T, done: (Result<T>) -> Unit) {
    val handler = Handler(Looper.getMainLooper())
    executor.execute {
        val result = runCatching(work)
        handler.post { done(result) }
    }
}
