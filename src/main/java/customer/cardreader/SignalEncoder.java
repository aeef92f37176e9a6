package customer.cardreader;

import java.io.ByteArrayOutputStream;

/**
 * Turns reader commands into audio for the headset jack: mono PCM at 44100 Hz, little-endian
 * 16-bit samples (or unsigned 8-bit ones).
 */
final class SignalEncoder {
    static final int SAMPLE_RATE = 44100;
    private static final double AMPLITUDE = 0.9;

    /**
     * Start of a tone: a sine that rises first, or one that falls first.
     */
    enum PhaseMode {
        IN_PHASE,
        OUT_OF_PHASE
    }

    private SignalEncoder() {
    }

    /**
     * Encodes the frame in two-frequency (biphase) code at bitRate bits per second: the level flips
     * at every bit boundary, and a 1 also flips it halfway. Sync zeros (16, plus 8 per timing
     * class) come first; each byte is sent as a 0 start bit, eight data bits from the lowest, and
     * stopBits 1 bits. inverted starts at the low level.
     */
    static byte[] encodeFrame(char[] frame, double bitRate, boolean inverted, int bitsPerSample, int stopBits, int timingClass) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        double samplesPerHalfBit = SAMPLE_RATE / bitRate / 2.0;
        double position = 0.0;
        int written = 0;
        boolean high = !inverted;
        int bits = 16 + 8 * timingClass;
        int[] cells = new int[bits + frame.length * (9 + stopBits)];
        int count = bits;
        for (char value : frame) {
            cells[count++] = 0;
            for (int bit = 0; bit < 8; bit++) {
                cells[count++] = (value >> bit) & 1;
            }
            for (int bit = 0; bit < stopBits; bit++) {
                cells[count++] = 1;
            }
        }
        for (int index = 0; index < count; index++) {
            high = !high;
            position += samplesPerHalfBit;
            written = writeLevel(out, high, (int) Math.round(position) - written, bitsPerSample) + written;
            if (cells[index] == 1) {
                high = !high;
            }
            position += samplesPerHalfBit;
            written = writeLevel(out, high, (int) Math.round(position) - written, bitsPerSample) + written;
        }
        return out.toByteArray();
    }

    /**
     * A sine of toneCode kHz lasting the given seconds, 16-bit.
     */
    static byte[] encodeTone(double seconds, PhaseMode phase, int toneCode) {
        int samples = (int) (seconds * SAMPLE_RATE);
        byte[] pcm = new byte[samples * 2];
        double sign = phase == PhaseMode.IN_PHASE ? 1.0 : -1.0;
        for (int index = 0; index < samples; index++) {
            double value = sign * AMPLITUDE * Math.sin(2.0 * Math.PI * toneCode * 1000.0 * index / SAMPLE_RATE);
            short sample = (short) Math.round(value * Short.MAX_VALUE);
            pcm[index * 2] = (byte) (sample & 0xff);
            pcm[index * 2 + 1] = (byte) ((sample >> 8) & 0xff);
        }
        return pcm;
    }

    private static int writeLevel(ByteArrayOutputStream out, boolean high, int samples, int bitsPerSample) {
        for (int index = 0; index < samples; index++) {
            if (bitsPerSample == 8) {
                out.write(high ? 128 + (int) (127 * AMPLITUDE) : 128 - (int) (127 * AMPLITUDE));
            } else {
                short sample = (short) ((high ? 1 : -1) * Math.round(AMPLITUDE * Short.MAX_VALUE));
                out.write(sample & 0xff);
                out.write((sample >> 8) & 0xff);
            }
        }
        return samples;
    }
}
