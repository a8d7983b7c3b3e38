// Stand-in for the IDE platform: text documents of files on disk.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** The text of a file; its stamp changes when the file changes on disk. */
class Document(private val file: Path) {
    val text: String get() = Files.readString(file)
    val modificationStamp: Long get() = Files.getLastModifiedTime(file).to(TimeUnit.NANOSECONDS) + Files.size(file)
    fun setText(value: String) { Files.writeString(file, value) }
}

object FileDocumentManager {
    fun getInstance() = this

    /** Null for a folder or for a file that is not UTF-8 text or holds a NUL byte. */
    fun getDocument(file: VirtualFile): Document? = file.path.takeIf {
        Files.isRegularFile(it) && runCatching { '\u0000' !in Files.readString(it) }.getOrDefault(false)
    }?.let(::Document)
}
