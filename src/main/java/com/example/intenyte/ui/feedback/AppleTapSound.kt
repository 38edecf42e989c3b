package com.example.intenyte.ui.feedback

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.view.HapticFeedbackConstants
import android.view.View
import com.example.intenyte.R

/**
 * The glass tap: a light haptic tick on the tapped view plus the short R.raw.glass_tap sound.
 */
object AppleTapSound {
    private const val VOLUME = 0.6f

    // One pool for the whole app, loaded on the first tap. Loading is asynchronous, so a tap that
    // comes before the sound is ready is played as soon as it is.
    private var soundPool: SoundPool? = null
    private var soundId = 0
    private var loaded = false
    private var playWhenLoaded = false

    fun play(context: Context, view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        val pool = soundPool ?: createPool(context.applicationContext)
        if (loaded) {
            pool.play(soundId, VOLUME, VOLUME, 1, 0, 1f)
        } else {
            playWhenLoaded = true
        }
    }

    private fun createPool(appContext: Context): SoundPool {
        val pool = SoundPool.Builder()
            .setMaxStreams(2)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()
        pool.setOnLoadCompleteListener { p, id, status ->
            if (id == soundId && status == 0) {
                loaded = true
                if (playWhenLoaded) {
                    playWhenLoaded = false
                    p.play(id, VOLUME, VOLUME, 1, 0, 1f)
                }
            }
        }
        soundId = pool.load(appContext, R.raw.glass_tap, 1)
        soundPool = pool
        return pool
    }
}
