package com.syraren.ims.capture;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Implementation for reading WAV files
 */
public class WavFileReader implements Closeable
{
    /**
     * File header length of a WAV file
     */
    static final int FILE_HEADER_LENGTH = 44; // 12 + 24 + 8 = 44

    static final byte[] RIFF_TAG = { 'R', 'I', 'F', 'F' };
    static final byte[] WAVE_TAG = { 'W', 'A', 'V', 'E' };
    static final byte[] FMT_TAG = { 'f', 'm', 't', ' ' };
    static final byte[] DATA_TAG = { 'd', 'a', 't', 'a' };

    /**
     * Offsets follow the canonical 44-byte layout: a 12-byte RIFF header, a 24-byte fmt chunk,
     * then the 8-byte data chunk header, with no other chunks in between.
     */
    private static final int RIFF_CHUNK_LENGTH_OFFSET = RIFF_TAG.length;
    /**
     * Skips the RIFF length, the WAVE tag, the fmt tag and the fmt chunk size, giving 4 + 4 + 4 +
     * 4 + 4 = 20.
     */
    private static final int FORMAT_OFFSET = RIFF_CHUNK_LENGTH_OFFSET + 4
        + WAVE_TAG.length + FMT_TAG.length + 4;
    private static final int CHANNEL_OFFSET = FORMAT_OFFSET + 2;
    private static final int SAMPLE_RATE_OFFSET = CHANNEL_OFFSET + 2;
    private static final int BYTE_RATE_OFFSET = SAMPLE_RATE_OFFSET + 4;
    private static final int BYTES_PER_ALL_CHANNEL_SAMPLE_OFFSET = BYTE_RATE_OFFSET + 4;
    private static final int BITS_PER_SAMPLE_OFFSET = BYTES_PER_ALL_CHANNEL_SAMPLE_OFFSET
        + 2;
    /**
     * Skips the data tag, so the data length sits at 40, the last four header bytes.
     */
    private static final int DATA_SIZE_OFFSET = BITS_PER_SAMPLE_OFFSET + 2
        + DATA_TAG.length;

    private byte[] mHeaderBackingBuffer = new byte[FILE_HEADER_LENGTH];
    private ByteBuffer mHeaderBuffer = ByteBuffer.wrap(mHeaderBackingBuffer);
    private byte[] mDataBackingBuffer;
    private ByteBuffer mDataBuffer;

    /**
     * Rounds down, so 12 bits, 8000 Hz and 1 channel give 96000 / 8 = 12000 bytes per second.
     */
    private int calculateByteRate()
    {
        return (getBitsPerSample() * getSampleRate() * getChannels()) / 8;
    }

    private int calculateBytesPerAllChannelSample()
    {
        return (getBitsPerSample() * getChannels()) / 8;
    }

    private void updateBytesPerAllChannelSample()
    {
        mHeaderBuffer.putShort(BYTES_PER_ALL_CHANNEL_SAMPLE_OFFSET,
            (short) calculateBytesPerAllChannelSample());
    }

    private void updateByteRate()
    {
        // Kept in step with the rate, channel and bit settings, because the stored byte rate is
        // never recomputed on read.
        mHeaderBuffer.putInt(BYTE_RATE_OFFSET, calculateByteRate());
    }

    /**
     * Gets the byte rate value from the header of the current WAV file
     * <p>
     * 
     * @return Value of byte rate from current WAV file
     */
    public int getByteRate()
    {
        return mHeaderBuffer.getInt(BYTE_RATE_OFFSET);
    }

    /**
     * Gets the format value from the header of the current WAV file
     * <p>
     * 
     * @return Value of format from the current WAV file
     */
    public short getFormat()
    {
        return mHeaderBuffer.getShort(FORMAT_OFFSET);
    }

    /**
     * Sets the format for the header of the current WAV file
     * <p>
     * 
     * @param format
     *            Format to be set
     */
    public void setFormat( short format )
    {
        mHeaderBuffer.putShort(FORMAT_OFFSET, format);
    }

    /**
     * Gets the channels value from the header of the current WAV file
     * <p>
     * 
     * @return short value of the channels from the current WAV file
     */
    public short getChannels()
    {
        return mHeaderBuffer.getShort(CHANNEL_OFFSET);
    }

    /**
     * Sets the channel for the header of the current WAV file
     * <p>
     * 
     * @param channels
     *            - channels to be set
     */
    public void setChannels( short channels )
    {
        mHeaderBuffer.putShort(CHANNEL_OFFSET, channels);
        updateByteRate();
        updateBytesPerAllChannelSample();
    }

    /**
     * Gets the sample rate value from the header of the current WAV file
     * <p>
     * 
     * @return int value of sample rate from the current WAV file
     */
    public int getSampleRate()
    {
        return mHeaderBuffer.getInt(SAMPLE_RATE_OFFSET);
    }

    /**
     * Sets the sample rate for the header of the current WAV file
     * <p>
     * 
     * @param rate
     *            Sample rate to be set
     */
    public void setSampleRate( int rate )
    {
        mHeaderBuffer.putInt(SAMPLE_RATE_OFFSET, rate);
        updateByteRate();
    }

    /**
     * Get the bits per sample value from the header of the current WAV file
     * <p>
     * 
     * @return short integer value of the bits per sample from the current WAV
     *         file
     */
    public short getBitsPerSample()
    {
        return mHeaderBuffer.getShort(BITS_PER_SAMPLE_OFFSET);
    }

    /**
     * Sets the bits per sample for the header of the current WAV file
     * <p>
     * 
     * @param bitsPerSample
     *            Bits per sample to be set
     */
    public void setBitsPerSample( short bitsPerSample )
    {
        mHeaderBuffer.putShort(BITS_PER_SAMPLE_OFFSET, bitsPerSample);
        updateByteRate();
        updateBytesPerAllChannelSample();
    }

    /**
     * Constructs a WAV reader based on the input stream
     * <p>
     * 
     * @param stream
     *            InputStream containing the WAV file
     * @throws IOException
     */
    public WavFileReader( InputStream stream ) throws IOException
    {
        // Must come before any header read, because WAV fields are little-endian and a ByteBuffer
        // defaults to big-endian.
        mHeaderBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int position = 0;
        // A single read may return fewer bytes than asked, so the loop keeps reading until all 44
        // header bytes arrive.
        while( position < FILE_HEADER_LENGTH )
        {
            int read = stream.read(mHeaderBackingBuffer, position,
                FILE_HEADER_LENGTH - position);
            if( read == -1 )
            {
                throw new IOException("Premature end of stream");
            }
            position += read;
        }

        // The header is trusted as it stands: no tag is checked, and the data chunk is assumed to
        // start right at byte 44.
        int dataLength = mHeaderBuffer.getInt(DATA_SIZE_OFFSET);
        // A length past 2^31 - 1 reads back as a negative int and is rejected here, not used as an
        // array size.
        if( dataLength < 0 )
        {
            throw new IOException("Invalid data length");
        }
        byte[] chunk = new byte[8192];
        // The initial capacity is capped at one chunk, so a large declared length does not
        // allocate its whole size before the bytes arrive.
        ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(
            dataLength, chunk.length));
        position = 0;
        while( position < dataLength )
        {
            // Reads no more than the declared length, so any trailing chunks after the data stay
            // unread in the stream.
            int read = stream.read(chunk, 0, Math.min(chunk.length, dataLength
                - position));
            if( read == -1 )
            {
                throw new IOException("Premature end of stream");
            }
            data.write(chunk, 0, read);
            position += read;
        }
        mDataBackingBuffer = data.toByteArray();
        mDataBuffer = ByteBuffer.wrap(mDataBackingBuffer);
        mDataBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Gets the minimum of the data limit in default units based on the number
     * of bytes per sample
     * 
     * @return Minimum of the data limit as a double
     */
    public double getFormatMin()
    {
        double min;
        // Depends only on bits per sample, so 9 to 16 bits map to 2 bytes, and 24 or 32 bits give
        // NaN.
        switch( getBytesPerSample() )
        {
        case 1:
            min = -128d;
            break;
        case 2:
            min = -32768d;
            break;
        default:
            min = Double.NaN;
            break;
        }
        return min;
    }

    /**
     * Gets the maximum of the data limit in default units based on the number
     * of bytes per sample
     * 
     * @return Maximum of the data limit as a double
     */
    public double getFormatMax()
    {
        double max;
        switch( getBytesPerSample() )
        {
        case 1:
            max = 127d;
            break;
        case 2:
            max = 32767d;
            break;
        default:
            max = Double.NaN;
            break;
        }
        return max;
    }

    /**
     * Looks for the minimum and maximum value in the samples list
     * <p>
     * 
     * @return double[] containing the minimum and maximum value from the sample
     *         list
     */
    public double[] getMinMax()
    {
        double[] ret = null;
        double[] samples = getSamples();
        // Throws on an empty data chunk, because there is no first sample to start from.
        double min = samples[0];
        double max = samples[0];
        for( double sample : samples )
        {
            if( sample < min )
            {
                min = sample;
            }
            else if( sample > max )
            {
                max = sample;
            }
        }
        ret = new double[2];
        ret[0] = min;
        ret[1] = max;
        return ret;
    }

    /**
     * Gets the raw number of samples in the data portion of the file
     * <p>
     * 
     * @return Number of samples in the data portion of the file
     */
    public int getNumSamples()
    {
        // Counts single samples over all channels, not frames, so 1000 bytes of 16-bit stereo give
        // 500.
        return mDataBuffer.capacity() / getBytesPerSample();
    }

    /**
     * Gets the number of bytes per sample
     * <p>
     * 
     * @return number of bytes per sample
     */
    public int getBytesPerSample()
    {
        // Rounds up to whole bytes, so 12 bits gives 2 and 8 bits gives 1.
        return (getBitsPerSample() + 7) / 8;
    }

    /**
     * Gets an array representing the sound file
     * <p>
     * 
     * @return double[] representation of the sound file
     */
    public double[] getSamples()
    {
        double[] ret = new double[getNumSamples()];
        getSamples(0, ret, 0, ret.length);
        return ret;
    }

    /**
     * Reads the samples starting at the given offset and put the data into the
     * given buffer index and frame count
     * <p>
     * 
     * @param samplesOffset
     *            Starting sample index to read from
     * @param buffer
     *            Buffer to read samples into
     * @param bufferOffset
     *            First index of buffer to read samples into
     * @param numSamples
     *            Number of samples to read
     */
    public void getSamples( int samplesOffset, double[] buffer, int bufferOffset,
        int numSamples )
    {
        int bytesPerSample = getBytesPerSample();
        switch( bytesPerSample )
        {
        case 1:
        {
            // 8-bit PCM is unsigned around 128, so a stored 0x80 (silence) becomes 0 and 0x00 -128.
            byte[] dataBuff = new byte[numSamples];
            ((Buffer) mDataBuffer).position(samplesOffset);
            mDataBuffer.get(dataBuff);
            for( int index = 0; index < numSamples; index++ )
            {
                buffer[index + bufferOffset] = (dataBuff[index] & 0xFF) - 128;
            }
            break;
        }
        case 2:
        {
            int byteOffset = samplesOffset * 2;
            byte[] dataBuff = mDataBuffer.array();
            for( int index = 0; index < numSamples; index++ )
            {
                // Builds a signed 16-bit value from the low byte first, so bytes 0x34 0x12 give
                // 0x1234 = 4660.
                short val = (short)(((dataBuff[(index * 2) + byteOffset + 1] & 0xFF) << 8) | (dataBuff[(index * 2)
                    + byteOffset] & 0xFF));
                buffer[index + bufferOffset] = val;
            }
            break;
        }
        }
    }

    @Override
    public void close() throws IOException
    {
        // After close, every getter or sample read throws NullPointerException.
        mHeaderBuffer = null;
        mHeaderBackingBuffer = null;
        mDataBackingBuffer = null;
        mDataBuffer = null;
    }
}
