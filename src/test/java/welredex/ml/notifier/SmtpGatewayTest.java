/*
 * Starts one server with two SMTP gateways on the same GreenMail server, mail with good
 * credentials and badmail with a wrong password, and a notifier polling t_mail every second. Each
 * t_mail row is a request: the first is mailed to bob, and the second is refused and passed to the
 * error handler, which records answer, id and gateway. Both tests only wait on what that single
 * start produced, so their order does not matter.
 */
package welredex.ml.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jakarta.mail.internet.MimeMessage;

/**
 * The SMTP gateway's job: a request mails its address through the native
 * SMTP library; a refused send takes the send-failed path.
 */
class SmtpGatewayTest
{
    static GreenMail mail;

    @BeforeAll
    static void start() throws Exception
    {
        mail = Host.mailServer();
        Host.resetSystemTables();
        Host.sql("drop table if exists t_mail, t_error",
            "create table t_mail (id integer, gateway varchar(20), subject varchar(20), "
                + "content varchar(20), address varchar(40))",
            "create table t_error (answer integer, id integer, gateway varchar(20))",
            "create or replace function t_error(a integer, i integer, g varchar) returns integer "
                + "language sql as $$ insert into t_error values (a, i, g); select 0 $$",
            "insert into t_mail values (1, 'mail', 'hello', 'world', 'bob@example.com')",
            "insert into t_mail values (2, 'badmail', 'refused', 'text', 'ann@example.com')");
        // Both gateways share the server and user; only the password differs, so badmail's refusal
        // comes from authentication.
        String server = "server = localhost:" + mail.getSmtp().getPort() + "\n";
        Host.start("verbosity = 2\nbegin smtp(mail)\n" + server + "user = u\npassword = p\nsender = sis@example.com\nend\n"
            + "begin smtp(badmail)\n" + server + "user = u\npassword = wrong\nend\n"
            + "begin notifier(n)\ngui = off\npoll_every = 1s\n"
            + "request_cursor = select id, gateway, subject, content, address from t_mail\n"
            + "request_delete = delete from t_mail where id = ?\n"
            + "error_handler = {? = call t_error(?, ?, ?)}\nend\n", 1);
    }

    @AfterAll
    static void stop() throws Exception
    {
        Host.stop();
        mail.stop();
    }

    @Test
    void requestIsMailedToItsAddress() throws Exception
    {
        mail.waitForIncomingEmail(20000, 1);
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals("hello", m.getSubject());
        assertEquals("bob@example.com", m.getAllRecipients()[0].toString());
        assertEquals("sis@example.com", m.getFrom()[0].toString());
        // The body is the request content followed by the notification's attribute characters.
        assertEquals("world0000000012", GreenMailUtil.getBody(m).trim());
    }

    @Test
    void refusedSendCallsTheErrorHandler() throws Exception
    {
        // The refused send reaches the error handler with -8, the request id and the gateway, and
        // is logged as an error line.
        Host.awaitRows("select answer || ' ' || id || ' ' || gateway from t_error", "-8 2 badmail");
        Host.awaitOutput("<SISE><Notifier(n)> [badmail]: Sending request 2 to ann@example.com failed");
    }
}
