package com.valrolin.cloudreve.core.common.locale

import android.content.*
import android.content.res.*
import android.os.*
import kotlinx.coroutines.flow.*

enum class AppLanguage(val tag: String?) {
    System(null), English("en"), SimplifiedChinese("zh-CN");

    companion object {
        fun fromLanguageTag(tag: String?) = entries.find { it.tag.equals(tag, true) } ?: System
    }
}

interface AppLanguageController {
    val currentLanguage: StateFlow<AppLanguage>
    fun setLanguage(language: AppLanguage)
}

private val Context.languagePrefs get() = getSharedPreferences("cloudreve_app_language", Context.MODE_PRIVATE)

private fun Context.savedLanguage() = AppLanguage.fromLanguageTag(languagePrefs.getString("language_tag", null))

class DefaultAppLanguageController(private val context: Context) : AppLanguageController {
    override val currentLanguage = MutableStateFlow(context.savedLanguage())

    override fun setLanguage(language: AppLanguage) {
        context.languagePrefs.edit().putString("language_tag", language.tag).commit()
        currentLanguage.value = language
    }
}

val createLocalizedContext: Context.(AppLanguage) -> Context = { language ->
    val locales = language.tag?.let { LocaleList.forLanguageTags(it) } ?: Resources.getSystem().configuration.locales
    if (resources.configuration.locales == locales) this
    else createConfigurationContext(Configuration(resources.configuration).apply { setLocales(locales) })
}

fun Context.withSavedLanguage(): Context = createLocalizedContext(savedLanguage())
