/*
 * Checks AudioFocusManager against the shadow AudioManager for its three policies. The default
 * requests transient focus that may duck, mute requests plain transient focus, and ignore touches
 * nothing; a repeated request or abandon is logged and skipped, and a failed request is logged.
 */
package ru.alneria.sdk.platform

import android.content.Context
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ru.alneria.sdk.Logger

@RunWith(RobolectricTestRunner::class)
class AudioFocusManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val audio = shadowOf(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
    private val manager = AudioFocusManager(context)

    @Before
    fun initLogger() {
        // The system log takes every level and there is no sink; clearing ShadowLog leaves each
        // test only its own lines.
        Logger.init(LogOptions(LogLevel.VERBOSE, LogLevel.OFF, null))
        ShadowLog.clear()
    }

    /**
     * Drops the level and timestamp prefix, keeping the text after "UTC: ".
     */
    private fun logged() = ShadowLog.getLogsForTag("dgis").map { it.msg.substringAfter("UTC: ") }

    @Test
    fun duckPolicyRequestsAndAbandonsFocusOnce() {
        manager.requestFocus()
        val request = audio.lastAudioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.durationHint)
        manager.requestFocus()
        // A second request while focus is held issues no new request, only a log line.
        assertSame(request, audio.lastAudioFocusRequest)

        manager.abandonFocus()
        // The abandon passes the same platform request object that was requested.
        assertSame(request.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
        manager.abandonFocus()
        assertEquals(
            listOf("Redundant AudioFocusManager.requestFocus", "Redundant AudioFocusManager.abandonFocus"),
            logged()
        )
    }

    @Test
    fun mutePolicyRequestsTransientFocusAndLogsAFailure() {
        manager.setAudioFocusPolicy(AudioFocusManager.AUDIO_FOCUS_POLICY_MUTE)
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        manager.requestFocus()
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, audio.lastAudioFocusRequest.durationHint)
        // A failed request is logged with the result name and requestFocus does not throw.
        assertEquals(listOf("AudioFocusManager error: requestAudioFocus - AUDIOFOCUS_REQUEST_FAILED"), logged())
    }

    @Test
    fun ignorePolicyTakesNoFocus() {
        manager.setAudioFocusPolicy(AudioFocusManager.AUDIO_FOCUS_POLICY_IGNORE)
        manager.requestFocus()
        manager.abandonFocus()
        assertNull(audio.lastAudioFocusRequest)
        assertNull(audio.lastAbandonedAudioFocusRequest)
        assertEquals(emptyList<String>(), logged())
    }
}
