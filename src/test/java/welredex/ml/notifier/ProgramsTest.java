/*
 * Runs the package's other main programs and one Composer query method, capturing standard output.
 * run swaps System.out for a buffer and restores it in finally, so a throwing main does not leave
 * output redirected. The last test seeds the script tables and sync state, builds a request cursor
 * from the monitored download cursor, and runs that cursor against the database.
 */
package welredex.ml.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;

/**
 * The other programs: BuildNum and Composer's test driver, and Composer's
 * request cursor run against ml_sis_sync_state.
 */
class ProgramsTest
{
    /**
     * The autoflush PrintStream makes the buffer hold everything written before run returns;
     * System.err is not captured.
     */
    static String run(ThrowingRunnable main) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return b.toString();
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so mains with throws clauses fit in
     * lambdas.
     */
    interface ThrowingRunnable
    {
        void run() throws Exception;
    }

    @Test
    void buildNumPrintsTheBuild() throws Exception
    {
        assertEquals("17.0.10.6175", run(() -> BuildNum.main(new String[0])).trim());
    }

    @Test
    void composerDriverPrintsNotifierAndListenerLines() throws Exception
    {
        String out = run(() -> Composer.main(new String[0]));
        // The expected cursor wraps the monitored query in exists, with its download time taken
        // from ml_sis_sync_state.last_download and rows limited to last_download < now().
        assertTrue(out.contains("Notifier(GeneratedNotifier.myScriptVersion.myTable.download_cursor).request_cursor = "
            + "select 'Default-DeviceTracker', ml_sis_sync_state.remote_id, ml_sis_sync_state.publication_name, "
            + "ml_sis_sync_state.remote_id from ml_sis_sync_state where last_download < now() and exists "
            + "(select c1, c2 from myConTable where last_modified >= ml_sis_sync_state.last_download )"), out);
        assertTrue(out.contains("-e myDevice\n-f myDeviceInfo\n-g\n-i 10\n-x host=localhost;\n"), out);
        assertTrue(out.contains("    action='post ''dbas_synchronize'' to ''myULApp3WC''';\"\n-m\n-u myMLUser\n-w myMLPassword\n"), out);
        assertTrue(out.trim().endsWith("After reset:"), out);
    }

    @Test
    void fetchedMonitoredCursorGivesARequestCursorOnSyncState() throws Exception
    {
        // remote1's row carries a time two hours back and remote2's one minute back. With the
        // order modified an hour ago, only remote1 passes the exists check.
        Host.sql("delete from ml_table_script", "delete from ml_script", "delete from ml_table",
            "delete from ml_script_version", "delete from ml_sis_sync_state",
            "drop table if exists t_orders",
            "create table t_orders (id integer, last_modified timestamp)",
            "insert into t_orders values (1, now() - interval '1 hour')",
            "insert into ml_script_version values (1, 'v1')",
            "insert into ml_table values (1, 't_orders')",
            "insert into ml_script values (1, 'select id from t_orders "
                + "where last_modified >= {ml s.last_table_download}')",
            "insert into ml_table_script values (1, 1, 'download_cursor', 1)",
            "insert into ml_sis_sync_state values ('remote1', 's1', 'pub1', 'u1', now(), now() - interval '2 hours')",
            "insert into ml_sis_sync_state values ('remote2', 's1', 'pub1', 'u2', now(), now() - interval '1 minute')");
        Composer composer = new Composer("v1", "t_orders", "download_cursor", null);
        try (Connection c = Host.db()) {
            composer.fetchMonitoredCursor(c);
        }
        // The first column is the constant tracker name; dropping it exposes remote_id, which
        // shows the single matching row is remote1.
        assertEquals("[Default-DeviceTracker]", Host.query(composer.getRequestCursor()).toString());
        assertEquals("[remote1]", Host.query(composer.getRequestCursor().replace(
            "select 'Default-DeviceTracker', ", "select ")).toString());
    }
}
