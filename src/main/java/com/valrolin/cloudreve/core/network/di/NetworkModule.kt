/*
 * Koin singletons: an OkHttpClient with SessionInterceptor added, and a CloudreveApiFactory whose
 * argument Koin resolves by type.
 */
package com.valrolin.cloudreve.core.network.di

import com.valrolin.cloudreve.core.network.*
import okhttp3.*
import org.koin.dsl.*

val networkModule = module {
    single<OkHttpClient> { OkHttpClient.Builder().addInterceptor(SessionInterceptor(get())).build() }
    single { CloudreveApiFactory(get()) }
}
