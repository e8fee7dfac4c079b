/*
 * The WAV audio the announcements carry: a built-in beep, and the check that every asset is a
 * RIFF/WAVE PCM file whose chunks fit inside it.
 */
package io.rallanix.counter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class CounterWave {
    /**
     * Samples per second, used for the sample count, the header rates and the sine step.
     */
    private static final int RATE = 16000;

    /** A 200 ms, 880 Hz tone as 16-bit mono PCM at 16 kHz. */
    public static byte[] beep() {
        // 16000 / 5 = 3200 samples, which is 200 ms; at 2 bytes each the data is 6400 bytes and
        // the file 6444.
        int samples = RATE / 5;
        ByteBuffer wave = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + 6400, the file length minus 8; the 16-byte fmt chunk holds format
        // 1 (PCM), 1 channel, the rate, a byte rate of rate * 2, block align 2 and 16 bits.
        wave.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
            .put("WAVE".getBytes(StandardCharsets.US_ASCII))
            .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
            .putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // Amplitude 12000 stays inside the 16-bit range of ±32767.
            wave.putShort((short) (Math.sin(2 * Math.PI * 880 * i / RATE) * 12000));
        }
        return wave.array();
    }

    /** Throws INVALID_AUDIO_FILE unless the bytes hold a PCM format chunk and a data chunk. */
    public static void validate(byte[] bytes) {
        CounterException.require(bytes != null && bytes.length >= 12, "INVALID_AUDIO_FILE");
        ByteBuffer wave = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The declared RIFF size has to fit inside the array; end = 8 + size, so any bytes after
        // it are ignored.
        CounterException.require("RIFF".equals(tag(bytes, 0)) && "WAVE".equals(tag(bytes, 8))
            && wave.getInt(4) >= 4 && wave.getInt(4) <= bytes.length - 8, "INVALID_AUDIO_FILE");
        int end = 8 + wave.getInt(4);
        boolean format = false;
        boolean data = false;
        int offset = 12;
        while (offset + 8 <= end) {
            String id = tag(bytes, offset);
            // Read unsigned and checked against the bytes left, so a size near 4 GB fails here
            // instead of wrapping in the int casts below.
            long size = wave.getInt(offset + 4) & 0xffffffffL;
            CounterException.require(size <= end - offset - 8, "INVALID_AUDIO_FILE");
            if ("fmt ".equals(id)) {
                // Requires at least 16 bytes, format tag 1, at least one channel, a positive
                // sample rate, and bits per sample a positive multiple of 8.
                CounterException.require(size >= 16 && wave.getShort(offset + 8) == 1
                    && wave.getShort(offset + 10) >= 1 && wave.getInt(offset + 12) > 0
                    && wave.getShort(offset + 22) % 8 == 0 && wave.getShort(offset + 22) > 0, "INVALID_AUDIO_FILE");
                format = true;
            } else if ("data".equals(id)) {
                // A data chunk counts only if a fmt chunk came before it.
                data = format;
            }
            // Chunks are padded to an even length: a chunk of size 3 advances 8 + 3 + 1 = 12
            // bytes.
            offset += 8 + (int) size + (int) (size & 1);
        }
        CounterException.require(format && data, "INVALID_AUDIO_FILE");
    }

    private static String tag(byte[] bytes, int offset) {
        return new String(bytes, offset, 4, StandardCharsets.US_ASCII);
    }

    private CounterWave() {}
}
