/*
 * Registers one TransferScheduler singleton with the application context and three dependencies
 * resolved by Koin.
 */
package com.valrolin.cloudreve.core.transfer.di

import com.valrolin.cloudreve.core.transfer.*
import org.koin.android.ext.koin.*
import org.koin.dsl.*

val transferModule = module {
    single { TransferScheduler(androidContext(), get(), get(), get()) }
}
