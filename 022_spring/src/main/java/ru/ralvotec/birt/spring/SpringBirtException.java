package ru.ralvotec.birt.spring;

/**
 * Instances of thrown if an error occurs in the Spring
 * BIRT plugin. These will be Spring runtime exceptions
 * as opposed to checked exceptions.
 *
 */
public class SpringBirtException extends RuntimeException {

    /**
     * Fixed so serialized forms stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public SpringBirtException() {
        super();
    }

    public SpringBirtException(String message) {
        super(message);
    }

    public SpringBirtException(Throwable cause) {
        super(cause);
    }

    public SpringBirtException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Lets callers turn off suppression or stack trace capture, as RuntimeException allows.
     */
    public SpringBirtException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
