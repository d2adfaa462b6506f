/*
 * Stores one Android Context for the process, and reading it before it is set throws
 * UninitializedPropertyAccessException.
 */
package ru.alneria.sdk

import android.content.Context

private lateinit var globalApplicationContext: Context

fun getGlobalApplicationContext(): Context = globalApplicationContext

fun setGlobalApplicationContext(context: Context) {
    globalApplicationContext = context
}
