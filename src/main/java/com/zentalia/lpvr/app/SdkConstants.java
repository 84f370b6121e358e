/*
 * Compile-time feature switches such as BLE reconnect, car control, local recording and MSBC
 * decoding. As static final boolean literals they are inlined into every class that reads them, so
 * a change only takes effect once those classes are recompiled.
 */
package com.zentalia.lpvr.app;

public class SdkConstants {

    /**
     * 是否是纯SDK
     */
    public static final boolean PURE_SDK = false;

    public static final boolean AVS_COMMS = false;

    // 控制ble重连机制
    public static final boolean RECONNECT_BLE_CONNECT = false;
    public static final boolean RESTORE_CONNECTION = true;

    // 是否本地调试
    public static final boolean LOCAL_TEST = false;

    // 自己对接的应用带车控功能
    public static final boolean CAR_CONTROL = true;

    // 校验SDK是否合法
    public static final boolean CHECK_SDK_VALID = false;

    // 是否客户SDK
    public static final boolean CUSTOMER_SDK = false;

    // alexa ota
    public static final boolean AMA_OTA = false;

    // 是否把录音文件保存到本地
    public static final boolean SAVE_LOCAL_RECORD_FILE = false;

    // 车机适配解码返回数据为MSBC解码格式的
    public static final boolean MSBC_DECODER = true;

    // 车机适配有自动关闭录音的机制
    public static final boolean AUTO_CONTROL = false;
}
