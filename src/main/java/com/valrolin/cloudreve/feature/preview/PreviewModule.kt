/*
 * Registers preview repositories as singletons and preview view models for Koin, resolving each
 * constructor argument by type.
 */
package com.valrolin.cloudreve.feature.preview

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

val previewModule = module {
    single { CloudreveAlbumRepository(get(), get()) }
    single { AlbumSyncNotificationController(get()) }
    viewModel { AlbumViewModel(get(), get(), get()) }
    viewModel { params -> ImagePreviewViewModel(get(), get(), get(), params.get()) }
    // params.get() supplies MusicPlayerArgs at injection time.
    viewModel { params -> MusicPlayerViewModel(get(), get(), get(), get(), params.get()) }
}
