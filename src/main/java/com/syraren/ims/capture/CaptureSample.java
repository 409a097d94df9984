/*
 * Holds one captured biometric sample as public fields: a numeric bio type, a content type, a
 * capture id, raw content bytes and JSON metadata. toString renders these as JSON but shows the
 * byte content only by its length. sampleFromFileData builds a sample by reading a whole file into
 * memory.
 */
package com.syraren.ims.capture;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CaptureSample {
	public int mBioType;

	public String mContentType;

	public String mCaptureId;

	public byte[] mContent;

	public JsonObject mMetadata;

	public CaptureSample() {
		mMetadata = new JsonObject();
	}

	@Override
	public String toString() {
		JsonObject json = new JsonObject();

		json.addProperty("mBioType", mBioType);
		json.addProperty("mContentType", mContentType);
		json.addProperty("mCaptureId", mCaptureId);
		json.add("mMetadata", mMetadata);

		// Written as the text "null" by default and replaced when content exists, e.g. three bytes
		// give "byte[3]", so the raw bytes never appear in logs.
		json.addProperty("mContent", "null");
		if (mContent != null) {
			json.addProperty("mContent", "byte["+mContent.length+"]");
		}

		return new Gson().toJson(json);
	}

	/**
	 * A null file returns null. The capture id is left null and metadata empty. An IOException
	 * from reading propagates, and both streams are closed in the finally block.
	 */
	public static CaptureSample sampleFromFileData(File file, String contentType, int bioType) throws IOException {
		CaptureSample ret = null;

		if (file != null) {
			ret = new CaptureSample();
			ret.mContentType = contentType;
			ret.mBioType = bioType;

			InputStream is = new FileInputStream(file);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			try {
				int read = 0;
				read = is.read(buff);

				// Reads in 1024-byte chunks until read returns -1, appending only the bytes
				// actually read in each pass.
				while (read != -1) {
					os.write(buff, 0, read);
					read = is.read(buff);
				}

				ret.mContent = os.toByteArray();
			} finally {
				is.close();
				os.close();
			}
		}

		return ret;
	}
}
