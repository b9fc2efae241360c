/*
 * Recovers a username and password left in a credentials file in the app's PersistentState
 * directory and uses them to sign in. The search runs once, at construction, and keeps only the
 * first complete pair it finds. signInIfPossible then passes that pair to loginWithSubscriberData
 * as email and password and only logs the outcome. migrateIfNeeded does nothing, so this migrator
 * acts only through sign-in.
 */
package com.altero.pugpigbolt.net.custom

import com.altero.pugpig.net.auth.AuthError
import com.altero.pugpig.net.auth.PugpigAuthorisation
import com.altero.pugpig.util.Dictionary
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.net.tokenmigrator.TokenMigrator
import com.altero.pugpigbolt.util.JSONUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Migrates the username and password
 */
class JFMPasswordMigrator : TokenMigrator {

    /**
     * Stays null when no usable credentials were found, which turns signInIfPossible into a no-op.
     */
    private var usernamePassword: Pair<String, String>? = null

    init {
        loadUsernamePassword()
    }

    /**
     * Looks in the PersistentState directory for the old username and password
     */
    private fun loadUsernamePassword() {
        // listFiles returns null when the directory is missing or cannot be listed, which is
        // treated as nothing to migrate.
        val persistentStates = File(App.context.filesDir, "PersistentState").listFiles()
        if (persistentStates == null) {
            App.log.i("JFMPasswordMigrator: No PersistentState found")
            return
        }
        // Files are checked in listFiles order, and the first one with a non-empty username and
        // password wins. Files that are unreadable, lack a value or have an empty field are
        // skipped.
        for (persistentState in persistentStates) {
            if (persistentState.name.endsWith("-GlobalUserPreferences_Credentials")) {
                val persistentStateContent = try {
                    persistentState.readText()
                } catch (fnfe: FileNotFoundException) {
                    App.log.w("JFMPasswordMigrator: File not found: %s", fnfe)
                    continue
                } catch (ioe: IOException) {
                    App.log.w("JFMPasswordMigrator: Could not read file: %s", ioe)
                    continue
                }
                // The file is JSON whose "value" string holds the credentials; optString gives an
                // empty string when the key is absent.
                val persistentStateJson = JSONUtils.parse(persistentStateContent)
                val value = persistentStateJson.optString("value")
                if (value.isEmpty()) {
                    // Not found
                    App.log.w("JFMPasswordMigrator: No value found")
                    continue
                }

                // The stored value is the credentials JSON written backwards
                val credentialsJson = JSONUtils.parse(value.reversed())
                val username = credentialsJson.optString("username")
                val password = credentialsJson.optString("password")
                if (username.isEmpty() || password.isEmpty()) {
                    // Not found
                    App.log.w("JFMPasswordMigrator: Username or password empty")
                    continue
                }

                this.usernamePassword = username to password
                return
            }
        }

        App.log.i("JFMPasswordMigrator: No username/password found")
    }

    override fun signInIfPossible(pugpigAuth: PugpigAuthorisation) {
        // Returns at once when loading found nothing, so no login is attempted.
        val usernamePassword = this.usernamePassword ?: return
        val credentials = Dictionary()
        credentials.setObject(usernamePassword.first, "email")
        credentials.setObject(usernamePassword.second, "password")
        // The callback only logs the result; callers get no success or failure back.
        pugpigAuth.loginWithSubscriberData(credentials) { error: AuthError? ->
            if (error != null) {
                App.log.w("JFMPasswordMigrator: Failed to login: %s", error)
            } else {
                App.log.i("JFMPasswordMigrator: Login successful")
            }
        }
    }

    override fun migrateIfNeeded(name: String) {
        // Do nothing, there's no token to migrate
    }
}
