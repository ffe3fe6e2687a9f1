/*
 * Wraps a flow of cached file rows so collectors receive domain nodes instead: collecting
 * DomainFileFlow collects the source through DomainFileCollector, which maps each list and
 * forwards it.
 */
package com.valrolin.cloudreve.core.data.repository

import com.valrolin.cloudreve.core.data.mapper.toDomain
import com.valrolin.cloudreve.core.database.entity.FileEntity
import com.valrolin.cloudreve.core.domain.model.FileNode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DomainFileFlow(
    private val source: Flow<List<FileEntity>>,
) : Flow<List<FileNode>> {
    override suspend fun collect(collector: FlowCollector<List<FileNode>>) {
        // Each collect starts a new collection of the source, so the flow stays cold.
        source.collect(DomainFileCollector(collector))
    }
}

// Maps each emitted list of cached entities to domain nodes before passing it downstream.
private class DomainFileCollector(
    private val downstream: FlowCollector<List<FileNode>>,
) : FlowCollector<List<FileEntity>> {
    override suspend fun emit(value: List<FileEntity>) {
        downstream.emit(value.map { it.toDomain() })
    }
}
