/*
 * UI and repository tests for file browsing, search, selection actions, creation, chunked and
 * folder uploads, transfer retry, moving, row click routing, and one private decoder. Each test
 * seeds the stub server's storage directly and signs in. It then drives an activity or calls the
 * repository, view model or scheduler, and checks the stub's files or the rendered text.
 */
package com.valrolin.cloudreve

import android.app.*
import android.net.*
import androidx.compose.ui.test.*
import androidx.test.core.app.*
import androidx.test.ext.junit.runners.*
import cloudreve.stub.*
import com.valrolin.cloudreve.core.data.repository.*
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.core.domain.model.CloudreveUri.Companion.Root
import com.valrolin.cloudreve.core.domain.repository.*
import com.valrolin.cloudreve.core.transfer.*
import com.valrolin.cloudreve.feature.files.*
import com.valrolin.cloudreve.ui.*
import java.io.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(AndroidJUnit4::class)
class FilesTest : StubServerTest() {
    /**
     * Runs the main looper on every poll, so work posted by the app moves forward while the test
     * waits.
     */
    private fun await(check: () -> Boolean) = compose.waitUntil(30_000) { idleMainLooper(); check() }

    /**
     * Waits until the text is present, or with shown false until it is gone.
     */
    private fun see(text: String, shown: Boolean = true) = await { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown }

    private fun tap(id: Int) = compose.onAllNodesWithText(string(id)).onLast().performClick()

    /**
     * Waits for the row, then long-clicks it, which starts selection with that row selected.
     */
    private fun press(text: String) = see(text).also { compose.onNodeWithText(text).performTouchInput { longClick() } }

    /**
     * Files uploaded to the user's space land under the stub root's "my" directory.
     */
    private fun onServer(path: String) = File(stub.root, "my/$path")

    private fun local(path: String) = File(context.filesDir, path)

    private fun uri(path: String) = Uri.fromFile(local(path)).toString()

    private fun open(name: String) {
        stub.signIn()
        context.startFolderActivity(Root.child(name), name)
        // The started folder activity is only recorded by Robolectric, so the test launches it
        // itself.
        ActivityScenario.launch<Activity>(shadowOf(context as Application).nextStartedActivity)
    }

    @Test
    fun j3j4BrowseAndSearch() = runBlocking {
        stub.server.stop()
        // The stub is restarted with a thumbnail option on. The test then expects thumbnail URLs
        // on the stub's own content endpoint.
        stub.server = CloudreveStubServer(stub.root, EMAIL, PASSWORD, obfuscateThumbnails = true).start()
        stub.put("P/a.png")
        open("P")
        await { compose.onAllNodesWithContentDescription("a.png").fetchSemanticsNodes().isNotEmpty() }
        val thumbnail = koin<CloudreveRepository>().observeFiles(Root.child("P")).first().single().thumbnailUrl!!
        assertTrue(thumbnail.startsWith("${stub.server.baseUrl}/api/v4/file/content/"))
        stub.put("P/b.txt")
        // A swipe down on the list refreshes it, which makes b.txt, added after the first listing,
        // appear.
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        see("b.txt")
        // The search "B." must count only b.txt, which shows matching ignores case and that a.png
        // does not match.
        compose.onNode(hasSetTextAction()).performTextInput("B.")
        see(string(R.string.files_search_count, 1))
    }

    @Test
    fun j5SelectDeleteDownloadShare() {
        stub.put("D/a.txt")
        stub.put("D/b.txt", "b".toByteArray())
        open("D")
        press("a.txt")
        // The first delete tap opens a confirmation showing the count, and the second confirms it.
        tap(R.string.files_action_delete)
        see(string(R.string.files_delete_count, 1))
        tap(R.string.files_action_delete)
        see("a.txt", false)
        press("b.txt")
        tap(R.string.files_action_download)
        await { File(context.getExternalFilesDir("Download"), "b.txt").length() == 1L }
        press("b.txt")
        tap(R.string.files_action_share)
        await { shadowOf(context as Application).nextStartedActivity?.action == "android.intent.action.CHOOSER" }
    }

    @Test
    fun j6Create() {
        stub.put("C/N", null)
        open("C")
        see("N")
        fun create(menu: Int, name: String) {
            compose.onNodeWithContentDescription(string(R.string.files_action_add)).performClick()
            tap(menu)
            compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(name)
            tap(R.string.files_create)
        }
        // Creating "N" again must fail, because a folder with that name was seeded.
        create(R.string.files_menu_new_folder, "N")
        see(string(R.string.files_error_create_failed))
        create(R.string.files_menu_new_folder, "M")
        create(R.string.files_menu_new_file, "f.txt")
        await { onServer("C/M").isDirectory && onServer("C/f.txt").isFile }
    }

    @Test
    fun j7UploadInChunksAndFolderTree() {
        // With 4-byte chunks, "b" (8 bytes) takes two chunks and "c" (10 bytes) takes three (4, 4,
        // 2). "a" checks a zero-length upload, and "t" checks that the nested s/d path is rebuilt
        // on the server.
        stub.server.chunkSize = 4
        val files = mapOf("a" to "", "b" to "12345678", "c" to "0123456789", "t/s/d" to "x")
        files.forEach { (path, text) -> local(path).apply { parentFile!!.mkdirs() }.writeText(text) }
        stub.signIn()
        val vm = FilesViewModel(koin(), koin(), koin(), Root)
        vm.enqueueUploads(listOf(uri("a"), uri("b"), uri("c")))
        vm.enqueueDirectoryUpload(uri("t"))
        await { files.all { (path, text) -> onServer(path).run { isFile && readText() == text } } }
    }

    @Test
    fun j8RetryAndDeleteSelected() {
        // The server already holds t.txt, so the first upload ends as failed. Deleting it on the
        // server lets the retry complete.
        stub.put("t.txt")
        local("t.txt").writeText("new")
        stub.signIn()
        koin<TransferScheduler>().enqueueUploads(Root, listOf(uri("t.txt")))
        ActivityScenario.launch(UploadProgressActivity::class.java)
        see(string(R.string.transfers_status_failed))
        onServer("t.txt").delete()
        press("t.txt")
        tap(R.string.transfers_retry)
        see(string(R.string.transfers_status_completed))
        press("t.txt")
        tap(R.string.files_action_delete)
        see("t.txt", false)
    }

    @Test
    fun j18Move() = runBlocking {
        stub.put("a.txt")
        stub.put("T", null)
        stub.signIn()
        val repository = koin<CloudreveRepository>()
        repository.moveFiles(listOf(Root.child("a.txt")), Root.child("T"))
        assertEquals("a.txt", repository.observeFiles(Root.child("T")).first().single().name)
    }

    @Test
    fun primaryActionRouting() {
        var calls = ""
        // Each callback adds one letter. The expected string gives the route for every FileType
        // entry in declaration order, then shows that selection mode sends even a folder to the
        // select callback.
        fun tap(type: FileType, selecting: Boolean = false) = FileRowPrimaryAction(
            selecting, { calls += "s" }, FileNode(Root, "", type, 0, null, 0),
            { calls += "f" }, { calls += "i" }, { calls += "a" }, { calls += "d" },
        )()
        FileType.entries.forEach { tap(it) }
        tap(FileType.Folder, true)
        assertEquals("fiaddds", calls)
    }

    @Test
    fun timeFlowVector() {
        // The decoder is private, so it is called through reflection on the Koin-provided
        // repository with an input string and a time value.
        val decode = DefaultCloudreveRepository::class.java.declaredMethods.single { it.name == "decodeTimeFlow" }
        val plain = decode.apply { isAccessible = true }.invoke(koin<DefaultCloudreveRepository>(), "b1cts1/1a7|7p117h7/7.:/t", 1717171717L)
        assertEquals("1717171717|https://a.b/c", plain)
    }
}
