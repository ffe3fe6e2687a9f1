/*
 * Assembles Koin dependency modules: a private module builds FilesViewModel with an optional start
 * location taken from creation parameters, and a public list joins it with the core and feature
 * modules.
 */
package com.valrolin.cloudreve.di

import com.valrolin.cloudreve.core.common.commonModule
import com.valrolin.cloudreve.core.data.di.dataModule
import com.valrolin.cloudreve.core.database.di.databaseModule
import com.valrolin.cloudreve.core.domain.model.CloudreveUri
import com.valrolin.cloudreve.core.network.di.networkModule
import com.valrolin.cloudreve.core.security.di.securityModule
import com.valrolin.cloudreve.core.transfer.di.transferModule
import com.valrolin.cloudreve.feature.auth.authModule
import com.valrolin.cloudreve.feature.files.FilesViewModel
import com.valrolin.cloudreve.feature.preview.previewModule
import com.valrolin.cloudreve.feature.settings.settingsModule
import com.valrolin.cloudreve.feature.share.shareModule
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

private val appFilesModule = module {
    // Each get() resolves repository, scheduler and dispatchers from other modules; runCatching
    // turns any failure to read a CloudreveUri parameter, missing or of another type, into the
    // Root default.
    viewModel { params ->
        FilesViewModel(
            repository = get(),
            transferScheduler = get(),
            dispatchers = get(),
            // Falls back to the root when no start location is passed in
            initialPath = runCatching { params.get<CloudreveUri>() }.getOrDefault(CloudreveUri.Root)
        )
    }
}

/**
 * appFilesModule is private, so this list is the only way it leaves the file.
 */
val allCloudreveModules = listOf(
    commonModule,
    securityModule,
    databaseModule,
    dataModule,
    networkModule,
    transferModule,
    authModule,
    appFilesModule,
    previewModule,
    shareModule,
    settingsModule
)
