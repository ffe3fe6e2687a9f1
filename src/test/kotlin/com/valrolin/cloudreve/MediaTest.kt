/*
 * Tests for the photo album, album search, image preview, image editor, and the pure rules behind
 * album grouping, name filtering, zoom bounds and map tiles. Each test signs in to the stub first.
 * UI tests poll with a 30-second limit and idle Compose on every poll.
 */
package com.valrolin.cloudreve

import android.app.*
import android.content.*
import android.net.*
import android.view.*
import androidx.compose.ui.geometry.*
import androidx.compose.ui.test.*
import androidx.compose.ui.unit.*
import androidx.test.core.app.ActivityScenario.launch
import androidx.test.ext.junit.runners.*
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.feature.preview.*
import com.valrolin.cloudreve.feature.preview.AlbumGridItem.*
import com.valrolin.cloudreve.ui.*
import ja.burhanrashid52.photoeditor.*
import java.time.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MediaTest : StubServerTest() {
    @Before
    fun signIn() = stub.signIn()

    private fun until(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }

    private fun shown(name: String) = compose.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty()

    private fun click(label: Int) = compose.onNodeWithContentDescription(string(label)).performClick()

    @Test
    fun previewTab() {
        // The file time is set so the album shows a date header, and the test looks for its year
        // text.
        stub.put("Photos/a.jpg").setLastModified(1_714_564_800_000)
        launch(MainActivity::class.java)
        compose.onNodeWithText(string(R.string.destination_title_preview)).performClick()
        until { shown("a.jpg") }
        compose.onNodeWithText("2024", substring = true).assertExists()
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        // The album scan must also post a notification that reports how many photos it found.
        until { manager.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Found 1 photo" } }
    }

    @Test
    fun albumSearch() {
        stub.put("beach.jpg")
        stub.put("cat.jpg")
        launch(AlbumSearchActivity::class.java)
        // An upper-case query must still find cat.jpg and leave out beach.jpg.
        compose.onNode(hasSetTextAction()).performTextInput("CAT")
        until { shown("cat.jpg") && !shown("beach.jpg") }
    }

    @Test
    fun imagePreview() {
        stub.put("a.jpg")
        val app = shadowOf(context as Application)
        context.startImagePreviewActivity(FileNode(CloudreveUri("cloudreve://my/a.jpg"), "a.jpg", FileType.Image, 0, null, 0))
        launch<ImagePreviewActivity>(app.nextStartedActivity)
        until { shown("a.jpg") }
        val image = compose.onNodeWithContentDescription("a.jpg")
        val focus = Offset(80f, 200f)
        fun focusInRoot() = image.fetchSemanticsNode().layoutInfo.coordinates.localToRoot(focus)
        val before = focusInRoot()
        // Offset.copy sets x first, so both fingers lie on y = 200. They start at x 60 and 100 and
        // move apart to 0 and 160. The midpoint stays at x = 80, the focus point, while the spread
        // grows from 40 to 160. The focus must then stay within 1 px of its place on screen.
        image.performTouchInput { pinch(focus.copy(60f), focus.copy(0f), focus.copy(100f), focus.copy(160f)) }
        assertEquals(0f, (focusInRoot() - before).getDistance(), 1f)
        click(R.string.file_detail_share)
        until { app.peekNextStartedActivity() != null }
        // The recorded activity is the chooser, and the share intent travels inside it as
        // EXTRA_INTENT.
        val send = app.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("content", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.scheme)
    }

    @Test
    fun imageEditor() {
        val image = stub.put("Photos/a.jpg")
        val payload = ImagePreviewEditPayload(image.path, "a.jpg", null)
        lateinit var view: DrawingView
        launch<ImageEditorActivity>(ImageEditorActivity.createIntent(context, payload, CloudreveUri("cloudreve://my/Photos")))
            .onActivity { view = it.requireViewById(2) }
        // MotionEvent actions 0, 2 and 1 are down, move and up, which draws a single stroke from
        // (9, 9) to (60, 60).
        for ((action, at) in listOf(0 to 9f, 2 to 60f, 1 to 60f)) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, at, 0))
        click(R.string.image_editor_undo)
        // After undo the stroke sits in the second list of drawingPath, and after redo it is back
        // in the first.
        assertEquals(1, view.drawingPath.second.size)
        click(R.string.image_editor_redo)
        assertEquals(1, view.drawingPath.first.size)
        click(R.string.image_editor_save)
        // Saving writes a new file into the same server folder.
        until { image.parentFile!!.list()!!.any { it.startsWith("a_edited_") } }
    }

    @Test
    fun rules() {
        // Photos at day offsets 0, 1 and 1 from the epoch. The grid lists the newer day first, and
        // the two same-day photos keep their input order under one header.
        val photos = listOf(0, 1, 1).mapIndexed { i, day -> FileNode(CloudreveUri("$i"), "p$i", FileType.Image, 0, null, day * 86400000L) }
        val (a, b, c) = photos
        val grid = listOf(Header(LocalDate.EPOCH.plusDays(1)), Photo(b), Photo(c), Header(LocalDate.EPOCH), Photo(a))
        assertEquals(grid, photos.toAlbumGridItems(ZoneOffset.UTC))
        // The query is trimmed and compared without case, so " P1" matches only p1.
        assertEquals(listOf(b), photos.filterByName(" P1"))
        // At scale 2 the content spills past the viewport by half its size on each side: 100 px
        // across a width of 200, 50 px across a height of 100. The offset (500, -500) is therefore
        // clamped to (100, -50).
        assertEquals(Offset(100f, -50f), Offset(500f, -500f).boundToViewport(IntSize(200, 100), 2f))
        val tiles = tiandituTiles(39.9, 116.4)
        // Entries 0 and 8 lie two tiles apart in both x and y. The middle entry's offset falls
        // within one tile up and to the left, so the location point lies inside that tile.
        assertEquals(listOf(13488 to 6207, 13490 to 6209), listOf(tiles[0], tiles[8]).map { it.x to it.y })
        assertTrue(tiles[4].offsetX in -256f..0f && tiles[4].offsetY in -256f..0f)
    }
}
