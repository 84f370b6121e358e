/**
 * Stand-in for the speaker's firmware-transfer side: takes an image (OTA_START / OTA_DSP_START with
 * its size, data chunks at the expected offset, the end frame with its CRC-32), checks it, and then
 * reports the versions named on the image's first line ("main=..;sub=.." or "dsp=.."); OTA_REBOOT
 * reboots it, OTA_STOP drops a transfer. Answers: 2 status bytes (0 ok, 1 bad request, 2 bad image),
 * then for a chunk the next offset expected.
 */
package standin;

import com.zentalia.lpvr.blelib.manager.BleCommand;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.CRC32;

/**
 * Each speaker keeps a main image (part 0) and a DSP image (part 1) in weak maps; a chunk is
 * accepted only at an offset equal to the bytes already held, so after 200 bytes the next chunk
 * must carry offset 200.
 */
public final class SpeakerOta {
    private static final Map<SpeakerStandIn, Map<Integer, ByteArrayOutputStream>> IMAGES = new WeakHashMap<>();
    private static final Map<SpeakerStandIn, Boolean> SILENT = new WeakHashMap<>();

    private SpeakerOta() {
    }

    /** true: the speaker stops answering firmware-transfer frames. */
    public static synchronized void setSilent(SpeakerStandIn speaker, boolean silent) {
        SILENT.put(speaker, silent);
    }

    public static synchronized byte[] answer(SpeakerStandIn speaker, int command, byte[] payload) {
        if (Boolean.TRUE.equals(SILENT.get(speaker))) {
            return null;
        }
        Map<Integer, ByteArrayOutputStream> images = IMAGES.computeIfAbsent(speaker, s -> new HashMap<>());
        int part = command == BleCommand.OTA_START || command == BleCommand.OTA_DATA || command == BleCommand.OTA_END ? 0 : 1;
        ByteArrayOutputStream image = images.get(part);
        switch (command) {
            case BleCommand.OTA_START:
            case BleCommand.OTA_DSP_START:
                images.put(part, new ByteArrayOutputStream(intAt(payload, 0)));
                return status(0);
            case BleCommand.OTA_DATA:
            case BleCommand.OTA_DSP_DATA:
                if (image == null || payload.length < 4 || intAt(payload, 0) != image.size()) {
                    return status(1);
                }
                image.write(payload, 4, payload.length - 4);
                return new byte[]{0, 0, (byte) image.size(), (byte) (image.size() >> 8), (byte) (image.size() >> 16), (byte) (image.size() >> 24)};
            case BleCommand.OTA_END:
            case BleCommand.OTA_DSP_END:
                images.remove(part);
                if (image == null || payload.length < 4) {
                    return status(1);
                }
                CRC32 crc = new CRC32();
                crc.update(image.toByteArray());
                if ((int) crc.getValue() != intAt(payload, 0)) {
                    return status(2);
                }
                apply(speaker, image.toByteArray());
                return status(0);
            case BleCommand.OTA_REBOOT:
                speaker.reboot();
                return null;
            case BleCommand.OTA_STOP:
                images.clear();
                return status(0);
            default:
                return status(1);
        }
    }

    private static void apply(SpeakerStandIn speaker, byte[] image) {
        String main = speaker.getMainVersion();
        String sub = speaker.getSubVersion();
        String dsp = speaker.getDsp();
        // Only the first line within the first 100 bytes is read, and keys it lacks keep the
        // current versions: an image starting "dsp=2.0\n" changes only dsp.
        String header = new String(image, 0, Math.min(image.length, 100), StandardCharsets.ISO_8859_1).split("\n")[0];
        for (String field : header.split(";")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2 && pair[0].equals("main")) main = pair[1];
            if (pair.length == 2 && pair[0].equals("sub")) sub = pair[1];
            if (pair.length == 2 && pair[0].equals("dsp")) dsp = pair[1];
        }
        speaker.setVersions(main, sub, dsp, speaker.getFm());
    }

    private static byte[] status(int status) {
        return new byte[]{(byte) status, (byte) (status >> 8)};
    }

    private static int intAt(byte[] data, int at) {
        return data.length < at + 4 ? -1
                : (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16 | (data[at + 3] & 0xFF) << 24;
    }
}
