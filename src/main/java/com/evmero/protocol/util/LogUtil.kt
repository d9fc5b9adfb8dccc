/*
 * Thin aliases over android.util.Log that take a tag and a message. Debug, info and error each
 * have several names, while warn has one.
 */
package com.evmero.protocol.util

import android.util.Log

object LogUtil {
    fun log(tag: String, msg: String) { Log.d(tag, msg) }
    fun debug(tag: String, msg: String) { Log.d(tag, msg) }
    fun logDebug(tag: String, msg: String) { Log.d(tag, msg) }
    fun info(tag: String, msg: String) { Log.i(tag, msg) }
    fun logInfo(tag: String, msg: String) { Log.i(tag, msg) }
    fun logWarn(tag: String, msg: String) { Log.w(tag, msg) }
    fun error(tag: String, msg: String) { Log.e(tag, msg) }
    fun logError(tag: String, msg: String) { Log.e(tag, msg) }
}
