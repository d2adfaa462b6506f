/*
 * Extension properties and helpers so durations read as 5.seconds or 2 * 3.minutes; Java callers
 * see them in the class DurationKt.
 */
@file:JvmName("DurationKt")

package ru.alneria.sdk

val Long.days get() = Duration.ofDays(this)
val Long.hours get() = Duration.ofHours(this)
val Long.milliseconds get() = Duration.ofMilliseconds(this)
val Long.minutes get() = Duration.ofMinutes(this)
val Long.seconds get() = Duration.ofSeconds(this)
val Int.days get() = Duration.ofDays(toLong())
val Int.hours get() = Duration.ofHours(toLong())
val Int.milliseconds get() = Duration.ofMilliseconds(toLong())
val Int.minutes get() = Duration.ofMinutes(toLong())
val Int.seconds get() = Duration.ofSeconds(toLong())
/**
 * On a tie both max and min return b, the second argument.
 */
fun max(a: Duration, b: Duration) = if (a.value > b.value) a else b
fun min(a: Duration, b: Duration) = if (a.value < b.value) a else b
operator fun Int.times(duration: Duration) = duration.times(this)
operator fun Double.times(duration: Duration) = duration.times(this)
