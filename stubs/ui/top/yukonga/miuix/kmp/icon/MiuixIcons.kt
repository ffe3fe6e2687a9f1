// Stand-in for the Miuix UI library (not served by any registry), drawn with Compose foundation.
package top.yukonga.miuix.kmp.icon

object MiuixIcons {
    object Regular
}
