package com.valrolin.cloudreve.core.transfer

import android.content.*
import android.content.ContentResolver.SCHEME_CONTENT
import android.net.*
import android.os.*
import android.provider.*
import android.provider.DocumentsContract.Document
import com.valrolin.cloudreve.core.common.*
import com.valrolin.cloudreve.core.data.repository.*
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.core.domain.model.TransferStatus.*
import com.valrolin.cloudreve.core.domain.model.TransferType.*
import com.valrolin.cloudreve.core.network.dto.*
import java.io.*
import java.net.*
import java.util.*
import java.util.concurrent.*
import kotlinx.coroutines.*
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.sync.*
import okhttp3.*
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** In-memory transfer queue; one transfer runs at a time. */
class TransferScheduler(
    private val context: Context,
    private val repository: DefaultCloudreveRepository,
    dispatchers: DispatchersProvider,
) {
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.io)
    private val lock = Mutex()
    private val jobs = ConcurrentHashMap<String, Job>()
    private val http = OkHttpClient()
    private val _tasks = MutableStateFlow<List<TransferTask>>(emptyList())
    val tasks: StateFlow<List<TransferTask>> = _tasks

    fun enqueueUploads(parent: CloudreveUri, sourceUris: List<String>) = sourceUris.forEach {
        start(add(TransferTask(newId(), Upload, meta(Uri.parse(it)).name, it, parent.value)), ::upload)
    }

    fun enqueueDirectoryUpload(parent: CloudreveUri, treeUri: String) {
        val uri = Uri.parse(treeUri)
        scope.launch {
            runCatching { uploadFolder(if (uri.scheme == SCHEME_CONTENT) document(uri, docId(uri)) else uri, parent) }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    add(TransferTask(newId(), Upload, uri.lastPathSegment ?: treeUri, treeUri, parent.value, Failed, error = e.message))
                }
        }
    }

    fun enqueueDownload(file: FileNode) {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        val task = TransferTask(newId(), Download, file.name, file.uri.value, File(dir, file.name).path, totalBytes = file.size)
        start(add(task)) { download(file, it) }
    }

    /** Restarts each unfinished upload from byte 0 with a new session, keeping its id. */
    suspend fun retryUploads(tasks: List<TransferTask>) = tasks.map { it.id }.forEach { id ->
        if (find(id)?.run { type == Upload && status != Completed } != true) return@forEach
        jobs.remove(id)?.cancelAndJoin()
        find(id)?.let { deleteSession(it) }
        update(id) { it.copy(status = Queued, bytesDone = 0, uploadSessionId = null, uploadUri = null, error = null) }
        find(id)?.let { start(it, ::upload) }
    }

    suspend fun deleteTransfers(ids: List<String>) {
        val idSet = ids.toSet()
        idSet.forEach { jobs.remove(it)?.cancelAndJoin() }
        _tasks.getAndUpdate { list -> list.filterNot { it.id in idSet } }.filter { it.id in idSet }.forEach { deleteSession(it) }
    }

    private fun newId() = UUID.randomUUID().toString()

    private fun add(task: TransferTask) = task.also { _tasks.update { list -> list + task } }

    private fun find(id: String) = _tasks.value.firstOrNull { it.id == id }

    private fun update(id: String, change: (TransferTask) -> TransferTask) =
        _tasks.update { list -> list.map { if (it.id == id) change(it) else it } }

    private fun start(task: TransferTask, run: suspend (TransferTask) -> Unit) {
        jobs[task.id] = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            lock.withLock {
                try {
                    yield()
                    update(task.id) { it.copy(status = Running, error = null) }
                    run(task)
                    update(task.id) { it.copy(status = Completed) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    update(task.id) { it.copy(status = Failed, error = e.message ?: e.javaClass.simpleName) }
                }
            }
        }
    }

    private suspend fun upload(task: TransferTask) {
        val source = Uri.parse(task.source)
        val meta = meta(source)
        val size = meta.size ?: throw CloudreveException.Network("Unknown size of ${task.name}")
        update(task.id) { it.copy(bytesDone = 0, totalBytes = size) }
        val api = repository.apiFactory.value.uploadApi(repository.activeBaseUrl())
        val uri = CloudreveUri(task.target).child(task.name).value
        val session = api.createUploadSession(CreateUploadSessionRequest(uri, size, meta.modified, meta.mimeType)).unwrap()
        update(task.id) { it.copy(uploadSessionId = session.sessionId, uploadUri = session.uri ?: uri) }
        val chunk = if (session.chunkSize > 0) session.chunkSize else maxOf(size, 1)
        val count = if (size == 0L) 1 else ((size + chunk - 1) / chunk).toInt()
        DataInputStream(open(source)).use { input ->
            for (index in 0 until count) {
                val end = minOf((index + 1) * chunk, size)
                val bytes = ByteArray((end - index * chunk).toInt()).also(input::readFully)
                api.uploadChunk(session.sessionId, index, bytes.toRequestBody(OCTET_STREAM)).unwrapUnit()
                update(task.id) { it.copy(bytesDone = end) }
            }
        }
        runCatching { repository.refreshFiles(CloudreveUri(task.target)) }
    }

    private suspend fun download(file: FileNode, task: TransferTask) {
        val request = Request.Builder().url(repository.getDownloadUrl(file.uri)).build()
        http.newCall(request).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) throw CloudreveException.Network("HTTP ${response.code}")
            if (body.contentType()?.subtype == "json" && file.mimeType?.endsWith("json") != true) {
                throw CloudreveException.Api(-1, body.string())
            }
            val total = body.contentLength().takeIf { it >= 0 } ?: file.size
            var done = 0L
            val buffer = ByteArray(64 * 1024)
            File(task.target).outputStream().use { output ->
                body.byteStream().use { input ->
                    while (true) {
                        val read = input.read(buffer).takeIf { it >= 0 } ?: break
                        output.write(buffer, 0, read)
                        done += read
                        currentCoroutineContext().ensureActive()
                        update(task.id) { it.copy(bytesDone = done, totalBytes = maxOf(total, done)) }
                    }
                }
            }
        }
    }

    private suspend fun uploadFolder(dir: Uri, remote: CloudreveUri) {
        val name = meta(dir).name
        try {
            repository.createFolder(remote, name)
        } catch (e: CloudreveException.Api) {
            if (e.code != OBJECT_EXISTS) throw e
        }
        val (folders, files) = children(dir).partition { it.second }
        enqueueUploads(remote.child(name), files.map { it.first.toString() })
        folders.forEach { uploadFolder(it.first, remote.child(name)) }
    }

    /** (uri, isDirectory) of each entry of a file:// directory or a SAF tree document. */
    private fun children(dir: Uri): List<Pair<Uri, Boolean>> = if (dir.scheme != SCHEME_CONTENT) {
        File(dir.path!!).listFiles().orEmpty().sorted().map { Uri.fromFile(it) to it.isDirectory }
    } else {
        val columns = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE)
        context.contentResolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(dir, docId(dir)), columns, null, null, null)
            ?.use { c -> generateSequence { if (c.moveToNext()) document(dir, c.getString(0)) to (c.getString(1) == Document.MIME_TYPE_DIR) else null }.toList() }
            .orEmpty()
    }

    private fun document(tree: Uri, id: String) = DocumentsContract.buildDocumentUriUsingTree(tree, id)

    /** The document id of ".../tree/<id>" or ".../tree/<id>/document/<id>". */
    private fun docId(uri: Uri) = uri.pathSegments.let { it.getOrNull(3) ?: it[1] }

    private fun open(uri: Uri) = if (uri.scheme == SCHEME_CONTENT) {
        context.contentResolver.openInputStream(uri) ?: throw CloudreveException.Network("Cannot open $uri")
    } else File(uri.path!!).inputStream()

    private fun meta(uri: Uri): Meta {
        if (uri.scheme != SCHEME_CONTENT) {
            val file = File(uri.path!!)
            return Meta(file.name, file.length(), file.lastModified(), URLConnection.guessContentTypeFromName(file.name))
        }
        val columns = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val row = runCatching {
            context.contentResolver.query(uri, columns, null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) to c.getLong(1).takeUnless { c.isNull(1) } else null
            }
        }.getOrNull()
        val name = row?.first ?: uri.lastPathSegment.orEmpty().substringAfterLast('/').substringAfterLast(':')
        val mimeType = context.contentResolver.getType(uri) ?: URLConnection.guessContentTypeFromName(name)
        return Meta(name, row?.second, System.currentTimeMillis(), mimeType)
    }

    private class Meta(val name: String, val size: Long?, val modified: Long, val mimeType: String?)

    private suspend fun deleteSession(task: TransferTask) {
        if (task.type != Upload || task.status == Completed) return
        val sessionId = task.uploadSessionId ?: return
        runCatching {
            repository.apiFactory.value.uploadApi(repository.activeBaseUrl())
                .deleteUploadSession(DeleteUploadSessionRequest(sessionId, task.uploadUri ?: task.target)).unwrapUnit()
        }
    }

    private companion object {
        const val OBJECT_EXISTS = 40004
        val OCTET_STREAM = "application/octet-stream".toMediaType()
    }
}
