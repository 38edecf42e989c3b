/*
 * Lists the stages of the setup flow that stepState holds.
 */
package com.example.intenyte.ui

internal enum class ProvisionStep {
    Scan,
    ChooseNetwork,
    ManualNetwork,
    PhonePasswordOnce,
    Sending,
    Name,
}
