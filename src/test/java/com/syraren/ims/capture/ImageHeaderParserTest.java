/*
 * Checks that ImageHeaderParser finds the EXIF orientation in image bytes held in memory, and that
 * it gives -1 when there is none or the bytes end early.
 */
package com.syraren.ims.capture;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ImageHeaderParserTest {

    /**
     * Takes ints so literals such as 0xFF need no casts; each is narrowed to its low 8 bits. The
     * second constructor argument is null.
     */
    private static int orientation(int... bytes) throws IOException {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return new ImageHeaderParser(new ByteArrayInputStream(data), null).getOrientation();
    }

    @Test
    public void readsTheExifOrientationInEitherByteOrder() throws IOException {
        // SOI, an APP0 to skip, APP1 "Exif" with a TIFF header and one IFD0 entry 0x0112 = 6, SOS.
        assertEquals(6, orientation(0xFF, 0xD8, 0xFF, 0xE0, 0, 4, 1, 2,
                0xFF, 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0,
                0xFF, 0xDA));
        // The same single orientation entry in the other TIFF byte order, with no segment before
        // APP1.
        assertEquals(3, orientation(0xFF, 0xD8,
                0xFF, 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 3, 0, 0, 0, 0, 0, 0,
                0xFF, 0xDA));
    }

    @Test
    public void givesMinusOneWithoutAnOrientation() throws IOException {
        // A JPEG with no APP1, a PNG signature, and a JPEG cut short inside a segment: each gives
        // -1 rather than an exception.
        assertEquals(-1, orientation(0xFF, 0xD8, 0xFF, 0xDB, 0, 2, 0xFF, 0xDA));
        assertEquals(-1, orientation(0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A));
        assertEquals(-1, orientation(0xFF, 0xD8, 0xFF, 0xE0, 0, 16));
    }
}
