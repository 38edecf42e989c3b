/*
 * Outcome of a provisioning attempt: a success flag and its message.
 */
package com.example.intenyte.esp32

data class WifiProvisioningResult(
    val success: Boolean,
    val message: String
)
