/*
 * Gives every watch command one shared set of entry points, and only send does work: it writes the
 * bytes it gets through the BluetoothClient to the watch address, on the service and write
 * characteristic fixed in ProfileConstants. Every other method has an empty body. On a bare
 * instance, a command hook writes nothing and never calls back the BleWriteResponse or listener it
 * receives. The handler and parseResponse overloads discard their bytes. All behaviour lives in
 * whichever subclass overrides a given hook, no call order is needed here, and context is only
 * stored.
 */
package com.evmero.protocol;

import android.content.Context;

import com.evmero.protocol.listener.base.IListener;
import com.evmero.protocol.listener.data.IHealthAlarmIntervalListener;
import com.evmero.protocol.listener.data.IHrvDetectListener;
import com.evmero.protocol.listener.data.IPPGRawDataReadListener;
import com.evmero.protocol.listener.data.ITextImageTransferListener;
import com.evmero.protocol.listener.data.IZT163DeviceAlwaysOffScreenOptListener;
import com.evmero.protocol.model.datas.Contact;
import com.evmero.protocol.model.datas.GnssLocationData;
import com.evmero.protocol.model.datas.HealthAlarmInterval;
import com.evmero.protocol.model.datas.HealthRemind;
import com.evmero.protocol.model.datas.QH15HealthData;
import com.evmero.protocol.model.datas.TimeData;
import com.evmero.protocol.model.datas.WorldClock;
import com.evmero.protocol.model.enums.EHealthAlarmType;
import com.evmero.protocol.model.enums.EQH15ComplianceType;
import com.evmero.protocol.model.enums.ESportControlType;
import com.evmero.protocol.model.enums.ESportType;
import com.evmero.protocol.model.enums.HealthRemindType;
import com.evmero.protocol.model.enums.PPGSwitchStatus;
import com.evmero.protocol.model.enums.PPGTestMode;
import com.evmero.protocol.model.enums.TCMType;
import com.evmero.protocol.model.settings.AutoDetectStateSetting;
import com.evmero.protocol.profile.ProfileConstants;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

import java.util.List;
import java.util.Map;

/**
 * Base of every operate: writes command frames to the watch through the BluetoothClient and receives the
 * watch's reply frames through handler / parseResponse, which VPOperateManager routes by header.
 * The command hooks are no-ops that the operates override, calling super first.
 */
public class BaseOperate {
    /** The application context, set by VPOperateManager. */
    protected Context context;

    /**
     * Keeps the reference exactly as passed, with no null check; a later call replaces it, so the
     * most recent setContext wins.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The bytes go out unchanged: nothing here adds framing, splits a long array or checks its
     * length, so callers must build the whole payload first. The write outcome arrives later
     * through response rather than as a return value. A null client throws NullPointerException
     * before anything is sent.
     */
    public void send(byte[] data, BluetoothClient client, String mac, BleWriteResponse response) {
        client.write(mac, ProfileConstants.serviceUuid, ProfileConstants.writeCharacteristicUuid, data, response);
    }

    /**
     * An override receives the raw reply frame; this body ignores it and has no listener to report
     * to.
     */
    public void handler(byte[] data) {}

    /**
     * IListener declares no methods, so an override must cast listener to the concrete interface
     * it expects before it can report anything.
     */
    public void handler(byte[] data, IListener listener) {}

    /**
     * Has the same parameters as the listener overload of handler but is a separate entry point;
     * overriding one leaves the other empty.
     */
    public void parseResponse(byte[] data, IListener listener) {}

    public void startRequest(BluetoothClient client, String mac, BleWriteResponse response) {}

    /**
     * setting is typed Object, so nothing here constrains it; an override has to check or cast it,
     * and a mismatched type surfaces only at that cast.
     */
    public void startRequestWithSetting(BluetoothClient client, String mac, BleWriteResponse response, Object setting) {}

    /**
     * The two sendBTCommand overloads differ by the openBT and isExternal flags and are separate
     * hooks, so a call does something only through the overload a subclass overrides.
     */
    public void sendBTCommand(boolean isBTAutoReConnect, boolean isDeviceAutoConnect, BluetoothClient client, String uuid, BleWriteResponse cb) {}
    public void sendBTCommand(boolean isBTAutoReConnect, boolean openBT, boolean isDeviceAutoConnect, boolean isExternal, BluetoothClient client, String uuid, BleWriteResponse cb) {}
    public void sendStatusQuery(BluetoothClient client, String address, BleWriteResponse writeRsp) {}
    /**
     * Single-contact and list variants are distinct methods, so overriding settingContact does not
     * change settingContacts, and deleteContact does not change deleteContacts.
     */
    public void sendContactSOS(boolean supports, Contact contact, BluetoothClient client, String mac, BleWriteResponse writeResponse) {}
    public void readSOSCallTimes(BluetoothClient client, String mac, BleWriteResponse writeResponse) {}
    public void moveContact(Contact from, Contact to, BluetoothClient client, String mac, BleWriteResponse writeResponse) {}
    public void settingSOSCallTimes(int state, BluetoothClient client, String mac, BleWriteResponse writeResponse) {}
    public void settingContacts(List<Contact> contacts, BluetoothClient client, String mac, BleWriteResponse writeResponse) {}
    public void settingContact(Contact contact, BluetoothClient client, String mac, BleWriteResponse writeResponse) {}
    public void deleteContact(Contact contact, BluetoothClient client, String mac, BleWriteResponse writeResponse) {}
    public void deleteContacts(List<Contact> contacts, BluetoothClient client, String mac, BleWriteResponse writeResponse) {}
    /**
     * position is passed on untouched; no range check happens in this class.
     */
    public void readContacts(int position, BluetoothClient client, String mac, BleWriteResponse writeResponse) {}
    public void renameDevice(String name, BluetoothClient client, String mac, BleWriteResponse response) {}
    public void modifyDeviceName(String name, BluetoothClient client, String mac, BleWriteResponse response) {}
    public void startSafetyProtection(BluetoothClient client, String mac, BleWriteResponse response) {}
    public void stopSafetyProtection(BluetoothClient client, String mac, BleWriteResponse response) {}
    /**
     * The three location hooks share GnssLocationData and the same parameters; only an override
     * decides how each one differs.
     */
    public void sendGnssLocation(GnssLocationData locationData, BluetoothClient client, String mac, BleWriteResponse response) {}
    public void sendFamilyLocation(GnssLocationData locationData, BluetoothClient client, String mac, BleWriteResponse response) {}
    public void sendSosLocation(GnssLocationData locationData, BluetoothClient client, String mac, BleWriteResponse response) {}
    /**
     * Unlike the plain command hooks, these receive their listener directly, so an override can
     * answer through it without going through handler.
     */
    public void readHealthAlarmInterval(EHealthAlarmType healthAlarmType, BluetoothClient mClient, String mac, BleWriteResponse response, IHealthAlarmIntervalListener listener) {}
    public void setHealthAlarmInterval(HealthAlarmInterval healthAlarmInterval, BluetoothClient mClient, String mac, BleWriteResponse response, IHealthAlarmIntervalListener listener) {}
    public void readHealthRemind(HealthRemindType type, BluetoothClient mClient, String mac, BleWriteResponse response) {}
    public void setHealthRemind(HealthRemind healthRemind, BluetoothClient mClient, String mac, BleWriteResponse response) {}
    public void startHrvDetect(BluetoothClient mClient, String mac, BleWriteResponse bleWriteResponse, IHrvDetectListener listener) {}
    public void stopHrvDetect(BluetoothClient mClient, String mac, BleWriteResponse bleWriteResponse, IHrvDetectListener listener) {}
    public void startTest(BluetoothClient client, String mac, BleWriteResponse response) {}
    public void stopTest(BluetoothClient client, String mac, BleWriteResponse response) {}
    public void startPpgRawRead(TimeData startTime, PPGTestMode mode, BluetoothClient client, String mac, BleWriteResponse bleWriteResponse, IPPGRawDataReadListener listener) {}
    public void requestRealTimeTransfer(boolean isOpen, BluetoothClient client, String mac, BleWriteResponse bleWriteResponse) {}
    public void readPpgSwitchStatus(PPGSwitchStatus ppgSwitchStatus, BluetoothClient client, String mac, BleWriteResponse bleWriteResponse) {}
    public void readPpgMeasureStatus(BluetoothClient client, String mac, BleWriteResponse bleWriteResponse) {}
    public void readProductionInfo(BluetoothClient client, String mac, BleWriteResponse response) {}
    public void readAutoDetectState(BluetoothClient client, String mac, BleWriteResponse response) {}
    public void setAutoDetectState(BluetoothClient client, String mac, BleWriteResponse response, AutoDetectStateSetting raw) {}
    public void readTcmData(BluetoothClient client, String mac, BleWriteResponse response) {}
    /**
     * Number lets each value be any boxed numeric type, so an override must choose the width it
     * encodes, for example with intValue or floatValue; entry order depends on the Map
     * implementation passed in.
     */
    public void sendTcmData(BluetoothClient client, String mac, BleWriteResponse response, Map<TCMType, Number> data) {}
    public void readSteps(BluetoothClient client, String mac, BleWriteResponse response) {}
    public void readHealthDataTimestamp(BluetoothClient client, String mac, BleWriteResponse response) {}
    public void setComplianceAlert(BluetoothClient client, String mac, BleWriteResponse response, EQH15ComplianceType type) {}
    public void sendHealthData(BluetoothClient client, String mac, BleWriteResponse response, QH15HealthData healthData) {}
    public void startSport(BluetoothClient client, String mac, BleWriteResponse response, ESportType sportType) {}
    public void controlSport(BluetoothClient client, String mac, BleWriteResponse response, ESportControlType controlType, ESportType sportType) {}
    public void querySportStatus(BluetoothClient client, String mac, BleWriteResponse response) {}
    /**
     * The three transfer hooks share one listener type; stopTransfer takes no text or image
     * argument, so it cannot be told which transfer to stop.
     */
    public void startTextTransfer(BluetoothClient client, String mac, BleWriteResponse response, ITextImageTransferListener textImageTransferListener) {}
    public void startImageTransfer(BluetoothClient client, String mac, BleWriteResponse response, ITextImageTransferListener textImageTransferListener) {}
    public void stopTransfer(BluetoothClient client, String mac, BleWriteResponse response, ITextImageTransferListener textImageTransferListener) {}
    /**
     * In the world clock hooks the BleWriteResponse parameter is named listener, and single and
     * list variants are separate methods.
     */
    public void addWorldClock(WorldClock worldClock, BluetoothClient client, String mac, BleWriteResponse listener) {}
    public void addWorldClocks(List<WorldClock> worldClocks, BluetoothClient client, String mac, BleWriteResponse listener) {}
    public void deleteWorldClock(WorldClock worldClock, BluetoothClient client, String mac, BleWriteResponse listener) {}
    public void deleteWorldClocks(List<WorldClock> worldClocks, BluetoothClient client, String mac, BleWriteResponse listener) {}
    public void readWorldClock(int taskId, BluetoothClient client, String mac, BleWriteResponse listener) {}
    /**
     * moveWorldClock addresses clocks by object and moveWorldClockAt by index; no index is
     * range-checked here.
     */
    public void moveWorldClock(WorldClock from, WorldClock to, BluetoothClient client, String mac, BleWriteResponse listener) {}
    public void moveWorldClockAt(int fromIndex, int toIndex, BluetoothClient client, String mac, BleWriteResponse listener) {}
    /**
     * readStatus and setStatus have generic names but take IZT163DeviceAlwaysOffScreenOptListener,
     * which ties them to that listener's callbacks.
     */
    public void readStatus(BluetoothClient mClient, String address, BleWriteResponse writeRsp, IZT163DeviceAlwaysOffScreenOptListener listener) {}
    public void setStatus(boolean on, BluetoothClient mClient, String address, BleWriteResponse writeRsp, IZT163DeviceAlwaysOffScreenOptListener listener) {}
}
