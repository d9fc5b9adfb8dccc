package com.example.hbanddiagnostic.ui

/**
 * Each case supplies a user-facing title, a suggestion and a retry flag.
 */
sealed class ConnectionError {
    /** Bluetooth is off on the phone. */
    object BluetoothOff : ConnectionError()

    /** The Bluetooth permission has not been granted. */
    object BluetoothPermissionDenied : ConnectionError()

    /** Location is off, so the watch can't be found over Bluetooth. */
    object LocationOff : ConnectionError()

    /** The configured watch MAC did not appear in the scan. */
    data class MacNotFound(val mac: String) : ConnectionError()

    /** Connecting timed out on the given attempt. */
    data class ConnectTimeout(val attempt: Int) : ConnectionError()

    /** The connection was interrupted with the given code. */
    data class NotifyFailed(val code: Int) : ConnectionError()

    /** Authentication with the watch failed. */
    object AuthFailed : ConnectionError()

    /** The device password was rejected. */
    object WrongPassword : ConnectionError()

    /** The watch is busy. */
    object WatchBusy : ConnectionError()

    /** The watch is out of range. */
    object OutOfRange : ConnectionError()

    /** The QR code could not be recognised. */
    object QrUnrecognised : ConnectionError()

    /** Catch-all for anything unclassified, carrying the raw message. */
    data class Unknown(val msg: String) : ConnectionError()

    /**
     * The `when` is exhaustive over the sealed subclasses, so adding a case fails compilation
     * until it gets a title. Unknown shows its raw message as the title.
     */
    val title: String get() = when (this) {
        is BluetoothOff                 -> "Bluetooth is Off"
        is BluetoothPermissionDenied    -> "Bluetooth Permission Required"
        is LocationOff                  -> "Location is Off"
        is MacNotFound                  -> "Watch Not Found in Scan"
        is ConnectTimeout               -> "Connection Timed Out (attempt $attempt)"
        is NotifyFailed                 -> "Connection Interrupted (code $code)"
        is AuthFailed                   -> "Authentication Failed"
        is WrongPassword                -> "Wrong Password"
        is WatchBusy                    -> "Watch is Busy"
        is OutOfRange                   -> "Watch Out of Range"
        is QrUnrecognised               -> "QR Code Not Recognised"
        is Unknown                      -> msg
    }

    /**
     * Kept in step with canRetry: the cases it excludes point the user to a setting or the vendor,
     * not to a retry.
     */
    val suggestion: String get() = when (this) {
        is BluetoothOff                 -> "Turn on Bluetooth and try again."
        is BluetoothPermissionDenied    -> "Go to Settings → Apps → Permissions → Bluetooth and grant access."
        is LocationOff                  -> "This Android version needs Location turned on to find your watch over Bluetooth. Turn on Location, then scan again."
        is MacNotFound                  -> "Make sure the watch is powered on and nearby, then scan again."
        is ConnectTimeout               -> "Move the watch closer and retry."
        is NotifyFailed                 -> "The connection dropped. Retrying automatically."
        is AuthFailed                   -> "Retrying. Check the password with your vendor if this persists."
        is WrongPassword                -> "The password was rejected. Verify the device password with your vendor."
        is WatchBusy                    -> "Close other watch apps and retry."
        is OutOfRange                   -> "Move the watch closer and retry."
        is QrUnrecognised               -> "Contact your vendor for the correct QR format."
        is Unknown                      -> "An unexpected error occurred. Try scanning again."
    }

    /**
     * Retry is withheld for Bluetooth off, a missing permission, Location off, a rejected password
     * and an unrecognised QR code. Every other case, including Unknown, can retry.
     */
    val canRetry: Boolean get() = this !is BluetoothOff && this !is BluetoothPermissionDenied
            && this !is LocationOff && this !is WrongPassword && this !is QrUnrecognised
}
