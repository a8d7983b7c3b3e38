// Stand-in for the IDE platform: credential keys.
package com.intellij.credentialStore

data class CredentialAttributes(val serviceName: String, val userName: String? = null)
