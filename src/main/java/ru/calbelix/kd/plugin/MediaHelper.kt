/*
 * Serves photo, gallery, audio and video-note requests from a Capacitor plugin, keeping every
 * pending call and recorder in this singleton's fields. Photo and gallery calls wait in photoCall
 * and galleryCall until the activity result reaches handlePhotoResult or handleGalleryResult.
 * Audio and video share the single recorder field. A non-null videoFile marks the active recording
 * as video, which is how the audio entry points tell the two apart. Recordings and photos are
 * written under cacheDir/kd_media and reported back as a path plus durationMs or webPath.
 */
package ru.calbelix.kd.plugin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import android.media.MediaRecorder
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

import androidx.activity.result.ActivityResult

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall

import java.io.File
import java.io.FileOutputStream

object MediaHelper {
    /**
     * Held until handlePhotoResult consumes it. A second takePhoto before the result replaces it,
     * and only the newer call is answered.
     */
    private var photoCall: PluginCall? = null
    private var galleryCall: PluginCall? = null
    /**
     * Non-null only for a toggle-started recording. It is the call resolved when the recording
     * stops without an explicit call.
     */
    private var audioCall: PluginCall? = null
    private var hostPlugin: Plugin? = null
    /**
     * Shared by audio and video, so at most one recording runs at a time, and null means none.
     */
    private var recorder: MediaRecorder? = null
    private var audioFile: File? = null
    private var audioStartedAt: Long = 0
    private var videoCamera: Camera? = null
    private var videoFile: File? = null
    private var videoStartedAt: Long = 0

    fun takePhoto(plugin: Plugin, call: PluginCall) {
        hostPlugin = plugin
        photoCall = call
        plugin.startActivityForResult(call, Intent(MediaStore.ACTION_IMAGE_CAPTURE), "onPhotoResult")
    }

    fun pickGallery(plugin: Plugin, call: PluginCall) {
        hostPlugin = plugin
        galleryCall = call
        val pick = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
            type = "image/*"
        }
        plugin.startActivityForResult(call, pick, "onGalleryResult")
    }

    /** Toggle: старт / стоп записи */
    fun recordAudio(plugin: Plugin, call: PluginCall) {
        // A running video recording is not the audio toggle's to stop.
        if (videoFile != null) {
            call.reject("already_recording")
            return
        }
        // On a second toggle while audio runs, this call gets the result and the call that started
        // the recording stays unanswered.
        if (recorder != null) {
            stopRecording(call)
            return
        }
        startRecording(plugin, call, resolveStart = false)
    }

    /** Только старт записи */
    fun startAudioRecording(plugin: Plugin, call: PluginCall) {
        if (recorder != null) {
            call.reject("already_recording")
            return
        }
        // Resolves at once with started: true, so the result must be collected later through
        // stopAudioRecording with its own call.
        startRecording(plugin, call, resolveStart = true)
    }

    /** Только стоп записи */
    fun stopAudioRecording(call: PluginCall) {
        if (recorder == null || videoFile != null) {
            call.reject("not_recording")
            return
        }
        stopRecording(call)
    }

    fun startVideoRecording(plugin: Plugin, call: PluginCall) {
        if (recorder != null) {
            call.reject("already_recording")
            return
        }
        try {
            val dir = File(plugin.context.cacheDir, "kd_media").apply { mkdirs() }
            videoFile = File(dir, "video_note_${System.currentTimeMillis()}.mp4")
            // If no camera could be opened this is null, and the recorder is set up without
            // setCamera.
            videoCamera = openFrontCamera()
            // The camera is unlocked so MediaRecorder can take it over. The setters then follow
            // MediaRecorder's required order of sources, output format, encoders and file, then
            // prepare and start.
            videoCamera?.unlock()
            recorder = MediaRecorder().apply {
                videoCamera?.let { setCamera(it) }
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setVideoSource(MediaRecorder.VideoSource.CAMERA)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setVideoSize(480, 480)
                setVideoFrameRate(24)
                setVideoEncodingBitRate(600_000)
                setOutputFile(videoFile!!.absolutePath)
                setOrientationHint(270)
                prepare()
                start()
            }
            videoStartedAt = System.currentTimeMillis()
            // Auto-stop after maxSec, 30 by default, so 30 gives 30000 ms, of this recording only.
            // It passes no call, so nobody receives the result.
            val maxSec = call.getInt("maxDurationSec", 30) ?: 30
            // The timer compares by identity against this instance, so a timer left from an
            // earlier recording cannot stop a newer one.
            val started = recorder
            Handler(Looper.getMainLooper()).postDelayed({
                if (recorder === started && videoFile != null) {
                    stopVideoRecording(null)
                }
            }, maxSec * 1000L)
            val ack = JSObject()
            ack.put("started", true)
            call.resolve(ack)
        } catch (e: Exception) {
            // Releases whatever was created and clears videoFile, so later calls do not see a
            // recording in progress.
            cleanupVideo()
            call.reject("Не удалось начать видеозапись: ${e.message}")
        }
    }

    fun stopVideoRecording(call: PluginCall?) {
        if (recorder == null || videoFile == null) {
            call?.reject("not_recording")
            return
        }
        val duration = System.currentTimeMillis() - videoStartedAt
        try {
            // stop can throw, for example right after start. The error is ignored and the file
            // path is still returned.
            recorder?.stop()
        } catch (_: Exception) {}
        cleanupVideoRecorder()
        val out = JSObject()
        out.put("path", videoFile?.absolutePath ?: "")
        out.put("durationMs", duration)
        call?.resolve(out)
        // Cleared only after the result is built, since it supplies the path.
        videoFile = null
    }

    @Suppress("DEPRECATION")
    private fun openFrontCamera(): Camera? {
        return try {
            val count = Camera.getNumberOfCameras()
            for (i in 0 until count) {
                val info = Camera.CameraInfo()
                Camera.getCameraInfo(i, info)
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return Camera.open(i)
                }
            }
            Camera.open(0)
        } catch (_: Exception) {
            null
        }
    }

    private fun cleanupVideoRecorder() {
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        try {
            // The recorder is released first, then lock takes the camera back from it before the
            // camera itself is released.
            videoCamera?.lock()
            videoCamera?.release()
        } catch (_: Exception) {}
        videoCamera = null
    }

    private fun cleanupVideo() {
        cleanupVideoRecorder()
        videoFile = null
    }

    private fun startRecording(plugin: Plugin, call: PluginCall, resolveStart: Boolean) {
        audioCall = if (resolveStart) null else call
        try {
            val dir = File(plugin.context.cacheDir, "kd_media").apply { mkdirs() }
            audioFile = File(dir, "voice_${System.currentTimeMillis()}.m4a")
            recorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(audioFile!!.absolutePath)
                prepare()
                start()
            }
            audioStartedAt = System.currentTimeMillis()
            // With the default, 120 seconds gives a 120000 ms timer.
            val maxSec = call.getInt("maxDurationSec", 120) ?: 120
            val started = recorder
            Handler(Looper.getMainLooper()).postDelayed({
                if (recorder === started) {
                    // Stops this recording only; resolves the pending toggle call if there is one.
                    stopRecording(null)
                }
            }, maxSec * 1000L)
            if (resolveStart) {
                val ack = JSObject()
                ack.put("started", true)
                call.resolve(ack)
            }
        } catch (e: Exception) {
            // cleanupAudio also clears audioCall, so a failed toggle start leaves no pending call
            // behind.
            call.reject("Не удалось начать запись: ${e.message}")
            cleanupAudio()
        }
    }

    private fun stopRecording(replaceCall: PluginCall?) {
        // An explicit call wins over the pending toggle call. When the timer stops a start-only
        // recording, both are null and the result goes nowhere.
        val target = replaceCall ?: audioCall
        val duration = System.currentTimeMillis() - audioStartedAt
        try {
            recorder?.stop()
        } catch (_: Exception) {}
        cleanupRecorder()
        val out = JSObject()
        out.put("path", audioFile?.absolutePath ?: "")
        out.put("durationMs", duration)
        target?.resolve(out)
        audioCall = null
    }

    private fun cleanupRecorder() {
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
    }

    private fun cleanupAudio() {
        cleanupRecorder()
        audioFile = null
        audioCall = null
    }

    fun handlePhotoResult(result: ActivityResult) {
        val call = photoCall ?: return
        // Cleared before any check, so each result answers the call once.
        photoCall = null
        if (result.resultCode != Activity.RESULT_OK) {
            call.reject("Отменено")
            return
        }
        // Without an output URI the camera app returns only a small bitmap under the "data" extra,
        // which is saved here as a JPEG at quality 88.
        val bitmap = result.data?.extras?.get("data") as? Bitmap
        if (bitmap == null) {
            call.reject("Нет данных фото")
            return
        }
        val ctx = hostPlugin?.context ?: return
        val dir = File(ctx.cacheDir, "kd_media").apply { mkdirs() }
        val file = File(dir, "photo_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        val out = JSObject()
        out.put("path", file.absolutePath)
        out.put("webPath", Uri.fromFile(file).toString())
        call.resolve(out)
    }

    fun handleGalleryResult(result: ActivityResult) {
        val call = galleryCall ?: return
        galleryCall = null
        if (result.resultCode != Activity.RESULT_OK) {
            call.reject("Отменено")
            return
        }
        val uri = result.data?.data
        if (uri == null) {
            call.reject("Нет URI")
            return
        }
        val out = JSObject()
        // The picked content URI is returned unchanged in both fields, and no file is copied.
        out.put("path", uri.toString())
        out.put("webPath", uri.toString())
        call.resolve(out)
    }
}
