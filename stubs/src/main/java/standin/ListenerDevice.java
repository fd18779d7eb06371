// Stand-in for the listener program on a device, reduced to what the notifier
// sees of it: it connects to a server's stream port, says hello as an ML user,
// engages its device, upserts its media and recipients, registers polling when
// asked, and asks to be notified. It prints every notification it is pushed
// and confirms those whose attributes ask for it, and it can light-poll a
// caching notifier and print the answer.
//
//   java standin.ListenerDevice -device NAME [-host localhost] [-port 2439]
//        [-user NAME] [-type TYPE] [-protocol 2] [-server NAME]
//        [-medium MEDIUM:ADDRESS]... [-recipient NAME]...
//        [-poll NOTIFIER:TARGET] [-lightpoll NOTIFIER:NOTE]...
//
// Then each line of standard input is one more command: -medium, -recipient,
// -poll (each with a trailing 0 to deactivate), -lightpoll, or -disengage.
// At the end of standard input it disengages and says goodbye.
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ListenerDevice
{
    private static final int HELLO = 1, FLUSH = 2, GOODBYE = 3, SIS_REPLY = 18;
    private static final int IN_ORDER = 31, ANY_ORDER = 30003;
    private static final String CHARSET = "UTF-8";

    public static void main(String[] args) throws Exception
    {
        Map<String, String> o = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].startsWith("-")) {
                o.putIfAbsent(args[i], args[i + 1]);
            }
        }
        ListenerDevice device = new ListenerDevice(o.getOrDefault("-host", "localhost"),
            Integer.parseInt(o.getOrDefault("-port", "2439")), o.getOrDefault("-user", "mluser"));
        device.engage(o.get("-device"), o.getOrDefault("-type", "standin"),
                      Integer.parseInt(o.getOrDefault("-protocol", "2")), o.getOrDefault("-server", ""));
        device.run(args, 0);
        device._notifyMeHandle = device.command(IN_ORDER, body(6));
        device.flush();
        System.out.println("READY");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            device.run(line.trim().split("\\s+"), 0);
            device.flush();
            System.out.println("DONE " + line.trim());
        }
        device.command(IN_ORDER, body(2));
        device.frame(GOODBYE, 0, new byte[0]);
        device._out.flush();
    }

    private ListenerDevice(String host, int port, String user) throws IOException
    {
        _socket = new Socket(host, port);
        _in = new DataInputStream(new BufferedInputStream(_socket.getInputStream()));
        _out = new DataOutputStream(new BufferedOutputStream(_socket.getOutputStream()));
        frame(HELLO, 0, user.getBytes(StandardCharsets.UTF_8));
        Thread reader = new Thread(this::read, "replies");
        reader.setDaemon(true);
        reader.start();
    }

    private void engage(String device, String type, int protocol, String server) throws IOException
    {
        ByteArrayOutputStream b = body(1);
        charset(b);
        verySmall(b, device);
        verySmall(b, type);
        uint16(b, protocol);
        small(b, server);
        command(IN_ORDER, b);
    }

    // Runs the commands among the words from index i on.
    private void run(String[] words, int i) throws IOException
    {
        for (; i < words.length; i++) {
            String w = words[i];
            boolean hasValue = i + 1 < words.length && !words[i + 1].startsWith("-");
            String value = hasValue ? words[++i] : null;
            int flag = 1;
            if (i + 1 < words.length && words[i + 1].matches("[01]")) {
                flag = Integer.parseInt(words[++i]);
            }
            ByteArrayOutputStream b;
            int colon = value == null ? -1 : value.indexOf(':');
            switch (w) {
            case "-medium":
            case "-poll":
                b = body(w.equals("-medium") ? 3 : 7);
                verySmall(b, value.substring(0, colon));
                verySmall(b, value.substring(colon + 1));
                b.write(flag);
                command(IN_ORDER, b);
                break;
            case "-recipient":
                b = body(4);
                verySmall(b, value);
                b.write(flag);
                command(IN_ORDER, b);
                break;
            case "-lightpoll":
                b = body(200);
                charset(b);
                small(b, value.substring(0, colon));
                small(b, value.substring(colon + 1));
                _lightPolls.put(command(ANY_ORDER, b), value);
                break;
            case "-disengage":
                command(IN_ORDER, body(2));
                break;
            default:
                // options of the start
            }
        }
    }

    // Reads what the host sends: notifications on the notify-me handle,
    // light-poll answers, and flush answers.
    private void read()
    {
        try {
            for (;;) {
                int id = _in.readInt();
                int handle = _in.readInt();
                boolean last = _in.readBoolean();
                byte[] body = new byte[_in.readInt()];
                _in.readFully(body);
                if (id == FLUSH) {
                    synchronized (this) {
                        _flushes++;
                        notifyAll();
                    }
                } else if (id == SIS_REPLY && _lightPolls.containsKey(handle)) {
                    System.out.println("LIGHTPOLL " + _lightPolls.remove(handle) + " -> " + note(body));
                } else if (id == SIS_REPLY && handle == _notifyMeHandle && last && body.length == 0) {
                    System.out.println("ENDED");
                    System.exit(0);
                } else if (id == SIS_REPLY && handle == _notifyMeHandle) {
                    notification(new String(body, CHARSET));
                } else if (id == SIS_REPLY) {
                    System.out.println("REPLY ON HANDLE " + handle);
                }
            }
        } catch (IOException e) {
            System.out.println("CLOSED");
            System.exit(0);
        }
    }

    // [subject]content, then the protocol-2 attributes: three digits of flags
    // and notifier id, six of request id, one of protocol, in base 36.
    private void notification(String text) throws IOException
    {
        System.out.println("NOTIFICATION " + text);
        if (text.length() < 10 || !text.endsWith("2")) {
            return;
        }
        int n = text.length();
        int attributes = Integer.parseInt(text.substring(n - 10, n - 7), 36);
        int request = Integer.parseInt(text.substring(n - 7, n - 1), 36);
        if ((attributes & 0x180) != 0) {
            ByteArrayOutputStream b = body(5);
            int32(b, attributes & 0x7f);
            int32(b, request);
            int32(b, 1);
            verySmall(b, "NOT APPLICABLE");
            small(b, "NOT APPLICABLE");
            synchronized (this) {
                command(IN_ORDER, b);
                _out.flush();
            }
            System.out.println("CONFIRMED " + (attributes & 0x7f) + " " + request);
        }
    }

    // status 0 and two strings with a uint16 length counting a terminator,
    // or the single byte 200 for no note
    private static String note(byte[] b) throws IOException
    {
        if (b.length == 1 && (b[0] & 0xff) == 200) {
            return "none";
        }
        int pos = 1;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            int len = (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8;
            pos += 2;
            s.append(i == 0 ? "" : "|").append(len == 0 ? "null" : new String(b, pos, len - 1, CHARSET));
            pos += len;
        }
        return s.toString();
    }

    private static ByteArrayOutputStream body(int cmd)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(cmd);
        return b;
    }

    private static void charset(ByteArrayOutputStream b) throws IOException
    {
        b.write(CHARSET.length());
        b.write(CHARSET.getBytes(StandardCharsets.US_ASCII));
    }

    private static void verySmall(ByteArrayOutputStream b, String s) throws IOException
    {
        byte[] bytes = s.getBytes(CHARSET);
        b.write(bytes.length);
        b.write(bytes);
    }

    private static void small(ByteArrayOutputStream b, String s) throws IOException
    {
        byte[] bytes = s.getBytes(CHARSET);
        uint16(b, bytes.length);
        b.write(bytes);
    }

    private static void uint16(ByteArrayOutputStream b, int v)
    {
        b.write(v);
        b.write(v >> 8);
    }

    private static void int32(ByteArrayOutputStream b, int v)
    {
        uint16(b, v);
        uint16(b, v >> 16);
    }

    private synchronized int command(int id, ByteArrayOutputStream body) throws IOException
    {
        int handle = ++_lastHandle;
        frame(id, handle, body.toByteArray());
        return handle;
    }

    private synchronized void frame(int id, int handle, byte[] body) throws IOException
    {
        _out.writeInt(id);
        _out.writeInt(handle);
        _out.writeInt(body.length);
        _out.write(body);
    }

    // Sends a flush and waits for its answer, so that the host has handled
    // every command before.
    private synchronized void flush() throws IOException
    {
        int expected = _flushes + 1;
        frame(FLUSH, 0, new byte[0]);
        _out.flush();
        while (_flushes < expected) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private final Socket _socket;
    private final DataInputStream _in;
    private final DataOutputStream _out;
    private final Map<Integer, String> _lightPolls = new java.util.concurrent.ConcurrentHashMap<Integer, String>();
    private volatile int _notifyMeHandle = -1;
    private int _lastHandle;
    private int _flushes;
}
