/*
 * Round-trips PCM data through WavFileWriter and WavFileReader. The writer collects samples and
 * writes a whole file to a stream; the reader parses that back into header fields and samples as
 * doubles. Further tests cover a truncated file, header fields kept after changing channels, and
 * 8-bit samples read as unsigned values around their middle.
 */
package com.syraren.ims.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class WavFileTest {

    @Test
    public void samplesWrittenAreReadBackWithTheirFormat() throws IOException {
        // Both 16-bit extremes, a negative value and a two-byte value catch sign and byte-order
        // mistakes.
        short[] samples = {0, 1, -2, 4660, Short.MIN_VALUE, Short.MAX_VALUE};
        WavFileWriter writer = new WavFileWriter((short) 1, (short) 16, 8000);
        writer.writeShorts(samples, 0, samples.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.writeToStream(out);

        WavFileReader reader = new WavFileReader(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(1, reader.getChannels());
        assertEquals(16, reader.getBitsPerSample());
        assertEquals(8000, reader.getSampleRate());
        assertEquals(samples.length, reader.getNumSamples());
        double[] expected = new double[samples.length];
        for (int i = 0; i < samples.length; i++) {
            expected[i] = samples[i];
        }
        // Delta 0: each short comes back as exactly its own value, with no scaling to a unit
        // range.
        assertArrayEquals(expected, reader.getSamples(), 0);
    }

    @Test(expected = IOException.class)
    public void aTruncatedFileIsRefused() throws IOException {
        WavFileWriter writer = new WavFileWriter((short) 1, (short) 16, 8000);
        writer.writeShorts(new short[] {1, 2, 3}, 0, 3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.writeToStream(out);
        byte[] bytes = out.toByteArray();
        // Drops the last sample byte so the stream ends before the size the header declares; the
        // constructor itself must throw.
        new WavFileReader(new ByteArrayInputStream(bytes, 0, bytes.length - 1));
    }

    @Test
    public void settingChannelsOrBitsKeepsTheOtherHeaderFields() throws IOException {
        WavFileWriter writer = new WavFileWriter((short) 2, (short) 16, 8000);
        // Channels go from 2 to 1 after construction; the byte rate read back, 16000, is 8000 Hz ×
        // 1 channel × 2 bytes, so it was recomputed rather than kept at 32000.
        writer.setChannels((short) 1);
        writer.writeShorts(new short[] {1, -1}, 0, 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.writeToStream(out);

        WavFileReader reader = new WavFileReader(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(16, reader.getBitsPerSample());
        assertEquals(16000, reader.getByteRate());
        // Setting the bits to the value already held leaves them and the samples unchanged.
        reader.setBitsPerSample((short) 16);
        assertEquals(16, reader.getBitsPerSample());
        assertArrayEquals(new double[] {1, -1}, reader.getSamples(), 0);
    }

    @Test
    public void eightBitSamplesAreUnsignedAroundTheirMiddle() throws IOException {
        WavFileWriter writer = new WavFileWriter((short) 1, (short) 8, 8000);
        // Raw bytes go straight into the writer's stream, bypassing writeShorts' 16-bit encoding.
        writer.getStream().write(new byte[] {(byte) 0x80, (byte) 0xFF, 0x00});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.writeToStream(out);

        WavFileReader reader = new WavFileReader(new ByteArrayInputStream(out.toByteArray()));
        // 8-bit samples are unsigned with 128 as zero: 0x80 reads 0, 0xFF reads 127 and 0x00 reads
        // -128.
        assertArrayEquals(new double[] {0, 127, -128}, reader.getSamples(), 0);
    }
}
