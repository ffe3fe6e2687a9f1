package com.valrolin.cloudreve.core.data.repository

import com.valrolin.cloudreve.core.data.mapper.toDomain
import com.valrolin.cloudreve.core.database.entity.FileEntity
import com.valrolin.cloudreve.core.domain.model.FileNode

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list of cached file entities to domain nodes and passes it on to the wrapped
 * collector.
 */
class ObserveCachedImagesCollector(
    private val collector: FlowCollector<List<FileNode>>,
) : FlowCollector<List<FileEntity>> {
    override suspend fun emit(value: List<FileEntity>) {
        collector.emit(value.map { it.toDomain() })
    }
}
