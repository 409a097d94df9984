/*
 * Records 16-bit PCM audio from the microphone on a background thread, passes each block read to
 * the buffers of registered observers and writes it to a WAV file in the app's files directory.
 * initialize must run first to pick the file and the buffer size. startCapture sets the capture
 * state and starts the recording thread, which loops while that state holds. That thread creates a
 * semaphore that waitForRecordingToFinish and destroy block on until it ends. When the loop ends,
 * the header is rewritten with the final sizes, the file is added to the captured files, and a new
 * file name is picked for the next capture.
 */
package com.syraren.ims.capture.device;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Semaphore;

public class MicrophoneDevice extends CaptureDevice
{
	
	/**
	 * Holds the recording parameters; the helper methods derive the channel count and sample width
	 * from the raw int constants.
	 */
	public static class AudioInfo
	{
		/*
		 * Note: Source and channels are supplied in INT values measured from
		 * 0-MAX_INT as defined in MediaRecorder.AudioSource and
		 * AudioFormat.CHANNEL_CONFIGURATION_MONO or
		 * AudioFormat.CHANNEL_CONFIGURATION_STERO respectively. Available
		 * sample rates are dependent on hardware
		 */
		public int source = MediaRecorder.AudioSource.DEFAULT; // Must be AudioSource
		public int channel = AudioFormat.CHANNEL_IN_MONO; // Mono input
		public final int encoding = AudioFormat.ENCODING_PCM_16BIT; // 16 bit PCM
		public int sampleRate = 11025;

		/**
		 * Bytes per frame; with a 2-byte width and one channel this gives 2 × 1 = 2.
		 */
		public int getBytesPerSample()
		{
			return getBytesPerSamplePerChannel() * getChannels();
		}

		/**
		 * Any value outside the listed cases returns 0, which then zeroes the channel-derived
		 * header fields.
		 */
		public int getChannels()
		{
			int rv = 0;
			switch (channel)
			{
				case 1:
				case 2:
				case 16:
					rv = 1;
					break;
				case 3:
				case 12:
				case 48:
					rv = 2;
					break;
			}
			return rv;
		}

		/**
		 * encoding is final, so this always returns the same value; unlisted encodings give 0.
		 */
		public int getBytesPerSamplePerChannel()
		{
			int rv = 0;
			switch (encoding)
			{
				case 1:
				case 2:
				case 13:
					rv = 2;
					break;

				case 3:
					rv = 1;
					break;
				case 4:
					rv = 4;
					break;
			}
			return rv;
		}
	}

	public AudioInfo getParams()
	{
		return mAudioParams;
	}

	private AudioInfo	mAudioParams	= new AudioInfo();
	private AudioRecord	mAudioRecord	= null;
	private int			mBufferSize		= 0;
	private CapturedFile	mWavFile		= null;
	private File			mFilesDir		= null;
	/**
	 * Created with zero permits by the recording thread and released once when that thread ends.
	 */
	private Semaphore	mCaptureSema	= null;

	@Override
	public boolean initialize(Context context, String config)
	{
		// A null context returns false and leaves the state unchanged.
		boolean rv = false;

		if (context != null)
		{
			mFilesDir = context.getFilesDir();
			mWavFile = new CapturedFile(mFilesDir, UUID.randomUUID().toString() + ".BuiltinMicrophoneDevice.wav");

			// The buffer size is fixed here from the current parameters, so changing them
			// afterwards does not resize it.
			mBufferSize = AudioRecord.getMinBufferSize(mAudioParams.sampleRate, mAudioParams.channel,
					mAudioParams.encoding);

			setState(STATE_INITIALIZED);
			rv = true;
		}

		return rv;
	}

	@Override
	public synchronized void addObserver(CaptureObserver observer) throws InvalidDeviceBufferException
	{
		if (observer != null)
		{
			AudioBuffer cb = null;
			try
			{
				// The cast only checks that the buffer is an AudioBuffer; on failure the observer
				// is not added, and the expected and actual class names are reported.
				cb = (AudioBuffer) observer.getCaptureBuffer();
				if (mObservers == null)
				{
					mObservers = new Vector<CaptureObserver>();
				}
				mObservers.add(observer);
			}
			catch (ClassCastException e)
			{
				throw new InvalidDeviceBufferException(new String[] { "com.syraren.capture.device.AudioBuffer",
						observer.getCaptureBuffer().getClass().getName() });
			}
		}
	}

	@Override
	public void destroy()
	{
		// Stopping and then waiting makes sure the thread has finished writing before its file is
		// deleted below.
		stop();
		waitForRecordingToFinish(); // Blocks until recording is done!

		mCaptureSema = null;
		
		if( mWavFile!=null && mWavFile.exists() )
		{
			mWavFile.delete();
		}
		mWavFile = null;

		if (mCapturedFiles!=null)
		{
			for(CapturedFile c:mCapturedFiles)
			{
				if( c!=null )
				{
					c.delete();
				}
			}
			mCapturedFiles = null;
		}
		mObservers = null;

		setState(STATE_UNINITIALIZED);
	}

	public void waitForRecordingToFinish()
	{
		if (mCaptureSema != null)
		{
			// Blocks until the recording thread releases the semaphore; clearing it makes later
			// calls return at once.
			mCaptureSema.acquireUninterruptibly(); // Wait
			mCaptureSema = null;
		}
	}

	@Override
	public void startPreview()
	{
		if (getState() < STATE_PREVIEW_STARTED)
		{
			setState(STATE_PREVIEW_STARTED);
		}
	}

	@Override
	public void startCapture()
	{
		// Repeated calls while capturing do not start a second thread.
		if (getState() != STATE_CAPTURE_STARTED)
		{
			if (getState() < STATE_PREVIEW_STARTED)
			{
				startPreview();
			}

			// The state is set before the thread starts so that its loop condition holds on the
			// first check.
			setState(STATE_CAPTURE_STARTED);

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					android.os.Process
							.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

					short[] recordBuffer = null;
					long samplesRecorded = 0;
					
					mAudioRecord = new AudioRecord(mAudioParams.source, mAudioParams.sampleRate, mAudioParams.channel,
							mAudioParams.encoding, mBufferSize);

					mAudioRecord.startRecording();
					
					recordBuffer = new short[mBufferSize];
					int readSize = 0;

					// Delete the old wav file if one exists
					if( mWavFile!=null && mWavFile.exists() )
					{
						mWavFile.delete();
					}

					BufferedOutputStream bos = null;
					try
					{
						bos = new BufferedOutputStream(new FileOutputStream(mWavFile));
						// Writes a placeholder header with zero sizes; completeWavefile overwrites
						// it once the final counts are known.
						writeWAVHeader(bos, 0);

						mCaptureSema = new Semaphore(0);
						while (getState() == STATE_CAPTURE_STARTED)
						{
							readSize = mAudioRecord.read(recordBuffer, 0, recordBuffer.length);
							if (readSize > 0)
							{
								byte[] tmpBuff = null;
								// Each observer gets a duplicate, so they share the samples but
								// keep their own positions.
								ShortBuffer sb = ShortBuffer.allocate(readSize);
								sb.put(recordBuffer, 0, readSize);
								CaptureBuffer buff = null;
								// Only lock if we're still capturing!
								synchronized (MicrophoneDevice.this)
								{
									// The state is checked again under the same lock addObserver
									// uses, because stop may have run between the read and here,
									// and the observer list must not change during iteration.
									if (getState() == STATE_CAPTURE_STARTED)
									{
										for (CaptureObserver obs : mObservers)
										{
											if ((obs != null)
													&& ((buff = obs.getCaptureBuffer()) != null))
											{
												buff.put(sb.duplicate());
											}
										}
										samplesRecorded += readSize;
	
										// Little-endian, low byte first: the sample 0x1234 is
										// written as 0x34 then 0x12.
										tmpBuff = new byte[2];
										for (int i = 0; i < readSize; i++)
										{
											tmpBuff[0] = (byte) (recordBuffer[i] & 0x00ff);
											tmpBuff[1] = (byte) (recordBuffer[i] >> 8);
											bos.write(tmpBuff);
										}
									}
								}
							}
						}
					}
					catch (IOException e)
					{
						// Fall through.
					}
					catch (InterruptedException ie)
					{
						// Fall through
						setState(STATE_STOPPED);
					}
					finally
					{
						if (bos != null)
						{
							try
							{
								// This flush the remaining read bytes and close the file.
								bos.close();
							}
							catch (IOException e)
							{
								// Fall through - nothing we can do.
							}
							// The header is rewritten after the stream is closed; the finished
							// file stays in the captured list and a new name is used next time.
							completeWavefile(samplesRecorded);
							
							mWavFile = new CapturedFile(mFilesDir, UUID.randomUUID().toString() + ".BuiltinMicrophoneDevice.wav");
						}

						// The recorder is stopped and released on every exit path, including
						// exceptions.
						mAudioRecord.stop();
						mAudioRecord.release();
						
						if( mCaptureSema!=null )
						{
							mCaptureSema.release();
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Rewrites the header of the recorded file with the final sizes and adds
	 * the file to the captured files.
	 */
	private void completeWavefile(long samplesPerChannel)
	{
		if (mWavFile!=null && mWavFile.exists())
		{
			RandomAccessFile out = null;
			try
			{
				out = new RandomAccessFile(mWavFile, "rw");
				out.seek(0);
				// The actual file length is passed so that the RIFF size matches the bytes on
				// disk.
				out.write(getRIFFHeader(samplesPerChannel, mWavFile.length()).array());
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (out != null)
				{
					try
					{
						out.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				// The file is added to the list even if the header rewrite failed.
				mWavFile.setMediaType("audio/wav");
				if( mCapturedFiles==null )
				{
					mCapturedFiles = new Vector<CapturedFile>();
				}
				mCapturedFiles.add(mWavFile);
			}
		}
	}

	private ByteBuffer getRIFFHeader(long sampleCount)
	{
		return getRIFFHeader(sampleCount, 0);
	}

	private ByteBuffer getRIFFHeader(long sampleCount, long totalFileSize)
	{
		// This is the fixed 44-byte header: the RIFF, fmt and data chunk headers.
		ByteBuffer bb = ByteBuffer.allocate(44);

		// For example, 11025 samples × 2 bytes gives 22050; with no file size, riffSize = 22050 +
		// 36 = 22086.
		int dataSize = (int) (sampleCount * mAudioParams.getBytesPerSamplePerChannel());
		// Correct the file size if needed - used for final header write.
		int riffSize = ( totalFileSize==0) ? dataSize + 44 - 8: (int)totalFileSize - 8;

		// Get a byte buffer in LITTLE_ENDIAN mode:
		bb.order(ByteOrder.LITTLE_ENDIAN).put(new byte[] { 'R', 'I', 'F', 'F' })
				.putInt(riffSize) // RIFF chunk size: the file size less 8
				.put(new byte[] { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ' })
				.putInt(16) // fmt chunk size
				.putShort((short) 1) // PCM
				.putShort((short) mAudioParams.getChannels()) // Channels
				.putInt(mAudioParams.sampleRate) // Sample Rate
				.putInt(mAudioParams.sampleRate * mAudioParams.getBytesPerSample()) // Bytes Per Second
				.putShort((short) mAudioParams.getBytesPerSample()) // Bytes Per Block
				.putShort((short) (8 * mAudioParams.getBytesPerSamplePerChannel())) // Bits Per Sample
				.put(new byte[] { 'd', 'a', 't', 'a' })
				.putInt(dataSize); // data chunk size: the bytes of samples

		return bb;
	}

	private void writeWAVHeader(OutputStream out, long sampleCount) throws IOException
	{
		if (out != null)
		{
			out.write(getRIFFHeader(sampleCount).array());
		}
	}
	
	@Override
	public String getId()
	{
		// Fixed identifier strings that do not depend on the hardware.
		return "MICROPHONE DEVICE";
	}

	@Override
	public String getType()
	{
		return "MICROPHONE";
	}

	@Override
	public String getVersion()
	{
		return "1";
	}

	@Override
	public String getName()
	{
		return "MICROPHONE DEVICE";
	}

	@Override
	public String getVendor()
	{
		return "";
	}
}
