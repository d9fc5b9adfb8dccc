/*
 * Pairs each run state with an integer code, 0 to 4, and looks codes back up.
 */
package com.evmero.protocol.model.datas

enum class RunState(val value:Int) {
    NOT_STARTED(0),
    RUNNING(1),
    PAUSED(2),
    RESUMING(3),
    FINISHED(4);

    companion object {
        fun fromValue(value: Int): RunState? {
            for (state in entries) {
                if (state.value == value) {
                    return state
                }
            }
            // Any code outside 0..4, such as 5 or -1, gives null rather than throwing.
            return null
        }
    }
}
