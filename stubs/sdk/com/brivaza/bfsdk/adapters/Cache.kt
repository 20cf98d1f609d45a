// Stand-in for the maker's SDK: the store of API answers that rarely change (sites, sections), in the cache folder.
package com.brivaza.bfsdk.adapters

import android.content.Context
import java.io.File

class Cache(context: Context) {

    private val folder = File(context.cacheDir, "bfsdk")

    fun read(key: String): String? = File(folder, key).takeIf { it.exists() }?.readText()

    fun write(key: String, body: String) {
        folder.mkdirs()
        File(folder, key).writeText(body)
    }

    fun resetCache() {
        folder.deleteRecursively()
    }
}
