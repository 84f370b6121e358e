package com.zentalia.lpvr.blelib.manager;

/**
 * Command numbers of the speaker frames: 0x00 0x70, length (2 bytes LE, command + payload length +
 * payload), command (2 bytes LE), payload length (2 bytes LE), payload. Replies to a request carry 2
 * status bytes (0 = ok) before their values; the speaker's own notifications carry only the value.
 */
public class BleCommand {
    public static final int SET_FM = 0x8020;
    public static final int GET_FM = 0x8021;
    public static final int AUTO_FM = 0x8022;
    public static final int GET_VOL = 0xAA20;

    /** Reply values: UTF-8 lines name, project, main version, sub version, dsp, fm. */
    public static final int GET_DEVICE_INFO = 0x8001;
    /** Reply value: 1 byte output type. */
    public static final int GET_OUTPUT_TYPE = 0x8010;
    /** Payload: 1 byte output type; reply value: the type kept. */
    public static final int SET_OUTPUT_TYPE = 0x8011;
    /** Reply value: 1 byte, 1 aux in, 0 aux out. */
    public static final int GET_AUX_STATE = 0x8012;

    /** Speaker notifications, payload 1 byte (none for NOTIFY_OTHER_APP_CONNECTED). */
    public static final int NOTIFY_AUX_IN_OUT = 0x8100;
    public static final int NOTIFY_OUTPUT_MODE = 0x8101;
    public static final int NOTIFY_OTHER_APP_CONNECTED = 0x8102;

    /** Firmware transfer: every command from OTA_FIRST to OTA_LAST goes to the OTA data listener. */
    public static final int OTA_FIRST = 0x9000;
    /** MCU data passed through the speaker (LPAVSBTManager.BLEPass). */
    public static final int BLE_PASS = 0x9000;
    public static final int OTA_START = 0x9001;
    public static final int OTA_DATA = 0x9002;
    public static final int OTA_END = 0x9003;
    public static final int OTA_DSP_DATA = 0x9004;
    public static final int OTA_REBOOT = 0x9005;
    public static final int OTA_STOP = 0x9006;
    public static final int OTA_DSP_START = 0x9007;
    public static final int OTA_DSP_END = 0x9008;
    public static final int OTA_LAST = 0x90FF;
}
