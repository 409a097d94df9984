package com.syraren.ims;

/**
 * An SDK error named by a message key, with the arguments that fill its message; unchecked.
 */
public class IWSException extends RuntimeException {

    private final String errorCode;
    private final String[] args;

    /**
     * @param errorCode the error's message key
     * @param args      the values that fill the message, or null
     */
    public IWSException(String errorCode, String[] args) {
        // The message is the key alone, or the key followed by the arguments joined by ", ". For
        // example, ("E1", {"a","b"}) gives "E1 a, b".
        super(args == null || args.length == 0 ? errorCode : errorCode + " " + String.join(", ", args));
        this.errorCode = errorCode;
        // The array is stored as given, not copied.
        this.args = args;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String[] getArgs() {
        return args;
    }
}
