package com.syraren.ims.capture.device;

import com.syraren.ims.capture.CaptureSample;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class CapturedFile extends File {
	private String mMediaType = "*/*";
	public CapturedFile(String pathname) {
		super(pathname);
	}

	public CapturedFile(String parent, String child) {
		super(parent, child);
	}

	public CapturedFile(File parent, String child) {
		super(parent, child);
	}

	public CapturedFile(URI uri) {
		super(uri);
	}
	
	public void setMediaType(String mediaType) {
		mMediaType = mediaType;
	}
	
	public String getMediaType() {
		return mMediaType;
	}
	
	public CaptureSample createCaptureSample() throws IOException {
		CaptureSample ret = new CaptureSample();
		// The media type is taken when the sample is created, so setMediaType must be called
		// first.
		ret.mContentType = getMediaType();
		InputStream is = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		try {
			is = new BufferedInputStream(new FileInputStream(this));
			byte[] buffer = new byte[10240];
			int read;
			
			// A read may return fewer than 10240 bytes, so only the first read bytes are copied
			// each pass, until -1 marks end of file.
			while((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
			ret.mContent = os.toByteArray();
		}
		finally {
			// The file stream is closed even when reading fails; the IOException still reaches the
			// caller and no sample is returned.
			if(is != null) {
				is.close();
			}
			
			if(os != null) {
				os.close();
			}
		}
		
		return ret;
	}
}
