package com.valrolin.cloudreve.core.data.di

import com.valrolin.cloudreve.core.data.repository.*
import com.valrolin.cloudreve.core.domain.repository.*
import org.koin.dsl.*

val dataModule = module {
    single { DefaultCloudreveRepository(get(), inject(), inject(), get()) }
    single<CloudreveRepository> { get<DefaultCloudreveRepository>() }
}
