/*
 * Starts one server for the class, with a configuration that mixes comment lines, begin/end
 * blocks, a line continuation, an escape and dotted alias(name).key lines, plus settings stored in
 * ml_property. full polls t_request every second using resend and time-to-live columns and logs
 * its connection and poll events into t_log; four reads a four-column cursor; eight's cursor is
 * too wide. The tests run in order on this shared state: datagrams first, then the shutdown flag,
 * and last stopping the server and reading its log.
 */
package welredex.ml.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The start command's job: the host stand-in starts the notifier as primary,
 * which polls a request table and sends datagrams through a UDP gateway.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UdpNotifierTest
{
    /**
     * Stands for the device address; its port reaches gw1 only through an ml_property row, since
     * the file's gw1 block sets nothing.
     */
    static DatagramSocket receiver;
    static int senderPort;

    @BeforeAll
    static void start() throws Exception
    {
        receiver = new DatagramSocket(Host.freePort());
        receiver.setSoTimeout(20000);
        // A free port used as gw2's sender_port, which test 2 then finds bound on every local
        // address.
        senderPort = Host.freePort();
        Host.resetSystemTables();
        // t_request4 copies t_request's first four columns with no rows and then gets one request
        // without an id. The two ml_property rows give server settings for gw1's listener_port and
        // full's poll_every.
        Host.sql("drop table if exists t_request, t_request4, t_log, t_flag",
            "create table t_request (id integer, gateway varchar(20), subject varchar(20), "
                + "content varchar(20), address varchar(40), resend varchar(10), ttl varchar(10))",
            "create table t_request4 as select gateway, subject, content, address from t_request",
            "create table t_log (event varchar(40))",
            "create table t_flag (flag varchar(3))",
            "insert into t_request values (7, 'gw1', 'hello', 'world', '127.0.0.1', '1s', '3s')",
            "insert into t_request4 values ('gw1', 'no id', 'four', '127.0.0.1')",
            // settings of the server, under the file's
            "insert into ml_property values ('SIS', 'udp(gw1)', 'listener_port', '"
                + receiver.getLocalPort() + "')",
            "insert into ml_property values ('SIS', 'notifier(full)', 'poll_every', '1h')");
        // In the file, \x62 is the hex escape for b, so the logged event is begin_connection. The
        // trailing backslash continues request_cursor onto the next line, and upper-case BEGIN
        // with a space before the parenthesis is accepted. shutdown_query answers no until t_flag
        // gets a row.
        Host.start("# comment lines: none of them is a setting\n"
            + "! a comment\n"
            + "// a comment\n"
            + "verbosity = 3\n"
            + "begin udp(gw1)\n"
            + "end\n"
            + "begin udp(gw2)\n"
            + "    sender_port = " + senderPort + "\n"
            + "end\n"
            + "BEGIN notifier (full)\n"
            + "    gui = off\n"
            + "    poll_every = 1s\n"
            + "    begin_connection = insert into t_log values ('\\x62egin_connection')\n"
            + "    begin_poll = insert into t_log values ('begin_poll')\n"
            + "    request_cursor = select id, gateway, subject, content, address, \\\n"
            + "                     resend, ttl from t_request\n"
            + "    request_delete = delete from t_request where id = ?\n"
            + "    end_poll = insert into t_log values ('end_poll')\n"
            + "    shutdown_query = select coalesce(max(flag), 'no') from t_flag\n"
            + "    end_connection = insert into t_log values ('end_connection')\n"
            + "end\n"
            + "notifier(four).enable = yes\n"
            + "notifier(four).gui = off\n"
            + "notifier(four).poll_every = 1h\n"
            + "notifier(four).request_cursor = select * from t_request4\n"
            + "notifier(eight).enable = yes\n"
            + "notifier(eight).gui = off\n"
            + "notifier(eight).request_cursor = select 1, 2, 3, 4, 5, 6, 7, 8\n", 3);
    }

    @AfterAll
    static void close()
    {
        receiver.close();
    }

    /**
     * Reads one datagram as UTF-8, waiting up to 20 seconds.
     */
    static String receive() throws Exception
    {
        DatagramPacket p = new DatagramPacket(new byte[200], 200);
        receiver.receive(p);
        return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
    }

    @Test
    @Order(1)
    void requestIsSentResentAndDeletedWhenItsTimeToLiveEnds() throws Exception
    {
        // Datagrams arrive in no fixed order, so a sorted set collects them. Four receives holding
        // two distinct strings means the hello request, with a resend of 1s and a ttl of 3s, was
        // sent more than once.
        java.util.Set<String> datagrams = new java.util.TreeSet<String>();
        for (int i = 0; i < 4; i++) {
            datagrams.add(receive());
        }
        // notifiers are numbered in name order: eight 0, four 1, full 2
        assertEquals("[[hello]world0020000072, [no id]four0010000002]", datagrams.toString());
        // When the time to live ends, request_delete removes row 7.
        Host.awaitRows("select count(*) from t_request", "0");
        assertTrue(Host.count(Host.output(), "Datagram to 127.0.0.1:" + receiver.getLocalPort() + ": [hello]world") >= 2);
        // end_connection is not there yet; it is written only when the server stops in test 4.
        Host.awaitRows("select distinct event from t_log order by 1", "begin_connection", "begin_poll", "end_poll");
    }

    @Test
    @Order(2)
    void senderPortWithoutSenderBindsEveryAddress() throws Exception
    {
        // bound to loopback alone, the port would still be free on 127.0.0.2
        assertThrows(BindException.class, () -> new DatagramSocket(new InetSocketAddress("127.0.0.2", senderPort)).close());
    }

    @Test
    @Order(2)
    void requestCursorOfEightColumnsIsRefused() throws Exception
    {
        // eight's cursor has eight columns, one more than allowed.
        Host.awaitOutput("Notifier(eight): The request cursor must have 1 to 7 columns");
    }

    @Test
    @Order(3)
    void shutdownQueryAnsweringYesStopsTheNotifier() throws Exception
    {
        // Once shutdown_query answers yes, full stops polling: the begin_poll count taken after
        // 1.5 seconds must be the same 2 seconds later.
        Host.sql("insert into t_flag values ('yes')");
        Thread.sleep(1500);
        int polls = Host.query("select event from t_log where event = 'begin_poll'").size();
        Thread.sleep(2000);
        assertEquals(polls, Host.query("select event from t_log where event = 'begin_poll'").size());
    }

    @Test
    @Order(4)
    void closingStandardInputFinishesEverythingInOrder() throws Exception
    {
        // After stop, the last scheduler's disconnect line must come before the sync gateway
        // manager's, and full's end_connection must be logged.
        Host.stop();
        String out = Host.output();
        int schedulers = out.lastIndexOf("<Scheduler(0:1)>: Disconnected from the consolidated database");
        int manager = out.indexOf("<SyncGatewayManager(Internal)>: Disconnected from the consolidated database");
        assertTrue(schedulers > 0 && manager > schedulers, out);
        Host.awaitRows("select event from t_log where event = 'end_connection'", "end_connection");
    }
}
