/*
 * Serves JDBC pools and connections named by a config path, defaulting to "db". dataSource sends
 * each path through the memoizer to createDataSource, which merges the path's settings over
 * datolite.defaults.bonecp, builds a BoneCP pool and registers its close with the context.
 * connection borrows from that pool and sets auto-commit, withConnection wraps the borrowed
 * connection via autoClean and closes it after the callback, and withTransaction adds
 * commit-or-rollback on top of withConnection.
 */
package org.dravivio.datolite.db;

import com.jolbox.bonecp.BoneCPDataSource;
import com.typesafe.config.Config;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.dravivio.datolite.Context;
import org.dravivio.datolite.db.exception.UnableToGetConnectionException;
import org.dravivio.datolite.db.exception.UncategorizedDatabaseException;
import org.dravivio.datolite.util.Memoizer;

final class DbPluginImpl implements DbPlugin {

    /**
     * Config path used by every overload that takes no path.
     */
    public static final String DEFAULT_CONFIG_PATH = "db";

    /**
     * Maps a config path to its pool, with createDataSource as the function the memoizer is given
     * to build one.
     */
    private final Memoizer<String, DataSource> cache = new Memoizer<>(this::createDataSource);

    private final Context context;

    DbPluginImpl(Context context) {
        this.context = context;
    }

    @Override
    public DataSource dataSource() {
        return dataSource(DEFAULT_CONFIG_PATH);
    }

    @Override
    public DataSource dataSource(String configPath) {
        return cache.get(configPath);
    }

    @Override
    public Connection connection() {
        return connection(true);
    }

    @Override
    public Connection connection(boolean autoCommit) {
        return connection(DEFAULT_CONFIG_PATH, autoCommit);
    }

    @Override
    public Connection connection(String configPath) {
        return connection(configPath, true);
    }

    /**
     * Any SQLException, whether from borrowing or from setAutoCommit, is rethrown as the unchecked
     * UnableToGetConnectionException; callers own the returned connection and must close it.
     */
    @Override
    public Connection connection(String configPath, boolean autoCommit) {
        try {
            Connection connection = dataSource(configPath).getConnection();
            try {
                connection.setAutoCommit(autoCommit);
            }
            catch (SQLException e) {
                // Handed back, so a stale connection does not drain the pool.
                connection.close();
                throw e;
            }
            return connection;
        }
        catch (SQLException e) {
            throw new UnableToGetConnectionException(e);
        }
    }

    @Override
    public <A> A withConnection(ConnectionCallback<A> block) {
        return withConnection(DEFAULT_CONFIG_PATH, block);
    }

    @Override
    public <A> A withConnection(String configPath, ConnectionCallback<A> block) {
        // Try-with-resources closes the proxied connection even when the callback throws;
        // SQLExceptions from the callback or from close become UncategorizedDatabaseException,
        // while runtime exceptions pass through unwrapped.
        try (Connection con = autoClean(connection(configPath))) {
            return block.withConnection(con);
        }
        catch (SQLException e) {
            throw new UncategorizedDatabaseException(e);
        }
    }

    @Override
    public <A> A withTransaction(ConnectionCallback<A> block) {
        return withTransaction(DEFAULT_CONFIG_PATH, block);
    }

    @Override
    public <A> A withTransaction(String configPath, ConnectionCallback<A> block) {
        return withConnection(configPath, new ConnectionCallback<A>() {
            @Override
            public A withConnection(Connection connection) throws SQLException {
                // Set only after the block returns, so any exception from the block, checked or
                // not, leads to a rollback in the finally.
                boolean commit = false;
                try {
                    // The connection arrives with auto-commit on from connection(configPath), so
                    // it is switched off here to group the block's statements into one
                    // transaction.
                    connection.setAutoCommit(false);
                    A a = block.withConnection(connection);
                    commit = true;
                    return a;
                }
                finally {
                    // If commit or rollback itself throws, that exception replaces any from the
                    // block and is then wrapped by withConnection.
                    if (commit) {
                        connection.commit();
                    }
                    else {
                        connection.rollback();
                    }
                }
            }
        });
    }

    // wraps the connection in a proxy that cleans up after it when closed
    private Connection autoClean(Connection connection) {
        // Loaded with this class's loader; the proxy exposes only the Connection interface,
        // routing every call to AutoCleanConnectionHandler.
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                                                   new Class[]{Connection.class},
                                                   new AutoCleanConnectionHandler(connection));
    }

    /**
     * Every setting is read from the merged config, so a key missing from both the path and the
     * defaults makes Typesafe Config throw ConfigException.Missing.
     */
    private DataSource createDataSource(final String path) {
        Config conf = lookupConfig(path);

        BoneCPDataSource dataSource = new BoneCPDataSource();

        dataSource.setDriverClass(conf.getString("driver"));
        dataSource.setJdbcUrl(conf.getString("url"));
        dataSource.setUsername(conf.getString("user"));
        dataSource.setPassword(conf.getString("password"));

        dataSource.setPartitionCount(conf.getInt("partition-count"));
        dataSource.setMaxConnectionsPerPartition(conf.getInt("max-connections-per-partition"));
        dataSource.setMinConnectionsPerPartition(conf.getInt("min-connections-per-partition"));
        dataSource.setAcquireIncrement(conf.getInt("acquire-increment"));
        dataSource.setAcquireRetryAttempts(conf.getInt("acquire-retry-attempts"));
        // These two are read as plain numbers and passed straight in as milliseconds, unlike the
        // duration keys below.
        dataSource.setAcquireRetryDelayInMs(conf.getLong("acquire-retry-delay"));
        dataSource.setConnectionTimeoutInMs(conf.getLong("connection-timeout"));
        // getDuration accepts strings such as "30 minutes" and converts them, giving 1800000 here,
        // which is handed on with the matching unit.
        dataSource.setIdleMaxAge(conf.getDuration("idle-max-age", TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
        dataSource.setMaxConnectionAge(conf.getDuration("max-connection-age", TimeUnit.MILLISECONDS),
                                       TimeUnit.MILLISECONDS);
        dataSource.setDisableJMX(conf.getBoolean("disable-jmx"));
        dataSource.setStatisticsEnabled(conf.getBoolean("statistics-enabled"));
        dataSource.setIdleConnectionTestPeriod(conf.getDuration("idle-connection-test-period", TimeUnit.MILLISECONDS),
                                               TimeUnit.MILLISECONDS);
        dataSource.setDisableConnectionTracking(conf.getBoolean("disable-connection-tracking"));

        // Closing is left to the context's shutdown callbacks rather than to callers of
        // dataSource.
        context.onShutdown(dataSource::close);

        return dataSource;
    }

    private Config lookupConfig(String path) {
        Config config = context.config();
        Config defaults = config.getConfig("datolite.defaults.bonecp");
        // Example: if "db" holds only url, url comes from db and every other key, such as
        // partition-count, from the defaults; if "db" is absent the defaults are used alone.
        return config.hasPath(path) ? config.getConfig(path).withFallback(defaults) : defaults;
    }

}
