package com.zentalia.lpvr.blelib.ota;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;

import java.util.zip.CRC32;

/**
 * Reading and making firmware-transfer frames (LPAVSBTManager.frame). Answers start their payload
 * with 2 status bytes (0 = ok).
 */
final class OtaFrame {
    static final int CHUNK = 256;

    private OtaFrame() {
    }

    static int command(byte[] frame) {
        return frame.length < 6 ? -1 : (frame[4] & 0xFF) | (frame[5] & 0xFF) << 8;
    }

    static int status(byte[] frame) {
        return frame.length < 10 ? -1 : (frame[8] & 0xFF) | (frame[9] & 0xFF) << 8;
    }

    static int intAt(byte[] frame, int at) {
        return frame.length < at + 4 ? -1
                : (frame[at] & 0xFF) | (frame[at + 1] & 0xFF) << 8 | (frame[at + 2] & 0xFF) << 16 | (frame[at + 3] & 0xFF) << 24;
    }

    static byte[] le32(long value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** The data packet at offset: offset (4 bytes LE) and up to CHUNK bytes of the image. */
    static byte[] chunk(int command, byte[] image, int offset) {
        int length = Math.min(CHUNK, image.length - offset);
        byte[] payload = new byte[4 + length];
        System.arraycopy(le32(offset), 0, payload, 0, 4);
        System.arraycopy(image, offset, payload, 4, length);
        return LPAVSBTManager.frame(command, payload);
    }

    /** The closing packet: the image's CRC-32 (4 bytes LE). */
    static byte[] end(int command, byte[] image) {
        CRC32 crc = new CRC32();
        crc.update(image);
        return LPAVSBTManager.frame(command, le32(crc.getValue()));
    }
}
