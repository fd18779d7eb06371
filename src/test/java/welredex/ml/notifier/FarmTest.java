/*
 * Runs a primary host in this JVM and a secondary in a child process that proxies listener traffic
 * to it, checking engagement, a confirmed notification, a light poll after a note broadcast, and
 * disengagement. Secondary.main turns each line on its standard input into a Manager.pollNow call
 * and feeds the host an input pipe of its own, closed only when the parent closes the child's
 * input, which ends the host. A second test gives the secondary a primary port where nothing
 * listens and checks that it tries again when a device connects.
 */
package welredex.ml.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import welredex.ml.script.MLServerContext;

import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;

/**
 * A secondary server of a farm proxies its listeners to the primary: the
 * primary runs in this JVM, the secondary in a child process.
 */
class FarmTest
{
    /** The secondary: the host stand-in's start, with Manager.pollNow for each "pollNow NAME" line. */
    public static class Secondary
    {
        public static void main(String[] args) throws Exception
        {
            // The real standard input is kept for commands before the host is given the pipe
            // instead.
            BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
            PipedInputStream hostIn = new PipedInputStream();
            PipedOutputStream endOfInput = new PipedOutputStream(hostIn);
            // The host reads this pipe as its input and keeps running until endOfInput closes.
            System.setIn(hostIn);
            new Thread(() -> {
                try {
                    String line;
                    while ((line = commands.readLine()) != null) {
                        // Strips the "pollNow " prefix; a shorter line throws, which ends the
                        // thread with the pipe still open.
                        Manager.pollNow(line.substring("pollNow ".length()));
                    }
                    // Reached once the parent closes the child's input, so waitFor in the test
                    // ends the host this way.
                    endOfInput.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            // Blocks on this thread until the host ends.
            MLServerContext.main(args);
        }
    }

    @Test
    void secondaryProxiesItsListenersToThePrimary() throws Exception
    {
        Host.resetSystemTables();
        Host.sql("drop table if exists t_req, t_note",
            "create table t_req (id integer, gateway varchar(20), subject varchar(20), "
                + "content varchar(20), address varchar(40))",
            "create table t_note (key varchar(20), subject varchar(20), content varchar(20))");
        // Two notifiers, so start waits for two Started lines; cache polls hourly, so its notes
        // change during the test only through pollNow.
        Host.start("verbosity = 3\nbegin sync(sync1)\nconfirm_delivery = yes\nend\n"
            + "begin notifier(n)\ngui = off\npoll_every = 1s\n"
            + "request_cursor = select id, gateway, subject, content, address from t_req\n"
            + "request_delete = delete from t_req where id = ?\nend\n"
            + "begin notifier(cache)\ngui = off\npoll_every = 1h\n"
            + "request_cursor = select key, subject, content from t_note\nend\n", 2);
        ListenerContextManager primary = Manager.getDefaultInstance().getListenerContextManager();
        int port = Host.freePort();
        // The primary prefixes its log lines about this secondary's proxy with this text.
        String proxy = "(localhost:" + port + ")>: ";
        // The secondary listens on its own port and reaches the primary through ml.primary at the
        // primary's port.
        Host.Child secondary = new Host.Child(Secondary.class.getName(), List.of("-Dml.connect=" + Host.CONNECT,
            "-Dml.port=" + port, "-Dml.primary=tcpip(host=localhost;port=" + Host.port + ")"),
            Host.writeConfig("verbosity = 3\n"));
        secondary.await("Done processing command channel initial responses");
        Host.awaitOutput("ListenerProxyCmd" + proxy + "Engage");

        // The device connects to the secondary's port, yet its records land in the primary's
        // tables.
        Host.Child device = Host.Child.device("-port", String.valueOf(port), "-user", "u1", "-device", "d1",
            "-medium", "_UDP_:127.0.0.1:5001", "-recipient", "r1");
        Host.awaitRows("select concat_ws(' ', device_name, medium, address, name) from ml_device "
            + "join ml_device_address using (device_name) join ml_listening using (device_name)",
            "d1 _UDP_ 127.0.0.1:5001 r1");
        // The primary holds the listener context even though the device connected to the
        // secondary.
        assertNotNull(primary.getListenerContext("d1"));

        Host.sql("insert into t_req values (1, 'sync1', 'sub', 'text', 'r1')");
        device.await("NOTIFICATION [sub]text03L0000012");
        // sync1 has confirm_delivery = yes, so the device confirms the delivery.
        device.await("CONFIRMED 1 1");
        Host.awaitRows("select id from t_req");

        // a poll made on the secondary broadcasts the primary's notes to it
        Host.sql("insert into t_note values ('k1', 's1', 'c1')");
        // The poll asked of the secondary is carried out by the primary, which then pushes its
        // notes back.
        secondary.send("pollNow cache");
        Host.awaitOutput("ListenerProxyCmd" + proxy + "Poll now: cache");
        Host.awaitOutput("ListenerProxyPush" + proxy + "sendCommitNotes: cache", 1);
        device.send("-lightpoll cache:k1");
        // The secondary answers the light poll from the notes the primary pushed.
        device.await("LIGHTPOLL cache:k1 -> s1|c1");

        device.send("-disengage");
        device.await("DONE -disengage");
        Host.awaitOutput("ListenerProxyCmd" + proxy + "Disengage device: d1");
        // Disengaging through the secondary removes the context on the primary.
        assertNull(primary.getListenerContext("d1"));
        device.close();

        // Closing the child's input ends the secondary through Secondary.main; its output is shown
        // if the exit code is not 0.
        assertEquals(0, secondary.waitFor(), secondary.output());
        // The trailing newline tells this line from the "Disengage device" line above.
        Host.awaitOutput("ListenerProxyCmd" + proxy + "Disengage\n");
        Host.stop();
    }

    @Test
    void secondaryThatCannotReachThePrimaryTriesAgainOnTheNextCommand() throws Exception
    {
        Host.resetSystemTables();
        int port = Host.freePort();
        // The port was just freed and nothing listens on it, so every connection attempt to the
        // primary fails.
        try (Host.Child secondary = new Host.Child(Secondary.class.getName(), List.of("-Dml.connect=" + Host.CONNECT,
                "-Dml.port=" + port, "-Dml.primary=tcpip(host=localhost;port=" + Host.freePort() + ")"),
                Host.writeConfig("verbosity = 3\n"))) {
            secondary.await("java.net.ConnectException");
            // A device connecting is the next command, and it makes the secondary try again.
            Host.Child.device("-port", String.valueOf(port), "-user", "u1", "-device", "d2").close();
            secondary.await("Recovering...");
            // At least two attempts: the one at start and the one the device prompted.
            assertTrue(Host.count(secondary.output(), "Connecting SISProxyPushStream") >= 2, secondary.output());
        }
    }
}
