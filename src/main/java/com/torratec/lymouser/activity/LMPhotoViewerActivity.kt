/*
 * Shows one full-screen image from the "URL" intent extra and offers a close button. When the
 * "type" extra contains "gif" in any letter case, the image is loaded through the GIF loader, and
 * any other value or a missing type uses the static image loader. Both paths hide the progress bar
 * whether loading succeeds or fails.
 */
package com.torratec.lymouser.activity

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.torratec.lymouser.R
import com.torratec.lymouser.chatutils.ImageUtils
import kotlinx.android.synthetic.main.activity_photo_viewer.*

class LMPhotoViewerActivity : LMBaseActivity() {
    private var imageUrl:String?=null
    private var mediaType:String?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_viewer)
        loadImage()
    }

    private fun loadImage(){
        // The URL is later used with !!, so a missing "URL" extra throws when loading starts.
        imageUrl=intent.getStringExtra("URL")
        mediaType=intent.getStringExtra("type")
        close.setOnClickListener { finish() }
        progress_bar.visibility= View.VISIBLE
        // With a null type this block is skipped and the static loader is used.
        mediaType?.let {
            if(it.lowercase().contains("gif")){
                ImageUtils.displayGifImageFromUrl(this,imageUrl!!,main_image_view,object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any,
                        target: Target<Drawable>,
                        isFirstResource: Boolean ) : Boolean {
                        progress_bar.visibility= View.GONE
                        // Returning false lets Glide carry out its normal failure handling on the
                        // target.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        progress_bar.visibility= View.GONE
                        // Returning false lets Glide place the loaded drawable into the view
                        // itself.
                        return false
                    }

                })
                // Leaves loadImage so the static loader below does not also load this URL.
                return
            }
        }
        // This path covers every type without "gif", including a missing type.
        ImageUtils.displayImageFromUrl(this,imageUrl!!,main_image_view,object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any,
                target: Target<Drawable>,
                isFirstResource: Boolean ) : Boolean {
                    progress_bar.visibility= View.GONE
                // Returning false keeps Glide's default failure handling for the view.
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                progress_bar.visibility= View.GONE
                // Returning false lets Glide set the loaded image on main_image_view.
                return false
            }

        })
    }
}
