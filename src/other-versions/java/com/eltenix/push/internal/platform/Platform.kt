/*
 * Implements IPlatform by delegating to GoogleRepository and mapping its results one-to-one onto
 * GoogleData and GoogleFirebaseToken. The repository is created lazily on first use and shared by
 * all three methods, so constructing this class needs only a Context.
 */
package com.eltenix.push.internal.platform

import android.content.Context
import com.eltenix.push.internal.platform.repository.FirebaseTokenResult
import com.eltenix.push.internal.platform.repository.GoogleRepository
import com.eltenix.push.internal.platform.repository.GoogleServicesResult
import com.google.firebase.FirebaseOptions

internal class Platform(private val context: Context) : IPlatform {
    private val repository by lazy { GoogleRepository(context) }

    /**
     * The message and exception pass through unchanged; availability maps to the
     * GoogleServicesIsFound object.
     */
    override fun searchGoogleServices(): GoogleData {
        return when (val result = repository.checkPlayServices()) {
            is GoogleServicesResult.PlayServicesAvailable -> GoogleData.GoogleServicesIsFound
            is GoogleServicesResult.PlayServicesNotFound -> {
                GoogleData.GoogleServicesNotFound(result.message, result.exception)
            }
        }
    }

    /**
     * fireBaseToken may run synchronously inside this call when no token task exists, or later
     * when the task completes, so callers must handle both timings.
     */
    override fun loadFirebaseToken(fireBaseToken: (GoogleFirebaseToken) -> Unit) {
        // Map the repository result onto the platform token result
        repository.fetchToken { result ->
            when (result) {
                is FirebaseTokenResult.Token -> fireBaseToken(GoogleFirebaseToken.Success(result.token))
                is FirebaseTokenResult.ExceptionMessage -> fireBaseToken(GoogleFirebaseToken.Failed(result.message))
            }
        }
    }

    override fun loadFirebaseOptions(
        senderId: String,
        projectId: String,
        applicationId: String,
        apiKey: String
    ): FirebaseOptions? {
        // Returns null when the options builder threw; the repository has already logged that
        // failure.
        return repository.loadFirebaseOptions(senderId, projectId, applicationId, apiKey)
    }
}
