/*
 * Runs uploads and downloads in the background and publishes every transfer as a TransferTask in a
 * StateFlow list. Each enqueue adds a task and launches a job, and a shared Mutex lets only one
 * job transfer at a time. Uploads open a server upload session and send the source in fixed-size
 * chunks. Downloads fetch a URL from the repository and stream it into app storage. A folder
 * upload walks a local or document tree, creates the remote folders and enqueues one upload task
 * per file.
 */
package com.valrolin.cloudreve.core.transfer

import android.content.*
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
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.sync.*
import okhttp3.*
import okhttp3.RequestBody.Companion.toRequestBody

class TransferScheduler(
    private val context: Context,
    private val repository: DefaultCloudreveRepository,
    dispatchers: DispatchersProvider,
    private val client: OkHttpClient,
) {
    /**
     * SupervisorJob keeps one failed transfer from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.io)
    private val lock = Mutex()
    /**
     * Task id to running job, so retry and delete can cancel a transfer before changing its task.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    private val _tasks = MutableStateFlow<List<TransferTask>>(emptyList())
    val tasks: StateFlow<List<TransferTask>> = _tasks

    fun enqueueUploads(parent: CloudreveUri, sourceUris: List<String>) = sourceUris.forEach {
        start(TransferTask(newId(), Upload, name(Uri.parse(it)), it, parent.value), ::upload)
    }

    fun enqueueDirectoryUpload(parent: CloudreveUri, treeUri: String) {
        val uri = Uri.parse(treeUri)
        scope.launch {
            // A content tree URI is first turned into the document URI of its root so its name and
            // children can be queried. If the walk fails, one Failed task named after the tree URI
            // is added, and tasks already enqueued keep running.
            runCatching { uploadFolder(if (uri.scheme == "content") document(uri, docId(uri)) else uri, parent) }.onFailure {
                _tasks.update { list -> list + TransferTask(newId(), Upload, treeUri, treeUri, parent.value, Failed, error = it.message) }
            }
        }
    }

    fun enqueueDownload(file: FileNode) {
        // Falls back to internal storage when external files are unavailable; the remote name is
        // reused, so a later download with the same name overwrites the file.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        start(TransferTask(newId(), Download, file.name, file.uri.value, File(dir, file.name).path)) { download(file, it) }
    }

    /**
     * Completed uploads are skipped. Each other task has its job cancelled and awaited and its
     * server session deleted, then restarts from byte 0 under the same id.
     */
    suspend fun retryUploads(tasks: List<TransferTask>) = tasks.filter { it.type == Upload && it.status != Completed }.forEach { task ->
        jobs.remove(task.id)?.cancelAndJoin()
        deleteSession(task)
        start(task.copy(status = Queued, bytesDone = 0, uploadSessionId = null, error = null), ::upload)
    }

    suspend fun deleteTransfers(ids: List<String>) {
        ids.forEach { jobs.remove(it)?.cancelAndJoin() }
        // getAndUpdate returns the list as it was before removal, so the removed tasks can still
        // have their upload sessions deleted.
        _tasks.getAndUpdate { list -> list.filterNot { it.id in ids } }.filter { it.id in ids }.forEach { deleteSession(it) }
    }

    private fun newId() = UUID.randomUUID().toString()

    private fun update(id: String, change: (TransferTask) -> TransferTask) =
        _tasks.update { list -> list.map { if (it.id == id) change(it) else it } }

    private fun start(task: TransferTask, run: suspend (TransferTask) -> Unit) {
        // Dropping any entry with the same id makes a retry replace its old task, which moves to
        // the end of the list.
        _tasks.update { list -> list.filterNot { it.id == task.id } + task }
        // The task stays Queued until the lock is free. runCatching catches every throwable from
        // run, so a failure ends as Failed with its message and never reaches the scope.
        jobs[task.id] = scope.launch {
            lock.withLock {
                update(task.id) { it.copy(status = Running) }
                val error = runCatching { run(task) }.exceptionOrNull()
                update(task.id) { it.copy(status = if (error == null) Completed else Failed, error = error?.message) }
            }
        }
    }

    private suspend fun upload(task: TransferTask) {
        val source = Uri.parse(task.source)
        val size = if (source.scheme == "file") File(source.path!!).length() else query(source, OpenableColumns.SIZE).toLong()
        update(task.id) { it.copy(totalBytes = size) }
        val api = repository.apiFactory.value.uploadApi(repository.activeBaseUrl())
        val uri = CloudreveUri(task.target).child(task.name).value
        val request = CreateUploadSessionRequest(uri, size, System.currentTimeMillis(), URLConnection.guessContentTypeFromName(task.name))
        val session = api.createUploadSession(request).unwrap()
        // The session id and remote URI are stored on the task so deleteSession can remove the
        // session later.
        update(task.id) { it.copy(uploadSessionId = session.sessionId, uploadUri = uri) }
        // A chunk size of 0 or less means one chunk covering the file, at least 1 byte so the
        // division below never divides by zero.
        val chunk = session.chunkSize.takeIf { it > 0 } ?: maxOf(size, 1)
        DataInputStream(context.contentResolver.openInputStream(source)).use { input ->
            for (index in 0 until maxOf(1, ((size + chunk - 1) / chunk).toInt())) {
                val end = minOf((index + 1) * chunk, size)
                // readFully fills the whole array or throws EOFException, so a source shorter than
                // the reported size fails the task.
                val bytes = ByteArray((end - index * chunk).toInt()).also(input::readFully)
                api.uploadChunk(session.sessionId, index, bytes.toRequestBody()).unwrapUnit()
                update(task.id) { it.copy(bytesDone = end) }
            }
        }
        // Refreshing the listing is best effort; if it fails, the finished upload is not marked
        // failed.
        runCatching { repository.refreshFiles(CloudreveUri(task.target)) }
    }

    private suspend fun download(file: FileNode, task: TransferTask) {
        val request = Request.Builder().url(repository.getDownloadUrl(file.uri)).build()
        val size = client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw CloudreveException.Network("HTTP ${response.code}")
            // A non-success status throws before the target file is opened, so no file is written;
            // size is the byte count copyTo returns.
            File(task.target).outputStream().use { response.body!!.byteStream().copyTo(it) }
        }
        update(task.id) { it.copy(bytesDone = size, totalBytes = size) }
    }

    private suspend fun uploadFolder(dir: Uri, parent: CloudreveUri) {
        val name = name(dir)
        try {
            // An Api error with code 40004 is ignored and the walk goes on; any other error ends
            // the whole walk.
            repository.createFolder(parent, name)
        } catch (e: CloudreveException.Api) {
            if (e.code != 40004) throw e
        }
        // Files in this folder are enqueued before its subfolders are walked, one subfolder after
        // another in this coroutine.
        val (folders, files) = children(dir).partition { it.second }
        enqueueUploads(parent.child(name), files.map { it.first.toString() })
        folders.forEach { uploadFolder(it.first, parent.child(name)) }
    }

    private fun children(dir: Uri): List<Pair<Uri, Boolean>> = if (dir.scheme == "file") {
        File(dir.path!!).listFiles().orEmpty().map { Uri.fromFile(it) to it.isDirectory }
    } else {
        val columns = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE)
        // Each cursor row becomes a document URI under the tree, marked as a folder by its MIME
        // type; generateSequence stops at the first null, when the cursor runs out.
        context.contentResolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(dir, docId(dir)), columns, null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) document(dir, c.getString(0)) to (c.getString(1) == Document.MIME_TYPE_DIR) else null }.toList() }
    }

    private fun document(tree: Uri, id: String) = DocumentsContract.buildDocumentUriUsingTree(tree, id)

    /**
     * In a tree document URI the document id is the fourth path segment; a bare tree URI has only
     * the tree id, in the second segment.
     */
    private fun docId(uri: Uri) = uri.pathSegments.let { it.getOrNull(3) ?: it[1] }

    private fun name(uri: Uri) = if (uri.scheme == "file") File(uri.path!!).name else query(uri, OpenableColumns.DISPLAY_NAME)

    private fun query(uri: Uri, column: String) = context.contentResolver.query(uri, arrayOf(column), null, null, null)!!.use {
        it.moveToFirst()
        it.getString(0)
    }

    private suspend fun deleteSession(task: TransferTask) {
        // Nothing to delete when no session was opened or the upload finished; any failure in the
        // deletion is swallowed.
        if (task.uploadSessionId == null || task.status == Completed) return
        runCatching {
            repository.apiFactory.value.uploadApi(repository.activeBaseUrl())
                .deleteUploadSession(DeleteUploadSessionRequest(task.uploadSessionId, task.uploadUri!!)).unwrapUnit()
        }
    }
}
