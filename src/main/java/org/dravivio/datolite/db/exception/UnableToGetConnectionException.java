/*
 * Thrown by connection when borrowing a connection or setting its auto-commit fails, keeping the
 * SQLException as cause.
 */
package org.dravivio.datolite.db.exception;

import java.sql.SQLException;

public class UnableToGetConnectionException extends AbstractDatabaseException {

    public UnableToGetConnectionException(SQLException cause) {
        super("unable to get jdbc connection", cause);
    }

}
