// Stand-in for the IDE platform: write commands run at once.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

object WriteCommandAction {
    fun runWriteCommandAction(project: Project?, name: String?, groupId: String?, runnable: Runnable) = runnable.run()
}
