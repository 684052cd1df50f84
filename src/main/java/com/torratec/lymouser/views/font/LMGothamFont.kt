package com.torratec.lymouser.views.font

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView
import com.torratec.lymouser.cache.LMCache

/**
 * The three Gotham Rounded weights the app ships under src/main/assets/fonts. Each typeface is
 * loaded once and kept in the shared LMCache font table, keyed by its asset path, so every
 * widget using the same weight shares one Typeface.
 */
object LMGothamFont {
    const val BOOK = "fonts/GothamRounded-Book.ttf"
    const val MEDIUM = "fonts/GothamRounded-Medium.ttf"
    const val BOLD = "fonts/GothamRounded-Bold.ttf"

    /**
     * Returns the typeface for an asset path, or null when the asset cannot be read (the caller
     * then keeps the platform default).
     */
    fun get(context: Context, assetPath: String): Typeface? {
        LMCache.fontCache[assetPath]?.let { return it }
        return try {
            val typeface = Typeface.createFromAsset(context.assets, assetPath)
            LMCache.sharedGCache.setFontCache(assetPath, typeface)
            typeface
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Applies the weight to a text view. In the layout editor the platform font is kept, and a
     * bold or italic textStyle set in XML is preserved on top of the Gotham weight.
     */
    fun apply(view: TextView, assetPath: String) {
        if (view.isInEditMode) return
        val typeface = get(view.context, assetPath) ?: return
        val style = view.typeface?.style ?: Typeface.NORMAL
        view.setTypeface(typeface, style)
    }
}
