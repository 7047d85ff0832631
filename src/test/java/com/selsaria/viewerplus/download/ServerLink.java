package com.selsaria.viewerplus.download;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The network between the app and the replacement server, as the tests need it: the app's content and user-management
 * URLs lead through this relay, which notes every request ("GET /ws/issue/HW2401/page/001/pdf/null"), can hold a
 * request until the test lets it go (a slow network), and can answer a request itself (an unknown server answer).
 * Configuration values it sets hold until it is closed; closing waits for the app's downloads to end.
 */
final class ServerLink implements AutoCloseable {

    /** A request held on its way to the server. */
    static final class Gate {
        /**
         * A regex matched against the whole "METHOD path" string, as String.matches does.
         */
        final String pattern;
        /**
         * Counted down once the matching request has reached the link; hasArrived reads it.
         */
        final CountDownLatch arrived = new CountDownLatch(1);
        /**
         * Counted down by release; the held request waits on it for at most 30 seconds.
         */
        final CountDownLatch open = new CountDownLatch(1);

        Gate(String pattern) {
            this.pattern = pattern;
        }

        boolean hasArrived() {
            return arrived.getCount() == 0;
        }

        void release() {
            open.countDown();
        }
    }

    private static final class Answer {
        final String pattern;
        final String head;
        final byte[] body;
        /**
         * Uses left; takeAnswer lowers it under the link's lock, and at 0 the answer no longer
         * applies.
         */
        int times;

        Answer(String pattern, String head, byte[] body, int times) {
            this.pattern = pattern;
            this.head = head;
            this.body = body;
            this.times = times;
        }
    }

    private final ServerSocket mSocket;
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private final List<Gate> mGates = new CopyOnWriteArrayList<>();
    /**
     * mGates loses a gate once a request matches it; mAllGates keeps every gate so close can
     * release those still holding.
     */
    private final List<Gate> mAllGates = new CopyOnWriteArrayList<>();
    /**
     * Guarded by the link's lock through answer and takeAnswer.
     */
    private final List<Answer> mAnswers = new ArrayList<>();
    /**
     * Keyed "section.key"; close splits on the dot, so neither the section nor the key may contain
     * one.
     */
    private final Map<String, Object> mSaved = new HashMap<>();

    ServerLink() throws IOException {
        // Port 0 lets the system pick a free port; attach reads it back.
        mSocket = new ServerSocket(0);
        Thread accept = new Thread(() -> {
            while (!mSocket.isClosed()) {
                try {
                    Socket client = mSocket.accept();
                    Thread t = new Thread(() -> serve(client), "server-link");
                    // Daemon threads, so a held or stalled connection never keeps the test JVM
                    // alive.
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "server-link-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Leads the app's content and user-management web services through this link. */
    ServerLink attach() {
        configure("contents", "url", "@string/http://localhost:" + mSocket.getLocalPort() + "/ws");
        configure("userManagement", "baseURL", "@string/http://localhost:" + mSocket.getLocalPort() + "/um");
        return this;
    }

    /** Sets a value of the app's configuration for as long as the link is open. */
    @SuppressWarnings("unchecked")
    void configure(String section, String key, String value) {
        Map<String, Object> map = (Map<String, Object>) config().get(section);
        // Keeps the value that was there before, null when the key was absent; close puts it back.
        mSaved.put(section + "." + key, map.get(key));
        map.put(key, value);
    }

    static Map<String, Object> config() {
        // The live configuration map, so changes are seen by the app at once.
        return ReflectionHelpers.getField(VPConfiguration.getInstance(), "mMainMap");
    }

    /** Requests seen so far, "METHOD path" without the query. */
    List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    /** Pages of the issue fetched one by one so far, in request order ("001", "002"...). */
    List<String> pages(String issueCode) {
        List<String> pages = new ArrayList<>();
        for (String request : mRequests) {
            // The issue code goes into the regex unquoted; codes such as "HW2401" hold no regex
            // symbols.
            Matcher m = Pattern.compile("GET /ws/issue/" + issueCode + "/page/(\\d+)/.*").matcher(request);
            if (m.matches()) {
                pages.add(m.group(1));
            }
        }
        return pages;
    }

    /** Holds the next request whose "METHOD path" matches the regex until the gate is released. */
    Gate hold(String regex) {
        // Only the next matching request is held: serve removes the gate on its first match.
        Gate gate = new Gate(regex);
        mGates.add(gate);
        mAllGates.add(gate);
        return gate;
    }

    /** Answers the next {@code times} requests whose "METHOD path" matches the regex with this status and body. */
    synchronized void answer(String regex, int status, String body, int times) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Content-Length counts the UTF-8 bytes, for example 9 for "Not found"; Connection: close
        // makes the app open a new connection next time.
        mAnswers.add(new Answer(regex, "HTTP/1.0 " + status + " X\r\nContent-Type: text/html\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n", bytes, times));
    }

    private synchronized Answer takeAnswer(String request) {
        for (Answer a : mAnswers) {
            // The earliest registered answer with uses left wins.
            if (a.times > 0 && request.matches(a.pattern)) {
                a.times--;
                return a;
            }
        }
        return null;
    }

    private void serve(Socket client) {
        // The server connection opens before the request is read, even when the answer comes from
        // the link; any failure in this block closes both sockets.
        try (Socket c = client; Socket server = new Socket("localhost", AppHost.PORT)) {
            InputStream in = c.getInputStream();
            byte[] head = readHead(in);
            String text = new String(head, StandardCharsets.ISO_8859_1);
            // A request line such as "GET /ws/x?a=1 HTTP/1.1" splits into method, target and
            // protocol.
            String[] line = text.substring(0, text.indexOf("\r\n")).split(" ");
            int q = line[1].indexOf('?');
            // The query is cut off, so patterns and the request list see the path only.
            String request = line[0] + " " + (q < 0 ? line[1] : line[1].substring(0, q));
            // Noted before gates and answers, so held and locally answered requests are listed
            // too.
            mRequests.add(request);
            for (Gate gate : mGates) {
                if (request.matches(gate.pattern)) {
                    // Taken out before waiting, so a second request with the same path passes
                    // straight through.
                    mGates.remove(gate);
                    gate.arrived.countDown();
                    // The wait's result is ignored: after 30 seconds the request goes on as if
                    // released.
                    gate.open.await(30, TimeUnit.SECONDS);
                    break;
                }
            }
            Answer answer = takeAnswer(request);
            OutputStream out = c.getOutputStream();
            if (answer != null) {
                out.write(answer.head.getBytes(StandardCharsets.ISO_8859_1));
                // A HEAD answer carries the headers only, with the Content-Length of the unsent
                // body.
                if (!line[0].equals("HEAD")) {
                    out.write(answer.body);
                }
                out.flush();
                return;
            }
            // One request per connection, as the server closes after each answer.
            String forwarded = text.replaceAll("(?im)^connection:.*\r\n", "").replaceFirst("\r\n\r\n$", "\r\nConnection: close\r\n\r\n");
            OutputStream toServer = server.getOutputStream();
            toServer.write(forwarded.getBytes(StandardCharsets.ISO_8859_1));
            // Only a body announced by Content-Length is passed on, and exactly that many bytes.
            Matcher length = Pattern.compile("(?im)^content-length:\\s*(\\d+)").matcher(text);
            if (length.find()) {
                copy(in, toServer, Long.parseLong(length.group(1)));
            }
            toServer.flush();
            // The reply is copied until the server closes the connection.
            copy(server.getInputStream(), out, Long.MAX_VALUE);
            out.flush();
        } catch (IOException | InterruptedException | RuntimeException e) {
            // the app sees a broken connection, as on a real network
        }
    }

    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // The last four bytes read, packed into one int; 0x0d0a0d0a is CR LF CR LF, the end of the
        // headers.
        int last = 0;
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            last = (last << 8) | b;
            if (last == 0x0d0a0d0a) {
                break;
            }
        }
        return head.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out, long max) throws IOException {
        byte[] buffer = new byte[8192];
        long left = max;
        int n;
        // Reads never go past max, so a Content-Length body stops at its last byte; Long.MAX_VALUE
        // copies to end of stream.
        while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
            out.write(buffer, 0, n);
            left -= n;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void close() throws Exception {
        // Released first, so no request sits in its 30-second wait while settle waits for the
        // downloads.
        for (Gate gate : mAllGates) {
            gate.release();
        }
        // Downloads end while the link and its configuration are still in place.
        DownloadSupport.settle();
        for (Map.Entry<String, Object> e : mSaved.entrySet()) {
            String[] sectionAndKey = e.getKey().split("\\.");
            ((Map<String, Object>) config().get(sectionAndKey[0])).put(sectionAndKey[1], e.getValue());
        }
        // Closing the socket makes accept throw, which ends the accept thread.
        mSocket.close();
    }
}
