package com.example.hbanddiagnostic

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.listener.data.ISocialMsgDataListener
import com.evmero.protocol.model.datas.FunctionSocailMsgData
import com.evmero.protocol.model.enums.EFunctionStatus
import com.evmero.protocol.model.enums.ESocailMsg
import com.evmero.protocol.model.settings.ContentSocailSetting
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Relays notifications to the watch as social messages in the 'Others'
 * category, so the watch firmware draws them itself.
 */
object WatchNotifyRelay {

    private const val TAG = "PSAIM-Notify"
    private const val PREFS = "psaim_watch_relay"
    private const val OTHERS_OPENED_PREFIX = "others.opened."
    private const val DEFAULT_TITLE_BYTES = 32
    private const val DEFAULT_BODY_BYTES = 120

    private val main = Handler(Looper.getMainLooper())

    /**
     * The application context keeps the SDK singleton from holding on to an Activity.
     */
    private fun mgr(ctx: Context): VPOperateManager = VPOperateManager.getMangerInstance(ctx.applicationContext)

    /**
     * Enable the watch's 'Others' (OTHER) social message category once per device,
     * persisting the flag only when the watch acknowledges the setting.
     * Does nothing without a connected watch, when the category was already
     * enabled, or when the firmware has no 'Others' category.
     */
    fun ensureRelayReady(ctx: Context, onLog: (String) -> Unit = {}) {
        val mac = WatchLink.mac.value ?: return
        if (!WatchLink.connected.value) return
        if (!WatchLink.othersCategorySupported) {
            onLog("[Notify] watch relay unavailable — firmware has no 'Others' notification category")
            return
        }
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The flag is keyed per MAC, so each watch gets the category enabled once, and reset
        // clears it for one watch.
        if (prefs.getBoolean(OTHERS_OPENED_PREFIX + mac, false)) return

        // Settles once: either the SDK reply or the timeout, whichever comes first.
        val done = AtomicBoolean(false)
        fun finish(ok: Boolean) {
            if (!done.compareAndSet(false, true)) return
            // The flag is written only on success, so a failed or timed-out attempt runs again on
            // the next connect.
            if (ok) prefs.edit().putBoolean(OTHERS_OPENED_PREFIX + mac, true).apply()
            val msg = "[Notify] watch relay 'Others' category enable: ${if (ok) "ok" else "failed — retry next connect"}"
            Log.i(TAG, msg)
            onLog(msg)
        }

        val data = FunctionSocailMsgData()
        data.setOther(EFunctionStatus.SUPPORT_OPEN)
        // The reply is posted to the main thread, so it and the 6 s timeout both call finish there
        // and the done flag settles exactly once.
        mgr(ctx).settingSocialMsg({ code ->
            main.post { finish(code == 0) }
        }, object : ISocialMsgDataListener {
            // Only the reply code decides success, so these support updates are ignored.
            override fun onSocialMsgSupportDataChange(status: FunctionSocailMsgData) {}

            override fun onSocialMsgSupportDataChange2(status: FunctionSocailMsgData) {}
        }, data)
        // No reply within 6 s counts as a failure.
        main.postDelayed({ finish(false) }, 6000L)
    }

    /**
     * Push one notification under the 'Others' category. Title and body are clipped
     * to the watch's advertised UTF-8 byte caps ([WatchLink.contactMsgLength] for the
     * title, [WatchLink.allMsgLength] for the body), falling back to defaults when
     * the watch reports none. [onResult] is called once on the main thread.
     * Call AFTER [ensureRelayReady] so the category is enabled first.
     */
    fun send(ctx: Context, title: String, body: String, onResult: (Boolean) -> Unit = {}) {
        // A reported cap of 0 or less counts as none. For example, a contactMsgLength of 0 clips
        // the title to 32 bytes.
        val titleCap = WatchLink.contactMsgLength.takeIf { it > 0 } ?: DEFAULT_TITLE_BYTES
        val bodyCap = WatchLink.allMsgLength.takeIf { it > 0 } ?: DEFAULT_BODY_BYTES
        val content = ContentSocailSetting(ESocailMsg.OTHER, clipUtf8(title, titleCap), clipUtf8(body, bodyCap))

        // Settles once: either the SDK reply or the timeout, whichever comes first.
        val done = AtomicBoolean(false)
        fun finish(ok: Boolean) {
            if (!done.compareAndSet(false, true)) return
            Log.i(TAG, "[Notify] watch relay send: ${if (ok) "✓ delivered" else "✗ failed"}")
            // The SDK reply may arrive off the main thread, so the callback is posted to keep
            // onResult on the main thread in both outcomes.
            main.post { onResult(ok) }
        }

        mgr(ctx).sendSocialMsgContent({ code -> finish(code == 0) }, content)
        // No reply within 6 s counts as a failure.
        main.postDelayed({ finish(false) }, 6000L)
    }

    /** Forget the persisted "Others enabled" flag so the next connect re-enables
     * the category. */
    fun reset(ctx: Context, mac: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(OTHERS_OPENED_PREFIX + mac).apply()
    }
}
