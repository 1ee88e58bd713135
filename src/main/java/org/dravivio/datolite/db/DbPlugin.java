/*
 * Declares access to pooled JDBC data sources and connections chosen by a config path, plus
 * callback helpers that open a connection, run code with it and close it, optionally inside one
 * transaction; overloads without a path use a default path.
 */
package org.dravivio.datolite.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.dravivio.datolite.Context;

public interface DbPlugin {

    /**
     * Each call builds a fresh implementation with its own pool cache.
     */
    public static DbPlugin create(Context context) {
        return new DbPluginImpl(context);
    }

    public DataSource dataSource();

    public DataSource dataSource(String configPath);

    public Connection connection();

    public Connection connection(boolean autoCommit);

    public Connection connection(String configPath);

    public Connection connection(String configPath, boolean autoCommit);

    public <A> A withConnection(ConnectionCallback<A> block);

    public <A> A withConnection(String configPath, ConnectionCallback<A> block);

    public <A> A withTransaction(ConnectionCallback<A> block);

    public <A> A withTransaction(String configPath, ConnectionCallback<A> block);

    public interface ConnectionCallback<T> {

        public T withConnection(Connection connection) throws SQLException;

    }

}
