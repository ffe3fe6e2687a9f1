package com.valrolin.cloudreve.core.database.entity

import androidx.room.*

@Entity(tableName = "files", primaryKeys = ["instanceId", "uri"], indices = [Index("instanceId", "parentUri")])
data class FileEntity(
    val instanceId: String,
    val uri: String,
    val parentUri: String?,
    val name: String,
    val type: String,
    val size: Long,
    val mimeType: String?,
    val updatedAtEpochMillis: Long,
    val createdAtEpochMillis: Long,
    val thumbnailUrl: String?,
)
