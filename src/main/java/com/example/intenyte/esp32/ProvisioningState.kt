/*
 * The four provisioning states: IDLE, SEARCHING, CONNECTED and ERROR.
 */
package com.example.intenyte.esp32

enum class ProvisioningState { IDLE, SEARCHING, CONNECTED, ERROR }
