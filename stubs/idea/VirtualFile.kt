// Stand-in for the IDE platform: virtual files backed by the local disk.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

enum class VFileProperty { SYMLINK }

/** A file or folder on disk; two objects for one path are equal. */
data class VirtualFile(val path: Path) {
    fun findChild(name: String) =
        path.resolve(name).takeIf { Files.exists(it, LinkOption.NOFOLLOW_LINKS) }?.let(::VirtualFile)

    fun `is`(property: VFileProperty) = Files.isSymbolicLink(path)

    fun createChildDirectory(requestor: Any?, name: String) = VirtualFile(Files.createDirectory(path.resolve(name)))

    fun createChildData(requestor: Any?, name: String) = VirtualFile(Files.createFile(path.resolve(name)))
}

object LocalFileSystem {
    fun getInstance() = this
    fun findFileByPath(path: String) =
        Path.of(path).toAbsolutePath().normalize().takeIf { Files.exists(it) }?.let(::VirtualFile)
}
