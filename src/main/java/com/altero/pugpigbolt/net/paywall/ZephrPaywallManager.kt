/*
 * Asks a remote endpoint whether a story may be read and records the answer in an in-memory set of
 * unlocked story ids. read builds a JSON body from the story's paywall metadata, the feature slug,
 * and either a third-party JWT or the device identity as session. It posts this to
 * parameters.endpoint and then runs the callback. The work runs in a MainScope coroutine, so the
 * callback runs on the main thread.
 */
package com.altero.pugpigbolt.net.paywall

import com.altero.pugpig.net.EphemeralDownloader
import com.altero.pugpig.util.DeviceIdentity
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.domain.Story
import com.altero.pugpigbolt.util.JSONUtils
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ZephrPaywallManager: JFMPaywallManager() {

    companion object {
        val jsonMediaType = "application/json".toMediaType()
    }

    /**
     * The zephr request parameters
     */
    val parameters = ZephrParameters()

    /**
     * The ids of the stories that have been unlocked
     */
    private val unlockedPages = mutableSetOf<String>()

    private val coroutineScope = MainScope()

    override fun read(story: Story, callback: Runnable) {
        coroutineScope.launch {
            val requestJson = JSONObject()
            story.customPaywallMeta.entries.forEach { entry ->
                requestJson.put(entry.key, entry.value)
            }
            requestJson.put("sdkFeatureSlug", parameters.sdkFeatureSlug)
            val jwt = App.auth.activeThirdPartyToken() ?: ""
            requestJson.put("jwt", jwt)
            // jwt and session exclude each other: a token "abc" sends session "", while no token
            // sends jwt "" with the device identity.
            requestJson.put("session", if (jwt.isEmpty()) DeviceIdentity.deviceIdentity() else "")
            val request = Request.Builder().url(parameters.endpoint).method("POST", requestJson.toString().toRequestBody(jsonMediaType))
            // Waits at most 1000 ms; on timeout the response is null, so no "allow" can be read
            // and the story counts as locked.
            val response: EphemeralDownloader.Response? = withTimeoutOrNull(1000L) {
                request.readResponse()
            }
            val responseString = response?.body?.let { String(it) }
            val responseJson = JSONUtils.parse(responseString)
            // Only the exact string "allow" unlocks, and any other answer removes a story that was
            // unlocked before.
            var isUnlocked = responseJson?.optString("outputValue") == "allow"
            if (isUnlocked) {
                unlockedPages.add(story.id)
            } else {
                unlockedPages.remove(story.id)
            }
            // Skips the callback if the scope was cancelled while the request was running.
            if (coroutineContext.isActive) {
                callback.run()
            }
        }
    }

}
