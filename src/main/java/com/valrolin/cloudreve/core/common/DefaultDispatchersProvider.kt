/*
 * Maps the dispatcher abstraction onto the standard kotlinx.coroutines IO, Default and Main
 * dispatchers.
 */
package com.valrolin.cloudreve.core.common

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class DefaultDispatchersProvider : DispatchersProvider {
    override val io = Dispatchers.IO
    override val default = Dispatchers.Default
    override val main: CoroutineDispatcher = Dispatchers.Main
}
