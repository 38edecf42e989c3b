/*
 * Sends a firmware image to a device as an HTTP POST to /update and returns the outcome as a
 * Result. One OkHttp client serves every upload. The work runs on the IO dispatcher, so callers
 * can suspend from any thread.
 */
package com.example.intenyte.ota

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class OtaRepository {

    /**
     * Built once per repository and reused by every call; the 180-second read and write limits
     * allow for large images and slow device responses.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .build()

    suspend fun uploadFirmware(ip: String, firmwareBytes: ByteArray): Result<String> =
        withContext(Dispatchers.IO) {
            if (ip.isBlank()) {
                return@withContext Result.failure(IllegalArgumentException("Device IP is not available"))
            }
            if (firmwareBytes.isEmpty()) {
                return@withContext Result.failure(IllegalArgumentException("Firmware file is empty"))
            }

            val request = Request.Builder()
                .url("http://$ip/update")
                .post(firmwareBytes.toRequestBody("application/octet-stream".toMediaType()))
                .build()

            // Network errors, timeouts and the non-2xx exception below all become Result.failure.
            runCatching {
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw IllegalStateException("OTA failed (${response.code}): $body")
                    }
                    // A 2xx reply with a blank body yields "OK".
                    body.ifBlank { "OK" }
                }
            }
        }
}
