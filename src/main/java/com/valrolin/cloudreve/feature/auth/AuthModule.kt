/*
 * Registers AuthViewModel in Koin, resolving its repository from other modules.
 */
package com.valrolin.cloudreve.feature.auth

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

val authModule = module {
    viewModel { AuthViewModel(repository = get()) }
}
