package com.syraren.ims.api;

/**
 * Exception thrown when a server error is returned.
 */
public class IMSServerException extends Exception {
    private static final long serialVersionUID = 6565536395279206153L;

    IMSServerError mServerError = null;

    public IMSServerException(IMSServerError serverError) {
        // The message holds only the first error: "null" when the array is null and an empty
        // string when it is empty.
        super(
                String.format(
                        "{ \"code\":\"%s\", \"errors\":[\"%s\"]}",
                        serverError.code,
                        serverError.errors != null ? serverError.errors.length >= 1 ? serverError.errors[0]
                                : ""
                                : "null"));

        mServerError = serverError;

        // Trims the caller's IMSServerError in place, so the caller sees it reduced to one error.
        if (mServerError.errors != null && mServerError.errors.length > 1) {
            // only keep the first error, matching the single error in the message.
            mServerError.errors = new String[] {
                mServerError.errors[0]
            };
        }

    }

    public IMSServerError getError() {
        return mServerError;
    }
}
