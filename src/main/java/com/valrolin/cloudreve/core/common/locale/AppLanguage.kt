package com.valrolin.cloudreve.core.common.locale

import android.content.*
import android.content.res.*
import android.os.*
import kotlinx.coroutines.flow.*

private const val PREFS = "cloudreve_app_language"
private const val KEY = "language_tag"

enum class AppLanguage(val tag: String?) {
    System(null), English("en"), SimplifiedChinese("zh-CN");

    companion object {
        fun fromLanguageTag(tag: String?): AppLanguage =
            entries.firstOrNull { it.tag != null && it.tag.equals(tag, ignoreCase = true) } ?: System
    }
}

interface AppLanguageController {
    val currentLanguage: StateFlow<AppLanguage>
    fun setLanguage(language: AppLanguage)
}

class DefaultAppLanguageController(context: Context) : AppLanguageController {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val state = MutableStateFlow(AppLanguage.fromLanguageTag(prefs.getString(KEY, null)))
    override val currentLanguage: StateFlow<AppLanguage> = state.asStateFlow()

    override fun setLanguage(language: AppLanguage) {
        prefs.edit().putString(KEY, language.tag).commit()
        state.value = language
    }
}

val createLocalizedContext: Context.(AppLanguage) -> Context = { language ->
    val locales = language.tag?.let { LocaleList.forLanguageTags(it) } ?: Resources.getSystem().configuration.locales
    if (resources.configuration.locales == locales) this
    else createConfigurationContext(Configuration(resources.configuration).apply { setLocales(locales) })
}

fun Context.withSavedLanguage(): Context = createLocalizedContext(
    this,
    AppLanguage.fromLanguageTag(getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)),
)
