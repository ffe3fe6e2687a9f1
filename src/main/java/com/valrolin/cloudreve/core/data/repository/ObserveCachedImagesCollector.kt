package com.valrolin.cloudreve.core.data.repository

import com.valrolin.cloudreve.core.data.mapper.toDomain
import com.valrolin.cloudreve.core.database.entity.FileEntity
import com.valrolin.cloudreve.core.domain.model.FileNode

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list of cached file entities to domain nodes and passes it on to the wrapped
 * collector.
 */
class ObserveCachedImagesCollector<T>(
    private val collector: FlowCollector<List<FileNode>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val fileEntity = value as List<FileEntity>
        val fileNodes = fileEntity.map { it.toDomain() }
        collector.emit(fileNodes)
    }
}
