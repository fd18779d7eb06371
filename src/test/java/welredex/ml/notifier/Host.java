package welredex.ml.notifier;

import static org.junit.jupiter.api.Assertions.fail;

import welredex.ml.script.MLServerContext;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the host stand-in with the notifier in this JVM as its start command
 * does (standard input closing stops it), other programs as child processes,
 * and talks to the test database.
 */
final class Host
{
    static final String CONNECT = "dbn=ml;uid=ml;pwd=ml";

    private static final ByteArrayOutputStream _output = new ByteArrayOutputStream();
    private static PipedOutputStream _stdin;
    private static Thread _main;
    static int port;

    static Connection db() throws SQLException
    {
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/ml", "ml", "ml");
    }

    static void sql(String... statements) throws SQLException
    {
        try (Connection c = db(); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    // The first column of each row of the query, as text.
    static List<String> query(String sql) throws SQLException
    {
        List<String> rows = new ArrayList<String>();
        try (Connection c = db(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    // Empties the tracking and property tables that an earlier test may have filled.
    static void resetSystemTables() throws SQLException
    {
        sql("delete from ml_listening", "delete from ml_device_address", "delete from ml_device",
            "delete from ml_property");
    }

    static String writeConfig(String config) throws IOException
    {
        File file = File.createTempFile("config", ".notifier");
        file.deleteOnExit();
        Files.writeString(file.toPath(), config);
        return file.getPath();
    }

    // A local SMTP server that knows user u with password p.
    static GreenMail mailServer() throws IOException
    {
        GreenMail mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        mail.setUser("u@example.com", "u", "p");
        return mail;
    }

    static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    // Starts MLServerContext.main with the setup and waits until its schedulers run.
    static void start(String config, int schedulers) throws Exception
    {
        // one stream for both, so that lines printed at once do not interleave
        PrintStream out = tee(System.out);
        System.setOut(out);
        System.setErr(out);
        port = freePort();
        System.setProperty("ml.connect", CONNECT);
        System.setProperty("ml.port", String.valueOf(port));
        PipedInputStream in = new PipedInputStream();
        _stdin = new PipedOutputStream(in);
        System.setIn(in);
        String file = writeConfig(config);
        _main = new Thread(() -> {
            try {
                MLServerContext.main(new String[] { file });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        _main.start();
        for (int i = 0; i < schedulers; i++) {
            awaitOutput("Started", i + 1);
        }
    }

    // Prints to the console and keeps what is printed.
    private static PrintStream tee(PrintStream console)
    {
        return new PrintStream(new OutputStream() {
            public void write(int b)
            {
                console.write(b);
                synchronized (_output) {
                    _output.write(b);
                }
            }
        }, true);
    }

    // Closes the host's standard input and waits for the shutdown to end.
    static void stop() throws Exception
    {
        _stdin.close();
        _main.join(60000);
    }

    static String output()
    {
        synchronized (_output) {
            return _output.toString();
        }
    }

    static void awaitOutput(String fragment) throws InterruptedException
    {
        awaitOutput(fragment, 1);
    }

    // Waits until the host has printed the fragment the given number of times.
    static void awaitOutput(String fragment, int times) throws InterruptedException
    {
        for (int i = 0; i < 600; i++) {
            if (count(output(), fragment) >= times) {
                return;
            }
            Thread.sleep(100);
        }
        fail("The host did not print \"" + fragment + "\" " + times + " time(s):\n" + output());
    }

    static void await(java.util.function.BooleanSupplier condition, String what) throws InterruptedException
    {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            fail("Not reached: " + what);
        }
    }

    static int count(String text, String fragment)
    {
        int n = 0;
        for (int i = text.indexOf(fragment); i != -1; i = text.indexOf(fragment, i + 1)) {
            n++;
        }
        return n;
    }

    // Waits until the query's first column answers the expected rows.
    static void awaitRows(String sql, String... expected) throws Exception
    {
        List<String> rows = null;
        for (int i = 0; i < 600; i++) {
            rows = query(sql);
            if (rows.equals(Arrays.asList(expected))) {
                return;
            }
            Thread.sleep(100);
        }
        fail(sql + " answered " + rows + " instead of " + Arrays.asList(expected));
    }

    /** A program in a child JVM on this classpath, its output kept. */
    static final class Child implements AutoCloseable
    {
        Child(String mainClass, List<String> properties, String... args) throws IOException
        {
            List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path")));
            command.addAll(properties);
            command.add(mainClass);
            command.addAll(Arrays.asList(args));
            _process = new ProcessBuilder(command).redirectErrorStream(true).start();
            _in = new PrintWriter(_process.getOutputStream(), true);
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(_process.getInputStream()))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        System.err.println("[" + mainClass + "] " + line);
                        synchronized (_out) {
                            _out.append(line).append('\n');
                        }
                    }
                } catch (IOException e) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        // A device stand-in, on the host's stream port unless the arguments name
        // another, ready once engaged.
        static Child device(String... args) throws Exception
        {
            List<String> all = new ArrayList<String>(Arrays.asList(args));
            all.addAll(Arrays.asList("-port", String.valueOf(port)));
            Child device = new Child("standin.ListenerDevice", List.of(), all.toArray(new String[0]));
            device.await("READY");
            return device;
        }

        void send(String line)
        {
            _in.println(line);
        }

        String output()
        {
            synchronized (_out) {
                return _out.toString();
            }
        }

        void await(String fragment) throws InterruptedException
        {
            for (int i = 0; i < 600; i++) {
                if (output().contains(fragment)) {
                    return;
                }
                Thread.sleep(100);
            }
            fail("The child did not print \"" + fragment + "\":\n" + output());
        }

        // Closes its standard input and waits for its exit code.
        int waitFor() throws InterruptedException
        {
            _in.close();
            if (!_process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) {
                _process.destroyForcibly();
            }
            Thread.sleep(200);
            return _process.exitValue();
        }

        // Ends the process at once, without a word on its connection.
        void kill() throws InterruptedException
        {
            _process.destroy();
            _process.waitFor();
        }

        public void close() throws InterruptedException
        {
            if (_process.isAlive()) {
                waitFor();
            }
        }

        private final Process _process;
        private final PrintWriter _in;
        private final StringBuilder _out = new StringBuilder();
    }
}
