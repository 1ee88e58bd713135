/*
 * Builds a DbPlugin from a Context whose parsed config names three pools, then checks pool reuse,
 * auto-commit on borrow, statement cleanup, commit and rollback, shutdown and the exceptions
 * callers see. JUnit makes a new instance for each test method, so each test gets its own Context
 * and plugin, and the After method runs that Context's shutdown hooks.
 */
package org.dravivio.datolite.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.dravivio.datolite.Context;
import org.dravivio.datolite.db.exception.UnableToGetConnectionException;
import org.dravivio.datolite.db.exception.UncategorizedDatabaseException;
import org.junit.After;
import org.junit.Test;

/**
 * Runs the jobs of DbPlugin against an in-memory H2 database, as a caller gets the plugin.
 */
public class DbPluginTest {

    // "other" sets only driver, url, user and password, on the same database as "db"
    private final Context context = new Context(ConfigFactory.parseString(
            "db { driver = org.h2.Driver, url = \"jdbc:h2:mem:test\", user = sa, password = \"\" }\n"
            + "other = ${db}\n"
            + "down = ${db} { url = \"jdbc:h2:tcp://localhost:1/test\" }")
            .withFallback(ConfigFactory.load()).resolve());

    /**
     * Built per test instance; shutdownClosesThePools shows that context.shutdown() closes the
     * pools this plugin built.
     */
    private final DbPlugin db = DbPlugin.create(context);

    @After
    public void shutdown() {
        context.shutdown();
    }

    @Test
    public void buildsOnePoolPerPath() {
        // The same DataSource comes back on each call, so the pool for a path is built once and
        // reused.
        assertSame(db.dataSource(), db.dataSource());
        // "other" gets a pool of its own although its url names the same database.
        assertNotSame(db.dataSource(), db.dataSource("other"));
        assertEquals(1, (int) db.withConnection("other", c -> 1));
    }

    @Test
    public void setsAutoCommitAsAskedOnEveryBorrow() throws SQLException {
        // Borrowed with auto-commit off; the next borrow must turn it back on, even if the pool
        // hands back this same connection.
        try (Connection connection = db.connection(false)) {
            assertFalse(connection.getAutoCommit());
        }
        try (Connection connection = db.connection()) {
            assertTrue(connection.getAutoCommit());
        }
    }

    @Test
    public void withConnectionReturnsTheValueAndClosesWhatWasLeftOpen() throws SQLException {
        // A one-element array lets the lambda hand the statement out, since a captured local must
        // be effectively final.
        Statement[] left = new Statement[1];
        int value = db.withConnection(c -> {
            left[0] = c.createStatement();
            ResultSet rs = left[0].executeQuery("select 42");
            rs.next();
            return rs.getInt(1);
        });
        assertEquals(42, value);
        // The callback never closed its statement; withConnection closed it on the way out.
        assertTrue(left[0].isClosed());
    }

    @Test
    public void withTransactionCommits() {
        db.withConnection(c -> c.createStatement().execute("create table t (v int)"));
        db.withTransaction(c -> c.createStatement().executeUpdate("insert into t values (1)"));
        // Counted on the "other" pool, so the row shows only if it was committed.
        assertEquals(1, countOnOtherPool());
    }

    @Test
    public void withTransactionRollsBackOnAnyException() {
        db.withConnection(c -> c.createStatement().execute("create table t (v int)"));
        // A checked SQLException comes out wrapped in UncategorizedDatabaseException.
        assertThrows(UncategorizedDatabaseException.class, () -> db.withTransaction(c -> {
            c.createStatement().executeUpdate("insert into t values (1)");
            throw new SQLException("checked");
        }));
        // An unchecked exception passes through as it is, and its insert is rolled back too.
        assertThrows(IllegalStateException.class, () -> db.withTransaction(c -> {
            c.createStatement().executeUpdate("insert into t values (2)");
            throw new IllegalStateException("unchecked");
        }));
        assertEquals(0, countOnOtherPool());
    }

    @Test
    public void shutdownClosesThePools() {
        db.withConnection(c -> null);
        // After the hooks run, borrowing fails with UnableToGetConnectionException rather than
        // with a raw SQLException.
        context.shutdown();
        assertThrows(UnableToGetConnectionException.class, db::connection);
    }

    @Test
    public void poolsThatCannotBeBuiltOrReachedFail() {
        // "unknown" has no config, so reading its driver key raises ConfigException.Missing, whose
        // message names that key.
        ConfigException e = assertThrows(ConfigException.Missing.class, () -> db.dataSource("unknown"));
        assertTrue(e.getMessage().contains("driver"));
        assertThrows(UnableToGetConnectionException.class, () -> db.connection("down"));
    }

    @Test
    public void withConnectionWrapsOnlySQLExceptions() {
        // Preparing a query on a missing table throws SQLException, which comes back as the cause.
        UncategorizedDatabaseException e = assertThrows(UncategorizedDatabaseException.class,
                () -> db.withConnection(c -> c.prepareStatement("select * from missing")));
        assertTrue(e.getCause() instanceof SQLException);
        IllegalStateException unchecked = new IllegalStateException();
        // The very same unchecked instance is rethrown, not wrapped.
        assertSame(unchecked, assertThrows(IllegalStateException.class, () -> db.withConnection(c -> {
            throw unchecked;
        })));
    }

    // read on another pool, so only committed rows are seen
    private int countOnOtherPool() {
        return db.withConnection("other", c -> {
            // Table t must already exist, created by the calling test.
            ResultSet rs = c.createStatement().executeQuery("select count(*) from t");
            rs.next();
            return rs.getInt(1);
        });
    }

}
