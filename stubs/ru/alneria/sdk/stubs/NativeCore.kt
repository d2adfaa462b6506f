/*
 * Loads nativecore on first use and exposes its native channel, future and handle calls to Kotlin.
 */
package ru.alneria.sdk.stubs

/**
 * Stand-in for the SDK's native core, for the tests and the example only: loads the library
 * built from stubs/native_core.c and lets its caller act as the core. Handles are what
 * ChannelImpl, BufferedChannelImpl and FutureImpl are built around.
 */
object NativeCore {
    init {
        System.loadLibrary("nativecore")
    }

    /**
     * A native channel with no current value.
     */
    external fun newChannel(): Long

    external fun newChannelWithValue(value: Any?): Long

    /**
     * Makes the value the channel's current one and pushes it to the connected Kotlin channel.
     */
    external fun send(channel: Long, value: Any?)

    external fun newFuture(): Long

    /**
     * Fails a FutureImpl as the core does, through its private setNativeException.
     */
    external fun failFuture(future: Any, message: String)

    /**
     * Whether the handle has not been disposed yet.
     */
    external fun isLive(handle: Long): Boolean

    /**
     * The last application state reported for the id, or null when none was.
     */
    fun applicationState(nativeId: Long): Boolean? =
        applicationStateNative(nativeId).takeIf { it >= 0 }?.let { it == 1 }

    private external fun applicationStateNative(nativeId: Long): Int
}
