// Stand-in for the IDE platform: a request to compare two texts.
package com.intellij.diff.requests

import com.intellij.diff.DiffContent

class SimpleDiffRequest(val title: String?, val left: DiffContent, val right: DiffContent, val leftTitle: String?, val rightTitle: String?)
