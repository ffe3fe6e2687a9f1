/*
 * Starts the Koin container with the app's modules when the application is created, and acts as
 * Coil's singleton image loader factory. The loader takes its OkHttp client out of that container,
 * so image downloads go through the same HTTP client as the rest of the app.
 */
package com.valrolin.cloudreve

import android.app.Application
import android.content.Context
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import com.valrolin.cloudreve.di.allCloudreveModules
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin

class CloudreveApplication : Application(), SingletonImageLoader.Factory {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@CloudreveApplication)
            modules(allCloudreveModules)
        }
    }

    override fun newImageLoader(context: PlatformContext): ImageLoader {
        // This reads from Koin's global container, so it only works once onCreate has run
        // startKoin. Coil builds the singleton loader lazily, the first time it is used.
        val okHttpClient: OkHttpClient = GlobalContext.get().get()
        val networkFetcherFactory = OkHttpNetworkFetcherFactory(callFactory = { okHttpClient })
        return ImageLoader.Builder(context)
            .components {
                // Reuse the app's OkHttp client for image downloads.
                add(networkFetcherFactory, Uri::class)
            }
            .build()
    }
}
