/*
 * Builds derived channels by wrapping a source in a mapping channel, which applies the transform
 * to each value passed through and forwards connect and close to its sources.
 */
package ru.alneria.sdk

fun <T: Any?, R: Any?> Channel<T>.map(transform: (T) -> R): Channel<R> {
    return MappingChannel(this, transform)
}

/**
 * An update on either source recomputes the transform with the other source's current value.
 */
fun <T1: Any?, T2: Any?, R: Any?> mapChannels(source1: StatefulChannel<T1>, source2: StatefulChannel<T2>, transform: (T1, T2) -> R):
        StatefulChannel<R> {
    return MappingStatefulChannel2(source1, source2, transform)
}

/**
 * Keeps the result a StatefulChannel, unlike Channel.map, which yields a plain Channel.
 */
fun <T: Any?, R: Any?> StatefulChannel<T>.map(transform: (T) -> R): StatefulChannel<R> {
    return MappingStatefulChannel(this, transform)
}
