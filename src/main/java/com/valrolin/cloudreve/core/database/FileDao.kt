package com.valrolin.cloudreve.core.database

import androidx.room.*
import com.valrolin.cloudreve.core.database.entity.*
import com.valrolin.cloudreve.core.domain.model.*
import kotlinx.coroutines.flow.*

@Dao
abstract class FileDao {
    @Upsert
    abstract suspend fun upsertAll(files: List<FileEntity>)

    @Query("DELETE FROM files WHERE instanceId = :instanceId AND uri IN (:uris)")
    abstract suspend fun deleteByUris(instanceId: String, uris: List<String>)

    @Query("UPDATE files SET thumbnailUrl = :url WHERE instanceId = :instanceId AND uri = :uri")
    abstract suspend fun updateThumbnailUrl(instanceId: String, uri: String, url: String?)

    /** Folders first, then by name. */
    fun observeChildren(instanceId: String, parentUri: String): Flow<List<FileEntity>> =
        observeChildrenFoldersFirst(instanceId, parentUri, FileType.Folder.name)

    /** Newest first. */
    fun observeImages(instanceId: String): Flow<List<FileEntity>> = observeByType(instanceId, FileType.Image.name)

    /** Makes rows the cached children of parentUri: other children are dropped. */
    @Transaction
    open suspend fun replaceChildren(instanceId: String, parentUri: String, files: List<FileEntity>) {
        replace(instanceId, childUris(instanceId, parentUri), files)
    }

    /** Makes rows the cached images: other images are dropped. */
    @Transaction
    open suspend fun replaceImages(instanceId: String, files: List<FileEntity>) {
        replace(instanceId, urisByType(instanceId, FileType.Image.name), files)
    }

    private suspend fun replace(instanceId: String, old: List<String>, files: List<FileEntity>) {
        val kept = files.mapTo(HashSet()) { it.uri }
        old.filterNot(kept::contains).chunked(500).forEach { deleteByUris(instanceId, it) }
        upsertAll(files)
    }

    @Query(
        "SELECT * FROM files WHERE instanceId = :instanceId AND parentUri = :parentUri " +
            "ORDER BY type = :folderType DESC, name COLLATE NOCASE",
    )
    protected abstract fun observeChildrenFoldersFirst(instanceId: String, parentUri: String, folderType: String): Flow<List<FileEntity>>

    @Query("SELECT * FROM files WHERE instanceId = :instanceId AND type = :type ORDER BY createdAtEpochMillis DESC, name")
    protected abstract fun observeByType(instanceId: String, type: String): Flow<List<FileEntity>>

    @Query("SELECT uri FROM files WHERE instanceId = :instanceId AND parentUri = :parentUri")
    protected abstract suspend fun childUris(instanceId: String, parentUri: String): List<String>

    @Query("SELECT uri FROM files WHERE instanceId = :instanceId AND type = :type")
    protected abstract suspend fun urisByType(instanceId: String, type: String): List<String>
}
