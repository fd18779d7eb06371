/*
 * Checks SMTPSession against a GreenMail server started once for the class. The command-line tool
 * sends five mails per run, so two runs give ten messages: the first five to bob, the last five to
 * ann. Each failure case checks the exception message.
 */
package welredex.ml.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jakarta.mail.internet.MimeMessage;

/**
 * SMTPSession's test tool and the error codes of the native SMTP library.
 */
class SMTPSessionTest
{
    static GreenMail mail;
    static String server;

    @BeforeAll
    static void start() throws Exception
    {
        mail = Host.mailServer();
        server = "localhost:" + mail.getSmtp().getPort();
    }

    @AfterAll
    static void stop()
    {
        mail.stop();
    }

    @Test
    void testToolDeliversFiveMails() throws Exception
    {
        SMTPSession.main(new String[] { server, "u", "p", "sis@example.com", "bob@example.com" });
        SMTPSession.main(new String[] { server, "-", "-", "x@example.com", "ann@example.com" });
        MimeMessage[] m = mail.getReceivedMessages();
        // Index 4 is the last mail of the first run, to bob, and its subject shows the numbering
        // starts at 0; index 9 is the last of the second run.
        assertEquals(10, m.length);
        assertEquals("SMTPSession test subject 4", m[4].getSubject());
        assertEquals("bob@example.com", m[4].getAllRecipients()[0].toString());
        assertEquals("ann@example.com", m[9].getAllRecipients()[0].toString());
        // With only the host given, main prints its usage line instead of sending.
        assertTrue(ProgramsTest.run(() -> SMTPSession.main(new String[] { server }))
            .contains("Usage: java welredex.ml.notifier.SMTPSession <host> <user> <pwd> <sender> <recipient>"));
    }

    @Test
    void failuresRaiseTheirErrors() throws Exception
    {
        // Nothing listens on a fresh free port, the .invalid domain never resolves, a wrong
        // password is refused by the server, and an empty host is rejected; each maps to its own
        // message.
        assertEquals("Connect error", assertThrows(Exception.class, () ->
            new SMTPSession("localhost:" + Host.freePort(), null, null, null).send("s", "c", "a@b.c")).getMessage());
        assertEquals("Bad host name", assertThrows(Exception.class, () ->
            new SMTPSession("no-such-host.invalid", null, null, null).send("s", "c", "a@b.c")).getMessage());
        assertEquals("Unknown error", assertThrows(Exception.class, () ->
            new SMTPSession(server, "u", "wrong", null).send("s", "c", "a@b.c")).getMessage());
        assertEquals("Invalid parameter", assertThrows(Exception.class, () ->
            new SMTPSession("", null, null, null).send("s", "c", "a@b.c")).getMessage());
    }
}
