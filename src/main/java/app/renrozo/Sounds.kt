/*
 * Loads four named WAV assets into a SoundPool and plays them by name at a fixed volume. play
 * ignores unknown names, sounds that are not loaded yet, and calls made while enabled is false.
 */
package app.renrozo

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

class Sounds(context: Context) {
    private val pool = SoundPool.Builder()
        .setMaxStreams(3)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()
    private val ready = mutableSetOf<Int>()
    /**
     * Registered before the sounds initializer runs, so no load completion is missed; only status
     * 0 marks a sound playable.
     */
    init {
        pool.setOnLoadCompleteListener { _, id, status -> if (status == 0) ready += id }
    }
    private val sounds = listOf("select", "correct", "incorrect", "complete").associateWith { name ->
        context.assets.openFd("sounds/$name.wav").use { pool.load(it, 1) }
    }
    var enabled = true

    fun play(name: String) {
        val sound = sounds[name] ?: return
        if (!enabled || sound !in ready) return
        pool.play(sound, 0.45f, 0.45f, 1, 0, 1f)
    }

    fun close() = pool.release()
}
