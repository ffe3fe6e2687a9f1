/*
 * Shared UI scaffolding. Activities built on CloudreveActivity take their resources from the saved
 * language and draw edge to edge. The scaffold shows a top bar whose title defaults to the
 * selected destination, with a back button on request, and adds the bottom navigation bar only
 * when the user is signed in. The bar's selected index is the destination's ordinal, and a tapped
 * index is mapped back through the same entries list.
 */
package com.valrolin.cloudreve.core.ui

import android.app.*
import android.content.*
import android.os.*
import androidx.activity.*
import androidx.activity.compose.*
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.graphics.vector.*
import androidx.compose.ui.res.*
import com.valrolin.cloudreve.core.common.locale.*
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.icon.*
import top.yukonga.miuix.kmp.icon.extended.*
import top.yukonga.miuix.kmp.theme.*

val enableCloudreveImmersiveSystemBars: ComponentActivity.() -> Unit = { enableEdgeToEdge() }

open class CloudreveActivity : ComponentActivity() {
    /**
     * Resources in this activity come from the context that withSavedLanguage returns, since the
     * base context is swapped before attach.
     */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(newBase.withSavedLanguage())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableCloudreveImmersiveSystemBars()
    }
}

fun Context.startActivityFromAnyContext(intent: Intent) =
    startActivity(if (this is Activity) intent else intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

/**
 * Entry order fixes both the bar order and the ordinal used as the selected index, so reordering
 * entries changes both.
 */
enum class CloudreveDestination(val titleRes: Int, val icon: ImageVector) {
    Files(R.string.destination_title_files, MiuixIcons.Regular.Folder),
    Preview(R.string.destination_title_preview, MiuixIcons.Regular.Image),
    Share(R.string.destination_title_share, MiuixIcons.Regular.Share),
    Settings(R.string.destination_title_settings, MiuixIcons.Regular.Settings),
}

@Composable
fun MiuixCloudreveTheme(content: @Composable () -> Unit) = MiuixTheme(content)

@Composable
fun CloudreveScaffold(
    selectedDestination: CloudreveDestination,
    onDestinationSelected: (CloudreveDestination) -> Unit,
    isSignedIn: Boolean,
    showBackButton: Boolean,
    topBarTitle: String?,
    actions: @Composable RowScope.() -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    val back = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    val destinations = CloudreveDestination.entries
    Scaffold(
        topBar = {
            TopAppBar(topBarTitle ?: stringResource(selectedDestination.titleRes), navigationIcon = {
                if (showBackButton) {
                    // Back goes through the activity's back dispatcher, so any registered back
                    // callbacks run; without a dispatcher owner the tap does nothing.
                    IconButton({ back?.onBackPressed() }) { Icon(MiuixIcons.Regular.Back, stringResource(R.string.common_back)) }
                }
            }, actions = actions)
        },
        bottomBar = {
            if (isSignedIn) {
                val items = destinations.map { NavigationItem(stringResource(it.titleRes), it.icon) }
                NavigationBar(items, selectedDestination.ordinal, { onDestinationSelected(destinations[it]) })
            }
        },
        content = content,
    )
}
