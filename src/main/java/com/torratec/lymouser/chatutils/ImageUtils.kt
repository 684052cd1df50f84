package com.torratec.lymouser.chatutils

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestListener

/**
 * Glide loaders for chat media. The listener hears about success and failure; it should return
 * false so Glide still sets the result (or error) on the view.
 */
object ImageUtils {

    /**
     * Loads an animated GIF. Glide decodes GIF data into an animating GifDrawable, which is a
     * Drawable, so the same listener type as for still images applies. The original bytes are
     * cached, since re-encoding a GIF is costly.
     */
    fun displayGifImageFromUrl(context: Context, url: String, imageView: ImageView, listener: RequestListener<Drawable>) {
        Glide.with(context)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .listener(listener)
            .into(imageView)
    }

    /**
     * Loads a still image, scaled to fit inside the view.
     */
    fun displayImageFromUrl(context: Context, url: String, imageView: ImageView, listener: RequestListener<Drawable>) {
        Glide.with(context)
            .load(url)
            .fitCenter()
            .listener(listener)
            .into(imageView)
    }
}
