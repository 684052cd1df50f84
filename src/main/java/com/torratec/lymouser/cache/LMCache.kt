/*
 * Holds one shared table of `Typeface` objects keyed by string. The table lives in the companion
 * object, so every `LMCache` instance reads and writes the same `Hashtable`. `sharedGCache`
 * creates its instance on first read.
 */
package com.torratec.lymouser.cache

import android.graphics.Typeface
import java.util.Hashtable

class LMCache {

    companion object {
        private var instance: LMCache? = null

        val sharedGCache: LMCache
            get() {
                if (instance == null) instance = LMCache()
                return instance!!
            }

        val fontCache = Hashtable<String, Typeface>()
    }

    fun getFontCache(): Hashtable<String, Typeface> {
        return LMCache.fontCache
    }

    fun setFontCache(font: String, fontname: Typeface) {
        // Putting an existing key again replaces the earlier `Typeface`.
        LMCache.fontCache[font] = fontname
    }
}
