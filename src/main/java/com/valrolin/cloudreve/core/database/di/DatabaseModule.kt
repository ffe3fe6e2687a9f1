package com.valrolin.cloudreve.core.database.di

import androidx.room.*
import com.valrolin.cloudreve.core.database.*
import org.koin.android.ext.koin.*
import org.koin.dsl.*

val databaseModule = module {
    single { Room.databaseBuilder(androidContext(), CloudreveDatabase::class.java, "cloudreve.db").build() }
    single { get<CloudreveDatabase>().fileDao() }
}
