// Stand-in for the IDE platform: a project the host opens for a folder.
package com.intellij.openapi.project

/** An open project; the host decides whether it is [trusted]. */
class Project(val basePath: String?, @Volatile var trusted: Boolean = false)

/** Marks what may run while indexes are built. */
interface DumbAware
