/*
 * Starts one HTTP server that records each request's method, URI, Authorization header and body,
 * answering 503 when the body contains "List=refuse" and 200 otherwise. A host with two SMS
 * service gateways, a push gateway and a notifier that polls t_req every second sends each
 * inserted request through the gateway it names. The tests run in order and share the host; each
 * takes the next recorded post from the queue or checks the host output.
 */
package welredex.ml.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SMS service gateway and the push gateway post their notifications;
 * an answer other than 200 takes the send-failed path.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HttpGatewaysTest
{
    static HttpServer server;
    /**
     * Holds up to 10 posts; add throws once it is full and nothing has been taken.
     */
    static BlockingQueue<String> posts = new ArrayBlockingQueue<String>(10);

    @BeforeAll
    static void start() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes());
            posts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                + exchange.getRequestHeaders().getFirst("Authorization") + "\n" + body);
            // Test 3 uses the address "refuse" to get this 503.
            exchange.sendResponseHeaders(body.contains("List=refuse") ? 503 : 200, -1);
            exchange.close();
        });
        server.start();
        // Both gateway kinds post to this one server: the SMS gateway through its url, the push
        // gateway through its port.
        int port = server.getAddress().getPort();
        Host.resetSystemTables();
        Host.sql("drop table if exists t_req",
            "create table t_req (id integer, gateway varchar(20), subject varchar(20), "
                + "content varchar(20), address varchar(40))");
        // nourl has no url so that its default shows in the log; no request names it.
        Host.start("verbosity = 2\n"
            + "begin sybase365http(sms)\nurl = http://localhost:" + port + "/svc\n"
            + "account = acc\nlogin = lg\npassword = pw\nend\n"
            + "begin sybase365http(nourl)\naccount = acc\nlogin = lg\npassword = pw\nend\n"
            + "begin beshttp(push)\nbes = localhost\nport = " + port + "\nend\n"
            + "begin notifier(n)\ngui = off\npoll_every = 1s\n"
            + "request_cursor = select id, gateway, subject, content, address from t_req\n"
            + "request_delete = delete from t_req where id = ?\nend\n", 1);
    }

    @AfterAll
    static void stop() throws Exception
    {
        Host.stop();
        server.stop(0);
    }

    @Test
    @Order(1)
    void smsGatewayPostsToTheAccount() throws Exception
    {
        Host.sql("insert into t_req values (1, 'sms', 'sub', 'text', '+15551234')");
        // The path is the url followed by the account twice, and the Authorization header is built
        // from login and password.
        assertEquals("POST /svc/acc/acc.sms\nBasic bGc6cHc=\n"
            + "Version=2.0\nSubject=0\n[MSISDN]\nList=+15551234\n[MESSAGE]\nText=[sub]text0000000012\n[END]",
            posts.poll(20, TimeUnit.SECONDS));
        // without a url, the service's default carries the credentials over HTTPS
        assertTrue(Host.output().contains("<SYBASE365H>: url: https://messaging.mobileway.com\n"), Host.output());
    }

    @Test
    @Order(2)
    void pushGatewayPostsToTheDestination() throws Exception
    {
        Host.sql("insert into t_req values (2, 'push', 'sub', 'text', 'pin1')");
        // poll returns null after 20 seconds with no post, and substring then throws.
        String post = posts.poll(20, TimeUnit.SECONDS);
        // the gateway takes no credentials, so no Authorization header goes with the post
        assertEquals("POST /push?DESTINATION=pin1&PORT=4400&REQUESTURI=/\nnull", post.substring(0, post.indexOf("\nVersion")));
    }

    @Test
    @Order(3)
    void answerOtherThan200FailsTheSend() throws Exception
    {
        Host.sql("insert into t_req values (3, 'sms', 'sub', 'text', 'refuse')");
        // The failure is logged under the notifier's label with the gateway in brackets.
        Host.awaitOutput("<SISE><Notifier(n)> [sms]: Sending request 3 to refuse failed");
    }
}
