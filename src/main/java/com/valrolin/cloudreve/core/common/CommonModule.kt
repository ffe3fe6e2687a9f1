/*
 * Registers Koin singletons for the coroutine dispatchers and the language controller. The
 * controller receives the Android context that was given to startKoin.
 */
package com.valrolin.cloudreve.core.common

import com.valrolin.cloudreve.core.common.locale.AppLanguageController
import com.valrolin.cloudreve.core.common.locale.DefaultAppLanguageController
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val commonModule = module {
    single<DispatchersProvider> { DefaultDispatchersProvider() }
    single<AppLanguageController> { DefaultAppLanguageController(androidContext()) }
}
