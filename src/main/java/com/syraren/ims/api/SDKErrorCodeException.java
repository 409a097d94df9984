/*
 * Throwable that carries an IMSJSResponse. The string constructor fills the default response
 * created with the field, and the other constructor replaces it.
 */
package com.syraren.ims.api;

public class SDKErrorCodeException extends Throwable {
	private IMSJSResponse mResponse = new IMSJSResponse();
	public SDKErrorCodeException(IMSJSResponse response) {
		mResponse = response;
	}

	public SDKErrorCodeException(String status, String code, String message) {
		mResponse.status = status;
		mResponse.code = code;
		mResponse.message = message;
	}

	public IMSJSResponse getResponse() {
		return mResponse;
	}
}
