package com.valrolin.cloudreve.core.database

import androidx.room.*
import com.valrolin.cloudreve.core.database.entity.*
import kotlinx.coroutines.flow.*

@Database(entities = [FileEntity::class], version = 1, exportSchema = false)
abstract class CloudreveDatabase : RoomDatabase() {
    abstract fun fileDao(): FileDao
}

@Dao
abstract class FileDao {
    @Upsert
    abstract suspend fun upsertAll(files: List<FileEntity>)

    @Query("DELETE FROM files WHERE instanceId = :instanceId AND uri IN (:uris)")
    abstract suspend fun deleteByUris(instanceId: String, uris: List<String>)

    @Query("UPDATE files SET thumbnailUrl = :url WHERE instanceId = :instanceId AND uri = :uri")
    abstract suspend fun updateThumbnailUrl(instanceId: String, uri: String, url: String?)

    @Query(
        "SELECT * FROM files WHERE instanceId = :instanceId AND parentUri = :parentUri ORDER BY type = 'Folder' DESC, name COLLATE NOCASE",
    )
    abstract fun observeChildren(instanceId: String, parentUri: String): Flow<List<FileEntity>>

    @Query("SELECT * FROM files WHERE instanceId = :instanceId AND type = 'Image' ORDER BY createdAtEpochMillis DESC")
    abstract fun observeImages(instanceId: String): Flow<List<FileEntity>>

    @Query("DELETE FROM files WHERE instanceId = :instanceId AND (parentUri = :parentUri OR :parentUri IS NULL AND type = 'Image')")
    protected abstract suspend fun delete(instanceId: String, parentUri: String?)

    @Transaction
    open suspend fun replace(instanceId: String, parentUri: String?, files: List<FileEntity>) {
        delete(instanceId, parentUri)
        upsertAll(files)
    }
}
