/*
 * Package-private base that hands a message and cause up to NestedRuntimeException for the
 * database exceptions.
 */
package org.dravivio.datolite.db.exception;

import org.dravivio.datolite.exception.NestedRuntimeException;

abstract class AbstractDatabaseException extends NestedRuntimeException {

    public AbstractDatabaseException(String message, Throwable cause) {
        super(message, cause);
    }

}
