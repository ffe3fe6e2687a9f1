/*
 * Registers one SessionStore singleton built from the application context.
 */
package com.valrolin.cloudreve.core.security.di

import com.valrolin.cloudreve.core.security.*
import org.koin.android.ext.koin.*
import org.koin.dsl.*

val securityModule = module {
    single { SessionStore(androidContext()) }
}
