package com.syraren.ims.capture;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Implementation for WAV writer class
 */
public class WavFileWriter implements
    Closeable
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
     * Uses the same offsets as the reader, so both classes agree on the 44-byte layout.
     */
    private static final int RIFF_CHUNK_LENGTH_OFFSET = RIFF_TAG.length;
    private static final int FORMAT_OFFSET = RIFF_CHUNK_LENGTH_OFFSET + 4
        + WAVE_TAG.length + FMT_TAG.length + 4;
    private static final int CHANNEL_OFFSET = FORMAT_OFFSET + 2;
    private static final int SAMPLE_RATE_OFFSET = CHANNEL_OFFSET + 2;
    private static final int BYTE_RATE_OFFSET = SAMPLE_RATE_OFFSET + 4;
    private static final int BYTES_PER_ALL_CHANNEL_SAMPLE_OFFSET = BYTE_RATE_OFFSET + 4;
    private static final int BITS_PER_SAMPLE_OFFSET = BYTES_PER_ALL_CHANNEL_SAMPLE_OFFSET
        + 2;
    private static final int DATA_SIZE_OFFSET = BITS_PER_SAMPLE_OFFSET + 2
        + DATA_TAG.length;

    byte[] mHeaderBackingBuffer = new byte[FILE_HEADER_LENGTH];
    ByteBuffer mHeaderBuffer = ByteBuffer.wrap(mHeaderBackingBuffer);
    ByteArrayOutputStream mData;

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
        mHeaderBuffer.putInt(BYTE_RATE_OFFSET, calculateByteRate());
    }

    private void updateDataLength()
    {
        int length = mData.size();
        // The RIFF size counts everything after its own 8-byte prefix: 1000 data bytes give 1000 +
        // 44 - 8 = 1036.
        mHeaderBuffer.putInt(RIFF_CHUNK_LENGTH_OFFSET, length
            + FILE_HEADER_LENGTH - 8);
        mHeaderBuffer.putInt(DATA_SIZE_OFFSET, length);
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
     * Gets the raw data stream that is being built
     * <p>
     * 
     * @return OutputStream that data is piped to in write calls
     */
    public OutputStream getStream()
    {
        // Bytes written through this stream go straight into the data chunk, with no conversion or
        // alignment.
        return mData;
    }

    /**
     * Writes a given buffer to the Wav file
     * <p>
     * 
     * @param buff
     *            short array of data to be written
     * @param buffOffset
     *            Initial index to write data from
     * @param numShorts
     *            Number of shorts to write
     * @throws IOException
     */
    public void writeShorts( short buff[], int buffOffset, int numShorts )
        throws IOException
    {
        // Doubling the count uses int math, so a count above about 2^30 overflows.
        byte[] bytes = new byte[numShorts * 2];
        for( int i = 0; i < numShorts; i++ )
        {
            // Stores low byte then high byte: -2 (0xFFFE) is written as 0xFE, 0xFF.
            bytes[i * 2] = (byte) (buff[buffOffset + i] & 0xFF);
            bytes[(i * 2) + 1] = (byte) ((buff[buffOffset + i] >> 8) & 0xFF);
        }
        mData.write(bytes, 0, bytes.length);
    }

    /**
     * Constructs an output stream for writing WAV data based on format,
     * channels, and sample rate.
     * <p>
     * 
     * @param channels
     *            Number of channels
     * @param bitsPerSample
     *            Number of bits per sample to capture
     * @param sampleRate
     *            Sampling rate to capture at
     */
    public WavFileWriter( short channels, short bitsPerSample, int sampleRate )
    {
        initHeaderBuffer(channels, bitsPerSample, sampleRate);
        mData = new ByteArrayOutputStream();
    }

    /**
     * Constructs and output stream for writing WAV data based on format,
     * channels, and sample rate.
     * <p>
     * 
     * @param channels
     *            Number of channels
     * @param bitsPerSample
     *            Number of bits per sample to capture
     * @param sampleRate
     *            Sampling rate to capture at
     * @param initialSamplesBuffer
     *            The initial size of the buffer in samples
     */
    public WavFileWriter( short channels, short bitsPerSample, int sampleRate,
        int initialSamplesBuffer )
    {
        initHeaderBuffer(channels, bitsPerSample, sampleRate);
        // The size is in bytes: 2 channels, 16 bits and 1000 samples give 4000.
        mData = new ByteArrayOutputStream(
            (channels * bitsPerSample * initialSamplesBuffer) / 8);
    }

    private void initHeaderBuffer( short channels, short bitsPerSample,
        int sampleRate )
    {
        // The relative puts advance the position to 44, while every later access uses absolute
        // offsets, so the position is not used again.
        mHeaderBuffer.order(ByteOrder.LITTLE_ENDIAN).put(RIFF_TAG)
            .putInt(0) // Chunk size 4
            .put(WAVE_TAG) // 8
            .put(FMT_TAG) // 12
            .putInt(16) // Chunk size 16 // 16
            .putShort((short)1) // Linear PCM // 20
            .putShort(channels) // Number of channels // 22
            .putInt(sampleRate) // Sample Rate // 24
            .putInt((sampleRate * bitsPerSample * channels) / 8) // Byte rate // 28
            .putShort((short)((bitsPerSample * channels) / 8)) // Byte align
            .putShort(bitsPerSample) // Bits per Sample
            .put(DATA_TAG).putInt(0); // 44
    }

    /**
     * Copies the header and the samples to the output stream
     * <p>
     * 
     * @param stream
     *            Output stream to write the header and data to
     * @throws IOException
     */
    public void writeToStream( OutputStream stream ) throws IOException
    {
        // Both length fields are set only here, so the header reads as zero length until the data
        // is written out.
        updateDataLength();
        // The whole backing array is written, which is always 44 bytes no matter where the buffer
        // position sits.
        stream.write(mHeaderBuffer.array());
        mData.writeTo(stream);
    }

    @Override
    public void close() throws IOException
    {
        // Closing a ByteArrayOutputStream has no effect, so nulling the field is what drops the
        // buffered data.
        mData.close();
        mHeaderBuffer = null;
        mHeaderBackingBuffer = null;
        mData = null;
    }
}
