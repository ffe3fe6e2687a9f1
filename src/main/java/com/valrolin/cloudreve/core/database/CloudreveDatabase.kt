package com.valrolin.cloudreve.core.database

import androidx.room.*
import com.valrolin.cloudreve.core.database.entity.*

@Database(entities = [FileEntity::class], version = 1, exportSchema = false)
abstract class CloudreveDatabase : RoomDatabase() {
    abstract fun fileDao(): FileDao
}
