package org.dravivio.datolite.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Forwards every call to the borrowed connection and remembers the statements it hands out; close
 * closes those still open, then the connection.
 */
final class AutoCleanConnectionHandler implements InvocationHandler {

    private final Connection connection;

    private final List<Statement> statements = new ArrayList<>();

    AutoCleanConnectionHandler(Connection connection) {
        this.connection = connection;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("close")) {
            try {
                // closing a closed statement does nothing
                for (Statement statement : statements) {
                    statement.close();
                }
            }
            finally {
                connection.close();
            }
            return null;
        }
        try {
            Object result = method.invoke(connection, args);
            if (result instanceof Statement) {
                statements.add((Statement) result);
            }
            return result;
        }
        catch (InvocationTargetException e) {
            // the connection's own exception, not reflection's wrapper
            throw e.getCause();
        }
    }

}
