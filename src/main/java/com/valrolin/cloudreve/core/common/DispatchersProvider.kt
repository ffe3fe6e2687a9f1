/*
 * Lets callers receive coroutine dispatchers by injection instead of referencing Dispatchers
 * directly.
 */
package com.valrolin.cloudreve.core.common

import kotlinx.coroutines.CoroutineDispatcher

interface DispatchersProvider {
    val io: CoroutineDispatcher
    val default: CoroutineDispatcher
    val main: CoroutineDispatcher
}
