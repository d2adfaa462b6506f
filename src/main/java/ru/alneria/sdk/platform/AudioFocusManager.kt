/*
 * Requests and releases system audio focus around playback, with the strength of the request set
 * by a configurable policy. requestFocus and abandonFocus must alternate, and the playing flag
 * makes repeated calls log a warning and do nothing. The policy is turned into a duration hint at
 * request time, and that hint is stored. On API 26 and later a stored AudioFocusRequest is used;
 * older devices use the legacy listener-based calls.
 */
package ru.alneria.sdk.platform

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

import androidx.annotation.RequiresApi

import ru.alneria.sdk.Logger

class AudioFocusManager(applicationContext: Context) {
    private val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Focus changes are ignored. The listener exists because both focus APIs take one, and the
     * legacy abandon call matches the earlier request by this listener.
     */
    private val audioFocusChangeListener = object : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
        }
    }

    /**
     * Any result other than GRANTED is only logged, including DELAYED, and the caller carries on.
     */
    private fun checkError(prefix: String, result: Int) = when (result) {
        AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> Unit
        else -> Logger.e(
            "AudioFocusManager error: $prefix - ${when(result) {
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> "AUDIOFOCUS_REQUEST_FAILED"
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> "AUDIOFOCUS_REQUEST_DELAYED"
                else -> "<unknown>"
            }}")
    }

    /**
     * This is set only on API 26 and later, by requestFocus, and is cleared after it is abandoned.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * This flag is set before the system call, so a request that was denied or skipped still
     * counts as playing until abandonFocus.
     */
    private var playing = false

    /**
     * A null hint, from IGNORE or an unknown value, means no focus is requested at all.
     */
    private fun makeAudioFocusDurationHint() = when (systemAudioPolicy) {
        AUDIO_FOCUS_POLICY_IGNORE -> null
        AUDIO_FOCUS_POLICY_MUTE -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        AUDIO_FOCUS_POLICY_DUCK -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
        else -> {
            Logger.e("Unknown system sound policy value: $systemAudioPolicy")
            null
        }
    }

    private val audioFocusStreamType = AudioManager.STREAM_MUSIC

    /**
     * This holds the hint used by the last requestFocus. If it is null, abandonFocus makes no
     * system call, so changing the policy between request and abandon does not change which
     * release is made.
     */
    private var audioFocusDurationHint: Int? = null

    /**
     * The value is not checked here. It takes effect on the next requestFocus, and an unknown
     * value is logged and treated as IGNORE at that point.
     */
    fun setAudioFocusPolicy(policy: Int) {
        systemAudioPolicy = policy
    }

    fun abandonFocus() {
        if (!playing) {
            Logger.w("Redundant AudioFocusManager.abandonFocus")
            return
        }
        playing = false

        audioFocusDurationHint?.let {
            if (hasAudioFocusRequestAPI) {
                audioFocusRequest?.let {
                    checkError("abandonAudioFocusRequest", audioManager.abandonAudioFocusRequest(it))
                    audioFocusRequest = null
                    return
                }
            } else {
                checkError("abandonAudioFocus", audioManager.abandonAudioFocus(audioFocusChangeListener))
            }
        }
    }

    fun requestFocus() {
        if (playing) {
            Logger.w("Redundant AudioFocusManager.requestFocus")
            return
        }
        playing = true

        audioFocusDurationHint = makeAudioFocusDurationHint()?.also { audioDurationHint ->
            if (hasAudioFocusRequestAPI) {
                // The request describes the audio as speech for navigation guidance and uses the
                // hint as its gain type, for example TRANSIENT_MAY_DUCK under the DUCK policy.
                audioFocusRequest = AudioFocusRequest.Builder(audioDurationHint)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .build()
                checkError("requestAudioFocus", audioManager.requestAudioFocus(audioFocusRequest!!))
            } else {
                // The legacy request has no audio attributes, so it names the music stream
                // instead.
                audioManager.requestAudioFocus(
                    audioFocusChangeListener,
                    audioFocusStreamType,
                    audioDurationHint
                ).let { checkError("requestAudioFocus", it) }
            }
        }
    }

    /**
     * Until setAudioFocusPolicy is called, requests use TRANSIENT_MAY_DUCK.
     */
    private var systemAudioPolicy = AUDIO_FOCUS_POLICY_DUCK

    companion object {
        const val AUDIO_FOCUS_POLICY_IGNORE = 0
        const val AUDIO_FOCUS_POLICY_MUTE = 1
        const val AUDIO_FOCUS_POLICY_DUCK = 2

        /**
         * The API level is read once and shared by all instances.
         */
        private val hasAudioFocusRequestAPI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }
}
