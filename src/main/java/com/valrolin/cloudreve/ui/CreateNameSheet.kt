/*
 * Enumerates the two kinds of entry, folder or file, that a name sheet creates.
 */
package com.valrolin.cloudreve.ui

internal enum class CreateNameSheet {
    Folder,
    File,
}
