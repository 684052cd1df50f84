/*
 * Records voice messages from a press-and-hold button and plays audio files back with progress
 * reports. init registers the manager as the button's long-click and touch listener. A long press
 * asks for permissions if needed and starts a MediaRecorder writing to a new file; lifting the
 * finger stops it and passes the file Uri to OnRecordListener. Each playAudio or resume call
 * builds a fresh MediaPlayer, prepares it asynchronously and reports its position once a second
 * through MediaPlayerCallback, using a Timer that posts to a Handler. safeDestroy tears down the
 * recorder, the timers and the player together.
 */
package com.torratec.lymouser.chatutils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_UP
import android.view.SoundEffectConstants
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.fondesa.kpermissions.request.PermissionRequest
import com.torratec.lymouser.utils.LMLog
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import rx.Subscription

class AudioMessageManager(var context: Activity) : View.OnTouchListener, View.OnLongClickListener {
    private val TAG = "AudioMessageManager"

    /**
     * Built lazily on first access and then reused for every permission prompt.
     */
    val recordAudioRequest: PermissionRequest by lazy {
        context.permissionsBuilder(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .build()
    }

    private var recorder: MediaRecorder? = null
    /**
     * Absolute path of the current recording; startRecording sets it and stopRecording reads it to
     * build the Uri.
     */
    private var outputPath:String?=null
    /**
     * True from a successful recorder start until stopRecording; it keeps a second long press from
     * starting another recorder, and a finger lift only stops a running one.
     */
    private var recording = false
    /**
     * Set on the first long press and never cleared, so from then on every ACTION_UP runs the
     * stop-and-shrink branch in onTouch.
     */
    private var longPressed = false

    private var mMediaPlayer: MediaPlayer? = null

    private var timer: Timer? = null //emits the playback position to the callback

    private var timerTask: TimerTask? = null

    /**
     * Bound to the looper of the thread that called startProgressTimer, so the Timer's background
     * ticks reach the callback on that thread.
     */
    private var mHandler: Handler? = null


    private var mAudioRunnable: AudioRunnable?= null


    /**
     * Receives playback events; each playAudio call replaces it and resume reuses it.
     */
    private var mediaPlayerCallback: MediaPlayerCallback? = null

    private var recordListener: OnRecordListener?=null;

    interface OnRecordListener{
        fun onRecordFinish(uri:Uri)
        fun onRecordStarted()
    }


    /**
     * Durations and positions are in milliseconds, as MediaPlayer reports them.
     */
    interface MediaPlayerCallback {
        fun onMediaReady(duration: Int)
        fun onProgress(progress: Int)
        fun onPauseAudio()
        fun onResumeAudio()
        fun onComplete()
    }

    /**
     * Below API 23 permissions are granted at install time, so this returns true there; from M
     * both recording and storage must be granted.
     */
    fun hasRecordPermissions(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val resultRec = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
            val resultExt = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return   resultRec == PackageManager.PERMISSION_GRANTED && resultExt==PackageManager.PERMISSION_GRANTED
        }


        return true

    }



    inner class AudioRunnable : Runnable {

        /**
         * Reports 0 once the player has been released.
         */
        override fun run() {
           mediaPlayerCallback?.onProgress(mMediaPlayer?.currentPosition?:0)
        }
    }

    /**
     * Cancels the Timer first so no new ticks are posted, then removes any AudioRunnable already
     * queued; when nothing is running it does nothing.
     */
    fun stopTimers() {
        timer?.cancel()
        timer = null
        timerTask?.cancel()
        timerTask = null

        mHandler?.removeCallbacks(mAudioRunnable)
        mHandler = null
    }

    fun startProgressTimer() {
        // Clearing the old ticker first keeps one alive at a time; otherwise two timers would each
        // report progress every second.
        stopTimers()
        mHandler = Handler()
        mAudioRunnable = AudioRunnable()
        timerTask = object : TimerTask() {
            override fun run() {
                mHandler?.post(mAudioRunnable)
            }
        }
        timer = Timer()
        // The first tick runs with no delay and later ticks follow every 1000 ms, so onProgress
        // fires at once and then about once per second.
        timer?.scheduleAtFixedRate(timerTask, 0, 1000)
    }

    fun isPlaying(): Boolean {

        // Checks for null first because the player is released on completion and between tracks.
        return mMediaPlayer !=null && mMediaPlayer!!.isPlaying
    }

    fun pause(){
        mMediaPlayer?.pause()
        stopTimers()
        mediaPlayerCallback?.onPauseAudio()
    }


    fun releaseMediaPlayer() {
        mMediaPlayer?.apply {
            stop()
            reset()
            release()
        }
        mMediaPlayer = null
    }

    fun playAudio(path: String, mediaPlayerCallback: MediaPlayerCallback) {
        try {
            this.mediaPlayerCallback = mediaPlayerCallback
            // Stops and frees any earlier player before building the new one, so only one clip
            // plays at a time.
            releaseMediaPlayer()
            mMediaPlayer = MediaPlayer()
            mMediaPlayer?.setOnCompletionListener {
                mediaPlayerCallback.onComplete()
                stopTimers()
                releaseMediaPlayer()
            }


            mMediaPlayer?.setDataSource(path)
            // start runs in onPrepared because prepareAsync returns before the source is ready.
            mMediaPlayer?.setOnPreparedListener {
                mMediaPlayer?.start()
                mediaPlayerCallback.onMediaReady(mMediaPlayer?.duration ?:0)
            }
            mMediaPlayer?.prepareAsync()
            // The timer starts before preparation finishes, so the first ticks read the position
            // of a player that has not started yet.
            startProgressTimer()

        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the player from path and moves to position (milliseconds) once it is prepared,
     * reporting to the callback stored by the last playAudio.
     */
    fun resume(path: String, position: Int) {
        try {

            releaseMediaPlayer()
            mMediaPlayer = MediaPlayer()
            mMediaPlayer?.setOnCompletionListener {
                mediaPlayerCallback?.onComplete()
                stopTimers()
                releaseMediaPlayer()
            }


            mMediaPlayer?.setDataSource(path)
            mMediaPlayer?.setOnPreparedListener {
                mMediaPlayer?.start()
                mMediaPlayer?.seekTo(position)
                mediaPlayerCallback?.onResumeAudio()
            }
            mMediaPlayer?.prepareAsync()
            startProgressTimer()

        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun startRecording() {

        try {

            var uri = Environment.getExternalStorageDirectory();
            // The name carries the current time in milliseconds, so each recording gets its own
            // file unless two start in the same millisecond.
            outputPath = uri.absolutePath+"/LymoDriver/lymo_" + Date().time+ ".mp4"

            // The folder has to exist before prepare, which can otherwise fail to open the output
            // file.
            createFolder("LymoDriver")

           recorder = MediaRecorder()
           recorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
           // The output format and encoder must be set after setAudioSource and before prepare, in
           // the order MediaRecorder requires.
           recorder!!.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
           recorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder!!.setOutputFile(outputPath)
            recorder!!.setAudioEncodingBitRate(64000)

            recorder!!.prepare()
            recorder!!.start()
            recording = true

            recordListener?.onRecordStarted()

        } catch (e: IllegalStateException) {
            LMLog.logError(TAG,e.toString())
            releaseRecorder()
        } catch (e: IOException) {
           LMLog.logError(TAG,e.toString())
            releaseRecorder()
        }

    }


    fun createFolder(fname: String) {
        var fullpath = Environment.getExternalStorageDirectory().toString()+"/"+fname;

        val folder = File(fullpath)
        if (!folder.exists()) {
            // mkdir creates only the last directory, which is enough here because its parent is
            // the storage root.
            folder.mkdir()
        }

    }

    /**
     * When permissions are missing, recording starts from the accepted callback once the user
     * grants them; a denial starts nothing.
     */
    fun startRecordingWithPermission(){
        if(hasRecordPermissions()){
            startRecording()
        }else{
            recordAudioRequest.acceptedListener(object : PermissionRequest.AcceptedListener {
                override fun onPermissionsAccepted(permissions: Array<out String>) {
                    startRecording()
                }
            })
            recordAudioRequest.send();
        }
    }


    private fun releaseRecorder() {
        recorder?.release()
        recorder = null
    }

    /**
     * Clears recording before stop so onTouch does not stop it again. If stop throws, for example
     * when almost no audio was captured, the recorder is released and onRecordFinish is not
     * called.
     */
    fun stopRecording() {
        try {
            if (recorder != null) {
                recording = false
                recorder!!.stop();
                recorder!!.reset();   // You can reuse the object by going back to setAudioSource() step
                recorder!!.release(); // Now the object cannot be reused
                recorder = null;
                val audioFile = File(outputPath)
                recordListener?.onRecordFinish(Uri.fromFile(audioFile));

            }
        }catch (ex:Exception){
            releaseRecorder()

        }

    }


    /**
     * The button does not react until this is called; with a null listener, recordings finish
     * without notifying anyone.
     */
    fun init(recordButton:View,onRecordListener: OnRecordListener?){
        this.recordListener = onRecordListener
        recordButton.setOnLongClickListener(this);
        recordButton.setOnTouchListener(this);
    }


    /**
     * Returning true consumes the long click, so no ordinary click follows.
     */
    override fun onLongClick(v: View?): Boolean {
        longPressed = true
        LMLog.logError(TAG, "On Long Click")
        if (!recording) {
            startRecordingWithPermission()
        }
        val viewParent = v?.parent
        // Clipping is turned off for up to three ancestor levels so the button, scaled to 1.4x,
        // can draw outside its parents' bounds.
        if (viewParent is ViewGroup) {
            viewParent.clipChildren = false
            viewParent.clipToPadding = false
            if (viewParent.parent is ViewGroup) {
                val viewParentInner = viewParent.parent as ViewGroup
                viewParentInner.clipChildren = false
                viewParentInner.clipToPadding = false
                if (viewParentInner.parent is ViewGroup) {
                    val viewParentInner2 = viewParentInner.parent as ViewGroup
                    viewParentInner2.clipToPadding = false

                    viewParentInner2.clipChildren = false
                }
            }
        }

        v?.animate()?.scaleX(1.4f)?.scaleY(1.4f)?.start()
        v?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)

        v?.playSoundEffect(SoundEffectConstants.CLICK)



        return true
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Forwards the event to the view so its own press handling, including long-press
        // detection, still runs.
        v?.onTouchEvent(event)
        if (event?.action == ACTION_UP && longPressed) {

            LMLog.logError(TAG, "On Long Click End")
            if (recording) {
                stopRecording()
            }

            v?.animate()?.scaleX(1.0f)?.scaleY(1.0f)?.start()
        }

        return false
    }

    /**
     * Stops any recording, which still delivers its file to the listener. Then it stops the timers
     * and the player and drops the playback callback.
     */
    fun safeDestroy(){
        subscription?.apply {
            if(this.isUnsubscribed){
                unsubscribe();
            }
        }
        stopRecording()
        stopTimers()
        releaseMediaPlayer()
        mediaPlayerCallback = null
    }

    private var subscription:Subscription? = null
}
