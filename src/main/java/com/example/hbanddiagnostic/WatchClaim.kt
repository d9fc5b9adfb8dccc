package com.example.hbanddiagnostic

import android.content.Context
import android.util.Log

import com.example.hbanddiagnostic.sync.CloudConfig
import com.example.hbanddiagnostic.sync.CloudPairing

/**
 * Binds the connected watch to the signed-in account. A watch held by another
 * account is reported as [Result.OWNED_ELSEWHERE], a failed request as
 * [Result.ERROR]. Also records [lastClaimAt].
 */
object WatchClaim {

    private const val TAG = "PSAIM-Claim"

    enum class Result { CLAIMED, OWNED_ELSEWHERE, NOT_READY, ERROR }

    /** Wall-clock of the most recent claim attempt (any outcome). */
    @Volatile var lastClaimAt: Long? = null
        private set

    suspend fun claimConnected(ctx: Context): Result {
        // Any missing prerequisite returns NOT_READY before lastClaimAt is touched, so it records
        // only attempts that reach the request.
        val mac = WatchLink.mac.value ?: return Result.NOT_READY
        val base = CloudConfig.apiBaseUrl(ctx) ?: return Result.NOT_READY
        val tok = CloudConfig.token(ctx) ?: return Result.NOT_READY
        // Stamped before the request so failed attempts also count.
        lastClaimAt = System.currentTimeMillis()
        return when (CloudPairing.claimWatch(base, tok, mac)) {
            true -> {
                AppFlow.setWatchOwnedElsewhere(false)
                Log.i(TAG, "watch claimed for this account")
                Result.CLAIMED
            }
            false -> {
                AppFlow.setWatchOwnedElsewhere(true)
                Log.i(TAG, "watch owned by another account → blocked")
                Result.OWNED_ELSEWHERE
            }
            // The owned-elsewhere flag is left as it was, so a network failure neither blocks nor
            // unblocks.
            null  -> {
                Log.i(TAG, "claim network error — retried next foreground")
                Result.ERROR
            }
        }
    }
}
