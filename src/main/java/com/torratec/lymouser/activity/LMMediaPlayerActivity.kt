/*
 * Plays the video named by the "URL" intent extra on a SurfaceView and scales the view to fit its
 * container without distorting the picture. onCreate sets up a one-shot layout observer and the
 * surface callback. When the surface exists, preparePlayer builds a MediaPlayer and prepares it
 * asynchronously. Playback begins only after three flags are all true: player prepared, a non-zero
 * video size reported, and the container measured. Whichever of those callbacks arrives last
 * starts playback through startIfReady. onPause records the position so a player rebuilt for a new
 * surface can seek back to it.
 */
package com.torratec.lymouser.activity

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaPlayer.OnBufferingUpdateListener
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnPreparedListener
import android.media.MediaPlayer.OnVideoSizeChangedListener
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import com.torratec.lymouser.R
import kotlinx.android.synthetic.main.activity_media_player.*

class LMMediaPlayerActivity : LMBaseActivity(), OnBufferingUpdateListener,
    OnCompletionListener, OnPreparedListener, OnVideoSizeChangedListener,
    SurfaceHolder.Callback {

    // Null until the surface is created and again after release; a new instance is built each time
    // the surface is created.
    private var mediaPlayer: MediaPlayer? = null
    private var surfaceHolder: SurfaceHolder? = null
    private var dataUrl:String?=null
    private var videoWidth = 0
    private var videoHeight = 0
    private var isPrepared = false
    // Set only by a non-zero size report, so startIfReady waits until real video dimensions are
    // known.
    private var isVideoSizeKnown = false
    // resetPlaybackState leaves this flag alone, so a rebuilt player does not wait for another
    // layout pass.
    private var isContainerSizeKnown = false
    // Set in onPause and cleared in startPlayback; resetPlaybackState leaves it alone, so the
    // saved position outlives the player it came from.
    private var resumePending = false
    // Read only while resumePending is true, so the initial -1 never reaches seekTo.
    private var pausedPosition = -1

    private fun initSurface() {
        dataUrl=intent.getStringExtra("URL")
        progress_bar.visibility= View.VISIBLE
        prepareLayout()
        surfaceHolder = surface.holder
        surfaceHolder!!.addCallback(this)
        surfaceHolder!!.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
    }

    private fun preparePlayer() {
        progress_bar.visibility= View.VISIBLE
        // A new player must report prepared and its size again before playback can start.
        resetPlaybackState()
        try {
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setDataSource(dataUrl)
            mediaPlayer!!.setDisplay(surfaceHolder)
            mediaPlayer!!.prepareAsync()
            mediaPlayer!!.setOnBufferingUpdateListener(this)
            mediaPlayer!!.setOnCompletionListener(this)
            mediaPlayer!!.setOnPreparedListener(this)
            mediaPlayer!!.setOnVideoSizeChangedListener(this)
            mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
        } catch (e: Exception) {
            // Any setup failure hides the spinner, frees the partly built player and closes the
            // screen.
            e.printStackTrace()
            progress_bar.visibility= View.INVISIBLE
            releasePlayer()
            finish()
        }
    }

    private fun resetPlaybackState() {
        videoWidth = 0
        videoHeight = 0
        isPrepared = false
        isVideoSizeKnown = false
    }

    private fun releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }
    }

    override fun onBufferingUpdate(player: MediaPlayer, percent: Int) {}

    override fun onCompletion(player: MediaPlayer) {
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // After a configuration change the next layout pass resizes the surface to the new
        // container instead of trying to start playback.
        observeLayout(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_player)
        initSurface()
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
        resetPlaybackState()
    }

    override fun onPause() {
        super.onPause()

        // A position is saved only when the player is actually playing, so pausing before playback
        // starts leaves no resume point.
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer!!.pause()
            pausedPosition = mediaPlayer!!.currentPosition
            resumePending = true
        }
    }

    override fun onPrepared(mediaplayer: MediaPlayer) {
        isPrepared = true
        startIfReady()
    }

    override fun onVideoSizeChanged(player: MediaPlayer, cx: Int, cy: Int) {
        // Zero dimensions are ignored, so isVideoSizeKnown stays false until a real size arrives.
        if (cx == 0 || cy == 0) {
            return
        }
        videoWidth = cx
        videoHeight = cy
        isVideoSizeKnown = true
        startIfReady()
    }

    private fun observeLayout(startWhenReady: Boolean) {
        val vto = layout_media_player.viewTreeObserver
        vto.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
            @SuppressLint("ObsoleteSdkInt")
            override fun onGlobalLayout() {
                if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
                    // The listener removes itself, so each observeLayout call reacts to a single
                    // layout pass.
                    layout_media_player.viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    @Suppress("DEPRECATION")
                    layout_media_player.viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
                isContainerSizeKnown = true
                if (startWhenReady) {
                    adjustSurfaceSize()
                } else {
                    startIfReady()
                }
            }
        })
    }

    private fun startPlayback() {
        progress_bar.visibility= View.INVISIBLE
        // This check keeps a second trigger from restarting a player that is already running.
        if (!mediaPlayer!!.isPlaying) {
            // The buffer takes the video's own pixel size, while adjustSurfaceSize sets the size
            // of the view on screen.
            surfaceHolder!!.setFixedSize(videoWidth, videoHeight)
            adjustSurfaceSize()
            if (resumePending) {
                // Seeking happens before start so a rebuilt player continues from where onPause
                // stopped it.
                mediaPlayer!!.seekTo(pausedPosition)
                resumePending = false
            }
            mediaPlayer!!.start()
        }
    }

    private fun startIfReady() {
        if (isPrepared && isVideoSizeKnown && isContainerSizeKnown) {
            startPlayback()
        }
    }

    // Fits the surface inside the container while keeping the video's aspect ratio
    private fun adjustSurfaceSize() {
        // If mediaPlayer is null, the !! throws, and the catch leaves the surface size unchanged.
        try {
            val videoRatio = mediaPlayer!!.videoWidth / mediaPlayer!!.videoHeight.toFloat()
            val containerRatio = layout_media_player.width.toFloat() / layout_media_player.height.toFloat()

            val lp = surface.layoutParams
            // For a 1920x1080 video (ratio 1.78) in a 1080x1920 container (ratio 0.56) the width
            // fills, giving 1080x607; for a 720x1280 video in a 1920x1080 container the height
            // fills, giving 607x1080.
            if (videoRatio > containerRatio) {
                lp.width = layout_media_player.width
                lp.height = (layout_media_player.width.toFloat() / videoRatio).toInt()
            } else {
                lp.width = (videoRatio * layout_media_player.height.toFloat()).toInt()
                lp.height = layout_media_player.height
            }
            surface.layoutParams = lp
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun surfaceChanged(surfaceholder: SurfaceHolder, i: Int, j: Int, k: Int) {}

    override fun surfaceCreated(surfaceholder: SurfaceHolder) {
        // The player can only be given a display once the surface exists, so it is created here
        // rather than in onCreate.
        preparePlayer()
    }
    override fun surfaceDestroyed(surfaceholder: SurfaceHolder) {
        // The player is released with the surface, and a new one is prepared when the surface
        // comes back.
        releasePlayer()
    }

    private fun prepareLayout() {
        // The container size is unknown before first layout, so this waits for it and then tries
        // to start.
        observeLayout(false)
    }
}
