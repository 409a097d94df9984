/*
 * Walks the JPEG marker segments from the stream's start, skipping each one until an APP1 segment,
 * which it reads whole into a reusable buffer and parses as EXIF. Parsing checks the Exif id, the
 * TIFF byte order and magic number, then scans the entries of the first image directory for the
 * orientation tag. A structure that does not fit, or a stream that ends early, gives -1 instead of
 * an exception.
 */
package com.syraren.ims.capture;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the EXIF orientation from the header of a JPEG without decoding the image.
 */
public class ImageHeaderParser {
    private static final int JPEG_START = 0xFFD8;
    private static final int SEGMENT_MARK = 0xFF;
    private static final int SEGMENT_SOS = 0xDA;
    private static final int SEGMENT_EOI = 0xD9;
    private static final int SEGMENT_APP1 = 0xE1;
    private static final byte[] EXIF_ID = { 'E', 'x', 'i', 'f', 0, 0 };
    private static final int TIFF_MAGIC = 42;
    private static final int TAG_ORIENTATION = 0x0112;

    private final DataInputStream mIn;
    /**
     * Replaced by a larger array when an APP1 segment does not fit; bytes past the segment's
     * length are left over and never read.
     */
    private byte[] mBuffer;

    /**
     * @param is the image, read from its start
     * @param buffer room for the EXIF segment, or null to have one made as needed
     */
    public ImageHeaderParser(InputStream is, byte[] buffer) {
        mIn = new DataInputStream(is);
        mBuffer = buffer;
    }

    /**
     * The EXIF orientation (1-8) of a JPEG, or -1 when the stream is not a JPEG or holds no
     * orientation.
     */
    public int getOrientation() throws IOException {
        try {
            // 0xFFD8 is the JPEG start-of-image marker; any other first two bytes mean the stream
            // is not a JPEG.
            if (mIn.readUnsignedShort() != JPEG_START) {
                return -1;
            }
            while (true) {
                if (mIn.readUnsignedByte() != SEGMENT_MARK) {
                    return -1;
                }
                int type = mIn.readUnsignedByte();
                // Start of scan means compressed image data follows and end of image ends the
                // file, so the header search stops at either.
                if (type == SEGMENT_SOS || type == SEGMENT_EOI) {
                    return -1;
                }
                // The stored length counts its own two bytes, so a stored 16 means 14 payload
                // bytes; a stored 0 or 1 gives a negative length.
                int length = mIn.readUnsignedShort() - 2;
                if (length < 0) {
                    return -1;
                }
                if (type == SEGMENT_APP1) {
                    if (mBuffer == null || mBuffer.length < length) {
                        mBuffer = new byte[length];
                    }
                    mIn.readFully(mBuffer, 0, length);
                    int orientation = parseExif(mBuffer, length);
                    // An APP1 that is not EXIF, or holds no orientation, lets the walk go on to
                    // later segments.
                    if (orientation != -1) {
                        return orientation;
                    }
                } else {
                    mIn.skipBytes(length);
                }
            }
        } catch (EOFException e) {
            return -1;
        }
    }

    private static int parseExif(byte[] seg, int length) {
        int tiff = EXIF_ID.length;
        // The 6-byte Exif id plus the 8-byte TIFF header (byte order, magic, first directory
        // offset) must fit, so at least 14 bytes.
        if (length < tiff + 8) {
            return -1;
        }
        for (int i = 0; i < EXIF_ID.length; i++) {
            if (seg[i] != EXIF_ID[i]) {
                return -1;
            }
        }
        boolean little;
        if (seg[tiff] == 'I' && seg[tiff + 1] == 'I') {
            little = true;
        } else if (seg[tiff] == 'M' && seg[tiff + 1] == 'M') {
            little = false;
        } else {
            return -1;
        }
        if (read16(seg, tiff + 2, little) != TIFF_MAGIC) {
            return -1;
        }
        // The offset counts from the TIFF header, not the segment start: offset 8 puts the
        // directory at byte 14. An offset read as negative fails the ifd < tiff test.
        int ifd = tiff + read32(seg, tiff + 4, little);
        if (ifd < tiff || ifd + 2 > length) {
            return -1;
        }
        int entries = read16(seg, ifd, little);
        for (int i = 0; i < entries; i++) {
            // Entries follow the 2-byte count at 12 bytes each (tag, type, count, value), so with
            // the directory at 14, entry 0 starts at 16 and entry 1 at 28.
            int entry = ifd + 2 + i * 12;
            if (entry + 12 > length) {
                return -1;
            }
            if (read16(seg, entry, little) == TAG_ORIENTATION) {
                // A SHORT value sits at the start of the entry's 4-byte value field.
                return read16(seg, entry + 8, little);
            }
        }
        return -1;
    }

    private static int read16(byte[] b, int at, boolean little) {
        int b0 = b[at] & 0xFF;
        int b1 = b[at + 1] & 0xFF;
        // Little-endian bytes 0x12 0x01 give 0x0112, the orientation tag; big-endian stores the
        // same tag as 0x01 0x12.
        return little ? b0 | (b1 << 8) : (b0 << 8) | b1;
    }

    private static int read32(byte[] b, int at, boolean little) {
        return little ? read16(b, at, true) | (read16(b, at + 2, true) << 16)
                : (read16(b, at, false) << 16) | read16(b, at + 2, false);
    }
}
