/*
 * Callbacks for each stage of an over-the-air upgrade: ready, start, progress, pause and resume,
 * success, coded failure, and waiting to finish.
 */
package com.evmero.protocol.zk;

public interface IZkOtaUpgradeListener {
    void onOtaUpgradeFail(int code, String message);

    void onOtaUpgradeReady();

    void onOtaUpgradeStart();

    void onOtaUpgradeUpdating(int progress);

    void onOtaUpgradePause();

    void onOtaUpgradeContinue();

    void onOtaUpgradeSuccess();

    void onOtaUpgradeWaitFinish();
}
