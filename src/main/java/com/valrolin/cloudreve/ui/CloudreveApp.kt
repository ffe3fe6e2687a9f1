/*
 * Chooses the app's top-level screen from the repository's session flow, the user's chosen
 * language and the selected destination. A session value that is true, false or null gives three
 * states: a spinner while it is unknown, the auth route when signed out, and the selected
 * destination's route when signed in. The language controller's flow produces a localized context
 * and configuration. These wrap the theme and scaffold, so string lookups below use that language.
 * A files view model keyed by the root URI is shared between the top-bar actions and the files
 * route. Opening folders, images, audio, file details, albums and About is handed to context
 * helpers or startActivity.
 */
package com.valrolin.cloudreve.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valrolin.cloudreve.core.common.locale.AppLanguageController
import com.valrolin.cloudreve.core.common.locale.createLocalizedContext
import com.valrolin.cloudreve.core.domain.model.CloudreveUri
import com.valrolin.cloudreve.core.domain.repository.CloudreveRepository
import com.valrolin.cloudreve.core.ui.CloudreveDestination
import com.valrolin.cloudreve.core.ui.CloudreveScaffold
import com.valrolin.cloudreve.core.ui.MiuixCloudreveTheme
import com.valrolin.cloudreve.core.ui.R
import com.valrolin.cloudreve.feature.auth.AuthRoute
import com.valrolin.cloudreve.feature.files.FilesRoute
import com.valrolin.cloudreve.feature.files.FilesViewModel
import com.valrolin.cloudreve.feature.preview.PreviewRoute
import com.valrolin.cloudreve.feature.settings.SettingsRoute
import com.valrolin.cloudreve.feature.share.ShareRoute
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import top.yukonga.miuix.kmp.basic.InfiniteProgressIndicator

@Composable
fun CloudreveApp(
    repository: CloudreveRepository = koinInject(),
    languageController: AppLanguageController = koinInject(),
) {
    // null while the session state is still unknown
    val activeSession by produceState<Boolean?>(initialValue = null, repository) {
        // The producer restarts when the repository instance changes. Each emission replaces the
        // value, so a later sign-out turns it to false.
        repository.activeSession().collect { value = it }
    }
    // Both false and null count as signed out here. Only the first branch of the when below tells
    // the null case apart.
    val isSignedIn = activeSession == true
    val selectedLanguage by languageController.currentLanguage.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // This is rebuilt only when the base context or the language changes. The configuration is
    // taken from it, so both provided locals stay in step.
    val localizedContext =
        remember(context, selectedLanguage) { context.createLocalizedContext(selectedLanguage) }
    val configuration = remember(localizedContext) { localizedContext.resources.configuration }
    var selectedDestination by remember { mutableStateOf(CloudreveDestination.Files) }
    val filesRootUri = CloudreveUri.root

    // This runs on first composition and on each change of sign-in state. When the state becomes
    // false, the destination goes back to Files, so a later sign-in opens there rather than on the
    // last tab used.
    LaunchedEffect(isSignedIn) {
        if (!isSignedIn) selectedDestination = CloudreveDestination.Files
    }

    // The view model is created only while signed in on Files. Otherwise it is null, which also
    // hides the top-bar actions. Keying by the root URI makes this call and the fallback in
    // FilesRoute resolve to the same instance in the current ViewModel store.
    val filesViewModel =
        if (isSignedIn && selectedDestination == CloudreveDestination.Files) {
            koinViewModel<FilesViewModel>(
                key = filesRootUri,
                parameters = { parametersOf(CloudreveUri(filesRootUri)) },
            )
        } else {
            null
        }

    // Providing the localized context here means stringResource calls inside, such as the sign-in
    // title, read strings in the selected language.
    CompositionLocalProvider(
        LocalContext provides localizedContext,
        LocalConfiguration provides configuration,
    ) {
    MiuixCloudreveTheme {
        val topBarTitle =
            if (!isSignedIn) {
                stringResource(R.string.destination_title_sign_in)
            } else {
                null
            }
        // For example, signed in on Preview gives false. Signed out, or signed in on Files, Share
        // or Settings, gives true.
        val showBackButton = !isSignedIn || selectedDestination != CloudreveDestination.Preview
        CloudreveScaffold(
            selectedDestination = selectedDestination,
            onDestinationSelected = { selectedDestination = it },
            isSignedIn = isSignedIn,
            showBackButton = showBackButton,
            topBarTitle = topBarTitle,
            actions = {
                if (isSignedIn && selectedDestination == CloudreveDestination.Files && filesViewModel != null) {
                    FilesTopBarActions(
                        onUploadFiles = filesViewModel::enqueueUploads,
                        onUploadFolder = filesViewModel::enqueueDirectoryUpload,
                        onCreateFolder = filesViewModel::createFolder,
                        onCreateFile = filesViewModel::createFile,
                    )
                }
            },
        ) { padding ->
            when {
                // This is checked first, so an unknown session shows a centered spinner instead of
                // briefly showing the sign-in screen.
                activeSession == null -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        InfiniteProgressIndicator()
                    }
                }

                !isSignedIn -> AuthRoute(contentPadding = padding)
                else ->
                    when (selectedDestination) {
                        // Folder, image, audio and detail taps leave this screen through context
                        // helpers. They pass the tapped item, or for folders its uri and name.
                        CloudreveDestination.Files ->
                            FilesRoute(
                                contentPadding = padding,
                                onOpenFolder = { folder ->
                                    context.startFolderActivity(folder.uri, folder.name)
                                },
                                onOpenImage = { image -> context.startImagePreviewActivity(image) },
                                onOpenAudio = { audio -> context.startMusicPlayerActivity(audio) },
                                onOpenFileDetail = { file -> context.startFileDetailActivity(file) },
                                viewModel =
                                filesViewModel
                                    ?: koinViewModel(
                                        key = filesRootUri,
                                        parameters = {
                                            parametersOf(CloudreveUri(filesRootUri))
                                        },
                                    ),
                            )
                        CloudreveDestination.Preview ->
                            PreviewRoute(
                                contentPadding = padding,
                                onOpenImage = { image -> context.startImagePreviewActivity(image) },
                                onOpenAlbum = { context.startAlbumSearchActivity() },
                            )
                        CloudreveDestination.Share -> ShareRoute(contentPadding = padding)
                        // About opens through an intent built by AboutActivity.createIntent and
                        // started from the context read before localization.
                        CloudreveDestination.Settings ->
                            SettingsRoute(
                                contentPadding = padding,
                                onOpenAbout = {
                                    context.startActivity(AboutActivity.createIntent(context))
                                },
                            )
                    }
            }
        }
    }
    }
}
