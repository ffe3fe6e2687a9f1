/*
 * Exposes a flow of cached entity lists as a flow of file nodes, with mapping done per emission
 * through ObserveCachedImagesCollector.
 */
package com.valrolin.cloudreve.core.data.repository

import com.valrolin.cloudreve.core.database.entity.FileEntity
import com.valrolin.cloudreve.core.domain.model.FileNode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveCachedImagesFlow(
    private val source: Flow<List<FileEntity>>,
) : Flow<List<FileNode>> {
    override suspend fun collect(collector: FlowCollector<List<FileNode>>) {
        source.collect(ObserveCachedImagesCollector(collector))
    }
}
