// Stand-in for the IDE platform: project trust, as the host decided it.
package com.intellij.ide.trustedProjects

import com.intellij.openapi.project.Project

object TrustedProjects {
    fun isProjectTrusted(project: Project) = project.trusted
}
