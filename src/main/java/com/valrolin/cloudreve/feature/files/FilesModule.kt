package com.valrolin.cloudreve.feature.files

import com.valrolin.cloudreve.core.domain.model.CloudreveUri
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

val filesModule =
    module {
        // runCatching turns a missing start URI or one of another type into the fallback instead
        // of an exception.
        viewModel { params ->
            FilesViewModel(
                repository = get(),
                transferScheduler = get(),
                dispatchers = get(),
                // Falls back to the root folder when no start URI is passed.
                initialPath = runCatching { params.get<CloudreveUri>() }.getOrDefault(CloudreveUri.Root),
            )
        }
    }
