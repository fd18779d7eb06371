/*
 * Tests, in a fixed order, how listener devices connect to one running server and how notifiers
 * reach them. start creates request, note, confirmation and error tables, plus SQL functions that
 * log each handler call as one row of text. It then starts a sync gateway, two UDP gateways with
 * different ack timeouts, a polling notifier n and a caching notifier. Every test shares that
 * server, the datagram socket and the database, so each relies on the rows and device state that
 * earlier tests leave. Device processes are driven by sending commands and awaiting output lines,
 * and results are read from ml_ system tables or the handler rows.
 */
package welredex.ml.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import welredex.ml.script.InOutInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Listener connections through the host's stream endpoint: device tracking,
 * the SYNC gateway, confirmations and light polls of a caching notifier.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ListenerTest
{
    /**
     * Acts as a device's UDP address: tests 4 and 5 put its port in a request's address and read
     * the datagram the gateway sends there.
     */
    static DatagramSocket udp;

    @BeforeAll
    static void start() throws Exception
    {
        udp = new DatagramSocket(Host.freePort());
        // With the 20 second timeout, receive throws instead of hanging when no datagram arrives.
        udp.setSoTimeout(20000);
        // Empty system tables mean the device, address and listening rows checked later come only
        // from these tests.
        Host.resetSystemTables();
        // Both functions join their arguments with concat_ws, so a test compares a whole handler
        // call as one string; concat_ws drops null arguments, so a row can hold fewer words than
        // the function has parameters.
        Host.sql("drop table if exists t_req, t_note, t_confirm, t_error",
            "create table t_req (id integer, gateway varchar(20), subject varchar(20), "
                + "content varchar(20), address varchar(40))",
            "create table t_note (key varchar(20), subject varchar(20), content varchar(20))",
            "insert into t_note values ('k1', 's1', 'c1')",
            "create table t_confirm (row text)",
            "create or replace function t_confirm(e integer, i integer, c integer, d varchar, r varchar, "
                + "ar varchar, a varchar, g varchar) returns integer language sql as $$ "
                + "insert into t_confirm values (concat_ws(' ', e, i, c, d, r, ar, a, g)); select 2 $$",
            "create table t_error (row text)",
            "create or replace function t_error(a integer, i integer, g varchar) returns integer "
                + "language sql as $$ insert into t_error values (concat_ws(' ', a, i, g)); select 0 $$");
        // udp1 waits 2 seconds for a confirmation and udp2 five minutes, so test 4 sees a timeout
        // while test 5 has time to confirm from outside. n polls every second and picks up
        // inserted requests quickly, while cache polls hourly and changes its notes only when
        // pollNow forces a poll.
        Host.start("verbosity = 3\n"
            + "begin sync(sync1)\nconfirm_delivery = yes\nend\n"
            + "begin udp(udp1)\nconfirm_delivery = yes\nack_timeout = 2s\nend\n"
            + "begin udp(udp2)\nconfirm_delivery = yes\nack_timeout = 5m\nend\n"
            + "begin notifier(n)\ngui = off\npoll_every = 1s\n"
            + "request_cursor = select id, gateway, subject, content, address from t_req\n"
            + "request_delete = delete from t_req where id = ?\n"
            + "confirmation_handler = {? = call t_confirm(?, ?, ?, ?, ?, ?, ?, ?)}\n"
            + "error_handler = {? = call t_error(?, ?, ?)}\nend\n"
            + "begin notifier(cache)\ngui = off\npoll_every = 1h\n"
            + "request_cursor = select key, subject, content from t_note\nend\n", 2);
    }

    @AfterAll
    static void stop() throws Exception
    {
        Host.stop();
        udp.close();
    }

    /**
     * Holds one listener context per connected device name; tests read it to see which connections
     * are live.
     */
    static ListenerContextManager contexts()
    {
        return Manager.getDefaultInstance().getListenerContextManager();
    }

    @Test
    @Order(1)
    void devicesAddressesAndRecipientsAreTracked() throws Exception
    {
        // d1 registers a UDP and a ROGERS address and the recipient r1, and each lands in its own
        // table with its active flag set to y.
        Host.Child d1 = Host.Child.device("-user", "u1", "-device", "d1", "-protocol", "2",
            "-medium", "_UDP_:127.0.0.1:5111", "-medium", "ROGERS:5551234", "-recipient", "r1");
        Host.awaitRows("select device_name || ' ' || listener_protocol from ml_device where device_name = 'd1'", "d1 2");
        Host.awaitRows("select concat_ws(' ', medium, address, active) from ml_device_address where device_name = 'd1' order by 1",
            "ROGERS 5551234 y", "_UDP_ 127.0.0.1:5111 y");
        Host.awaitRows("select name || ' ' || device_name || ' ' || listening from ml_listening", "r1 d1 y");

        // The trailing 0 turns the ROGERS address inactive, as the n read back shows.
        d1.send("-medium ROGERS:5551234 0");
        d1.await("DONE");
        Host.awaitRows("select active from ml_device_address where medium = 'ROGERS'", "n");

        // an exclusive address is deactivated on other devices
        Host.Child d2 = Host.Child.device("-device", "d2", "-medium", "_UDP_:127.0.0.1:5111");
        // d2 claims the UDP address d1 already holds, so d1's copy turns n while d2's stays y.
        Host.awaitRows("select device_name || ' ' || active from ml_device_address where medium = '_UDP_' "
            + "order by 1", "d1 n", "d2 y");

        // a second engage of the same device ends the first connection
        Host.Child again = Host.Child.device("-device", "d1");
        // The first d1 process reports ENDED once the second engage of d1 takes over.
        d1.await("ENDED");
        again.send("-disengage");
        again.await("DONE");
        // After the replacement disengages, no context is left for d1.
        assertNull(contexts().getListenerContext("d1"));

        assertNotNull(contexts().getListenerContext("d2"));
        // Killing the process, rather than disengaging it, must still drop d2's context;
        // Host.await keeps checking until it does.
        d2.kill();
        Host.await(() -> contexts().getListenerContext("d2") == null, "d2 dropped at the end of its connection");
        again.close();
    }

    @Test
    @Order(2)
    void syncGatewayPushesToTheDeviceWhoseConfirmationIsHandled() throws Exception
    {
        // The request's address r3 is a recipient name, which ml_listening ties to d3. Once the
        // confirmation is handled, request_delete removes row 10, so t_req ends empty.
        try (Host.Child d3 = Host.Child.device("-user", "u3", "-device", "d3", "-recipient", "r3")) {
            Host.sql("insert into t_req values (10, 'sync1', 'sub', 'text', 'r3')");
            d3.await("NOTIFICATION [sub]text03L00000A2");
            d3.await("CONFIRMED 1 10");
            Host.awaitRows("select row from t_confirm", "0 10 1 d3 u3 sync1");
            Host.awaitRows("select id from t_req");
        }
    }

    @Test
    @Order(3)
    void syncSendToADeviceNotConnectedFails() throws Exception
    {
        // d1 left in test 1, so the sync gateway cannot push to r1 and the error handler is called
        // with -8, request id 11 and the gateway name.
        Host.sql("insert into t_req values (11, 'sync1', 'sub', 'text', 'r1')");
        Host.awaitOutput("Device \"d1\" is not connected");
        Host.awaitRows("select row from t_error", "-8 11 sync1");
    }

    @Test
    @Order(4)
    void unconfirmedRequestTimesOutToTheErrorHandlerAndFallsBack() throws Exception
    {
        // udp1 sends the datagram but nothing confirms it; after its 2 second ack_timeout the
        // error handler records -1 and the request is deleted.
        Host.sql("delete from t_error", "insert into t_req values (12, 'udp1', 'sub', 'text', '127.0.0.1:"
            + udp.getLocalPort() + "')");
        DatagramPacket p = new DatagramPacket(new byte[100], 100);
        udp.receive(p);
        assertEquals("[sub]text03L00000C2", new String(p.getData(), 0, p.getLength()));
        Host.awaitRows("select row from t_error", "-1 12 udp1");
        Host.awaitRows("select id from t_req");
    }

    @Test
    @Order(5)
    void confirmationFromOutsideIsHandledUnlessItsResultCodeIsHigh() throws Exception
    {
        Host.sql("delete from t_confirm", "insert into t_req values (13, 'udp2', 'sub', 'text', '127.0.0.1:"
            + udp.getLocalPort() + "')");
        udp.receive(new DatagramPacket(new byte[100], 100));
        String notifier = String.valueOf(Manager.getDefaultInstance().getNotifier("n").getId());
        // The first argument is the result code. With 3000, row 13 is still in t_req 1.5 seconds
        // later; with 0, the confirmation handler logs it and the row goes. The notifier id string
        // ties the confirmation to n.
        Manager.receiveConfirmation(new InOutInteger(3000), "u9", "d9", notifier, "13", "1", "NOT APPLICABLE", "x");
        // Gives a wrongly accepted confirmation time to delete the row before the check.
        Thread.sleep(1500);
        Host.awaitRows("select id from t_req", "13");
        Manager.receiveConfirmation(new InOutInteger(0), "u9", "d9", notifier, "13", "1", "NOT APPLICABLE", "x");
        Host.awaitRows("select row from t_confirm", "0 13 1 d9 u9 x udp2");
        Host.awaitRows("select id from t_req");
    }

    @Test
    @Order(6)
    void cachingNotifierAnswersLightPolls() throws Exception
    {
        // A caching notifier gets a reserved device named after it, present in ml_device before
        // any device connects.
        Host.awaitRows("select device_name from ml_device where device_name like '\\_reserved%'",
            "_reserved_.poll.cache");
        // d5 polls cache for recipient r5 and light-polls two keys: k1 answers with its subject
        // and content, nokey with none. r5 ends up listened on by the reserved device, not by d5.
        try (Host.Child d5 = Host.Child.device("-device", "d5", "-poll", "cache:r5",
                "-lightpoll", "cache:k1", "-lightpoll", "cache:nokey")) {
            d5.await("LIGHTPOLL cache:k1 -> s1|c1");
            d5.await("LIGHTPOLL cache:nokey -> none");
            Host.awaitRows("select device_name from ml_listening where name = 'r5'", "_reserved_.poll.cache");
        }
        // Notes are held in memory, so k2, inserted after the hourly poll, appears only after
        // pollNow.
        assertEquals("c1", Manager.getNote("cache", "k1")._content);
        Host.sql("insert into t_note values ('k2', 's2', null)");
        Manager.pollNow("cache");
        Host.await(() -> Manager.getNote("cache", "k2") != null, "note k2 polled");
        assertEquals("s2", Manager.getNote("cache", "k2")._subject);
    }

    @Test
    @Order(7)
    void aFailedTrackingCommandLeavesLaterOnesRecorded() throws Exception
    {
        // n is not caching: its polling device is not in ml_device, so the database refuses the row
        try (Host.Child d7 = Host.Child.device("-device", "d7", "-poll", "n:r7")) {
            // The refusal names the reserved device; the recipient command that follows must still
            // be recorded.
            Host.awaitOutput("(_reserved_.poll.n)");
            d7.send("-recipient r7");
            Host.awaitRows("select device_name || ' ' || listening from ml_listening where name = 'r7'", "d7 y");
        }
    }
}
