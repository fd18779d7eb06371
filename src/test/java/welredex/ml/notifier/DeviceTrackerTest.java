/*
 * Drives the device tracker gateway end to end against a live host, a local UDP socket, a
 * GreenMail SMTP server and an in-process HTTP server that records request bodies. The tests run
 * in a fixed order and share one host, started once, whose notifier polls t_req every second and
 * passes each confirmation to a SQL function that logs it into t_confirm. Each test inserts a
 * request for a recipient and checks which path the tracker took: the sync gateway, UDP and then
 * mail through the carrier, the SMS service, none at all, or a confirmation from another device.
 */
package welredex.ml.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The device tracker: the sync gateway first, then the tracked UDP address,
 * then mail through the carrier, or the SMS service for a generic medium.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceTrackerTest
{
    /**
     * Takes the part of a tracked device's UDP address; the 20 second timeout makes receive throw
     * instead of hanging.
     */
    static DatagramSocket udp;
    static GreenMail mail;
    static HttpServer sms;
    /**
     * Bounded at 10 bodies; add throws once it is full and nothing has been taken.
     */
    static BlockingQueue<String> posts = new ArrayBlockingQueue<String>(10);

    @BeforeAll
    static void start() throws Exception
    {
        udp = new DatagramSocket(Host.freePort());
        udp.setSoTimeout(20000);
        mail = Host.mailServer();
        sms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the body, then answers 200 with no body, so the SMS gateway sees a successful
        // post.
        sms.createContext("/", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        sms.start();
        Host.resetSystemTables();
        // The function logs its four arguments joined by spaces, so a row reads like "0 1 1 dA",
        // and it returns 2 to the notifier.
        Host.sql("drop table if exists t_req, t_confirm",
            "create table t_req (id integer, gateway varchar(30), subject varchar(20), "
                + "content varchar(20), address varchar(40))",
            "create table t_confirm (row text)",
            "create or replace function t_confirm(e integer, i integer, c integer, d varchar) returns integer "
                + "language sql as $$ insert into t_confirm values (concat_ws(' ', e, i, c, d)); select 2 $$");
        Host.start("verbosity = 3\n"
            + "begin sync(s)\nend\n"
            + "begin udp(u)\nack_timeout = 2s\nend\n"
            + "begin smtp(m)\nserver = localhost:" + mail.getSmtp().getPort() + "\nend\n"
            + "begin sybase365http(h)\nurl = http://localhost:" + sms.getAddress().getPort()
            + "\naccount = acc\nlogin = lg\npassword = pw\nend\n"
            + "begin carrier(rogers)\nnetwork_provider_id = ROGERS\nsms_email_user_prefix = 1\n"
            + "sms_email_domain = sms.example.com\nend\n"
            + "begin devicetracker(Default-DeviceTracker)\nsync_gateway = s\nudp_gateway = u\n"
            + "smtp_gateway = m\nsybase365h_gateway = h\nend\n"
            + "begin notifier(n)\ngui = off\npoll_every = 1s\n"
            + "request_cursor = select id, gateway, subject, content, address from t_req\n"
            + "request_delete = delete from t_req where id = ?\n"
            + "confirmation_handler = {? = call t_confirm(?, ?, ?, ?)}\nend\n", 1);
    }

    @AfterAll
    static void stop() throws Exception
    {
        Host.stop();
        udp.close();
        mail.stop();
        sms.stop(0);
    }

    static void request(int id, String address) throws Exception
    {
        // The gateway column names the tracker; the notifier picks the row up on its next poll and
        // deletes it by id once the request is done.
        Host.sql("insert into t_req values (" + id + ", 'Default-DeviceTracker', 'sub', 'text', '" + address + "')");
    }

    // A device that engaged once and is no longer connected.
    static void trackedDevice(String... args) throws Exception
    {
        // Child.device waits for READY, so the engagement is recorded before the process is
        // killed.
        Host.Child.device(args).kill();
    }

    static String receive() throws Exception
    {
        // Reads one datagram of at most 100 bytes; anything longer is cut off.
        DatagramPacket p = new DatagramPacket(new byte[100], 100);
        udp.receive(p);
        return new String(p.getData(), 0, p.getLength());
    }

    @Test
    @Order(1)
    void connectedDeviceGetsItThroughTheSyncGateway() throws Exception
    {
        // try-with-resources keeps the device connected until every check below has passed.
        try (Host.Child d = Host.Child.device("-device", "dA", "-recipient", "rA")) {
            request(1, "rA");
            d.await("NOTIFICATION [sub]text03K0000012");
            // The confirmation function got 0, request id 1, 1 and the confirming device's name.
            Host.awaitRows("select row from t_confirm", "0 1 1 dA");
            // No rows are expected, so this waits until request 1 has been deleted.
            Host.awaitRows("select id from t_req");
        }
    }

    @Test
    @Order(2)
    void unconfirmedDatagramFallsBackToMailThroughTheCarrier() throws Exception
    {
        trackedDevice("-device", "dB", "-recipient", "rB",
            "-medium", "_UDP_:127.0.0.1:" + udp.getLocalPort(), "-medium", "ROGERS:5551234");
        request(2, "rB");
        assertEquals("[sub]text03K0000022", receive());
        // With ack_timeout = 2s on gateway u and no acknowledgement from the dead device, the
        // tracker moves on to mail.
        assertTrue(mail.waitForIncomingEmail(20000, 1));
        assertEquals("15551234@sms.example.com", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        // The unacknowledged UDP address is left marked inactive.
        Host.awaitRows("select active from ml_device_address where device_name = 'dB' and medium = '_UDP_'", "n");
    }

    @Test
    @Order(3)
    void genericMediumIsSentByMsisdnThroughTheSmsService() throws Exception
    {
        trackedDevice("-device", "dC", "-recipient", "rC", "-medium", "_generic_:+15550000");
        request(3, "rC");
        String post = posts.poll(20, TimeUnit.SECONDS);
        // The post lists the number from the generic medium as its recipient.
        assertTrue(post.contains("\nList=+15550000\n"), post);
    }

    @Test
    @Order(4)
    void noDeliveryPath() throws Exception
    {
        // rZ never engaged, so the tracker knows no address for it.
        request(4, "rZ");
        Host.awaitOutput("No delivery path to \"rZ\"");
    }

    @Test
    @Order(5)
    void confirmationFromAnotherDeviceTakesTheUnexpectedRespondentPath() throws Exception
    {
        trackedDevice("-device", "dD", "-recipient", "rD", "-medium", "_UDP_:127.0.0.1:" + udp.getLocalPort());
        Host.sql("delete from t_confirm");
        request(5, "rD");
        // Waiting for the datagram puts request 5 in flight before the confirmation arrives.
        receive();
        String notifier = String.valueOf(Manager.getDefaultInstance().getNotifier("n").getId());
        // Confirms request 5 through gateway u as if from dOther, although it was sent to dD.
        Manager.receiveConfirmation(null, "u", "dOther", notifier, "5", "1", "NOT APPLICABLE", "NOT APPLICABLE");
        Host.awaitOutput("Request 5 was accepted by an unexpected respondent");
        // The function got -4 for this path, with dOther as the device.
        Host.awaitRows("select row from t_confirm", "-4 5 1 dOther");
        // Unlike request 1, this request stays in t_req after the confirmation.
        Host.awaitRows("select id from t_req where id = 5");
    }
}
