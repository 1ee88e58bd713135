/*
 * Thrown by withConnection when the callback or closing the connection raises an SQLException,
 * kept as cause.
 */
package org.dravivio.datolite.db.exception;

import java.sql.SQLException;

public class UncategorizedDatabaseException extends AbstractDatabaseException {

    public UncategorizedDatabaseException(SQLException cause) {
        super("uncategorized SQLException", cause);
    }

}
