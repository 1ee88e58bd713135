package org.dravivio.datolite.exception;

/**
 * Base for the unchecked exceptions that wrap a cause.
 */
public abstract class NestedRuntimeException extends RuntimeException {

    public NestedRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

}
