// Stand-in for the IDE platform: a password store kept in a file under the folder that the
// setting mlai.ide.dir names (default target/ide), so a second start finds what was stored.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

class PasswordSafe private constructor() {
    private val file = Path.of(System.getProperty("mlai.ide.dir", "target/ide"), "passwords.properties")

    @Synchronized fun getPassword(attributes: CredentialAttributes): String? = load().getProperty(key(attributes))

    /** Stores value, or removes the entry when it is null. */
    @Synchronized fun setPassword(attributes: CredentialAttributes, value: String?) {
        val all = load()
        if (value == null) all.remove(key(attributes)) else all.setProperty(key(attributes), value)
        Files.createDirectories(file.parent)
        Files.newBufferedWriter(file).use { all.store(it, null) }
    }

    private fun key(attributes: CredentialAttributes) = "${attributes.serviceName}/${attributes.userName}"

    private fun load() = Properties().also { if (Files.exists(file)) Files.newBufferedReader(file).use(it::load) }

    companion object {
        val instance = PasswordSafe()
    }
}
