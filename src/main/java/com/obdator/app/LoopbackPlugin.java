package com.obdator.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.JSObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * Loopback HTTP listener for an OAuth callback. Binds 127.0.0.1 only and
 * answers a GET to /auth/callback with the built-in page, or with a redirect
 * to the "done" URL, then hands the callback URL to the plugin's "callback"
 * listeners as { url }. start() resolves { port }.
 */
@CapacitorPlugin(name = "ObdaTorLoopback")
public class LoopbackPlugin extends Plugin {

    private static final String PATH = "/auth/callback";

    private ServerSocket server;
    private Thread thread;
    // Where the listener redirects the browser after the callback; null keeps
    // the built-in page. Validated in start().
    private String done;

    /**
     * Starts the loopback listener, replacing any running one. Reads "port"
     * (0 lets the OS pick) and the optional "done" redirect target.
     */
    @PluginMethod
    public synchronized void start(PluginCall call) {
        // Closing the previous socket ends its serve thread: accept throws, the socket reports
        // closed, and that loop returns.
        stopServer();
        // The default 0 asks the OS for any free port.
        var port = call.getInt("port", 0);
        // The pattern below admits no spaces, CR or LF, so an accepted value cannot split the
        // Location header written by redirect().
        var doneUrl = call.getString("done", null);
        // Only a custom app scheme is accepted; http(s) and anything else keep
        // the built-in page.
        done = (doneUrl == null
                || !doneUrl.matches("^[a-z][a-z0-9+.-]*://[A-Za-z0-9/._-]*$")
                || doneUrl.startsWith("http")) ? null : doneUrl;
        try {
            // Backlog of 4 pending connections. The literal address needs no name lookup.
            server = new ServerSocket(port, 4, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            // The requested port could not be bound; fall back to an OS-picked
            // one and let the caller read back the bound port.
            try {
                server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
            } catch (IOException inner) {
                call.reject("Could not listen on 127.0.0.1", null, inner);
                return;
            }
        }
        // Captured so the thread keeps serving its own listener even after start() replaces the
        // field.
        var sock = server;
        // The port actually bound, e.g. 54321 when 0 was requested or the fallback ran.
        var boundPort = sock.getLocalPort();
        thread = new Thread(() -> serve(sock, boundPort), "obdator-loopback");
        // Daemon, so a blocked accept() does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
        var ret = new JSObject();
        ret.put("port", boundPort);
        call.resolve(ret);
    }

    @PluginMethod
    public synchronized void stop(PluginCall call) {
        stopServer();
        call.resolve();
    }

    private synchronized void stopServer() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignore) {
            }
        }
        server = null;
        // Dropping the reference does not stop the thread. Closing the socket above is what ends
        // it.
        thread = null;
    }

    /**
     * Accepts connections until the first valid callback request, answering
     * anything else with 404. Afterwards the listener is closed under the
     * plugin lock, so a replacement listener installed by start() is left alone.
     */
    private void serve(ServerSocket sock, int boundPort) {
        while (!sock.isClosed()) {
            try (var socket = sock.accept()) {
                // A client that sends nothing times out after 10 s. The timeout is an IOException,
                // so the loop moves on to the next connection.
                socket.setSoTimeout(10_000);
                var reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                var requestLine = reader.readLine(); // e.g. "GET /auth/callback?code=..&state=.. HTTP/1.1"
                var host = "";
                String header;
                // Headers end at the first blank line or at end of stream.
                while ((header = reader.readLine()) != null && !header.isEmpty()) {
                    if (header.regionMatches(true, 0, "host:", 0, 5)) {
                        host = header.substring(5).trim();
                    }
                }
                // A missing request line yields no parts and therefore a 404.
                var parts = requestLine == null ? new String[0] : requestLine.split(" ");
                var target = parts.length >= 2 ? parts[1] : "";
                // Only a GET to the callback path whose Host header is the
                // loopback address and bound port is accepted.
                var allowed = parts.length >= 2 && "GET".equals(parts[0])
                        && (target.equals(PATH) || target.startsWith(PATH + "?"))
                        && host.equals("127.0.0.1:" + boundPort);

                var out = socket.getOutputStream();
                if (allowed) {
                    // Read once, so the redirect decision uses a single value even if start()
                    // changes the field meanwhile.
                    var doneUrl = done;
                    if (doneUrl != null) {
                        // If writing the response throws, the catch below keeps listening and no
                        // callback event is sent.
                        redirect(out, doneUrl);
                    } else {
                        respond(out, "200 OK", page());
                    }
                    var ret = new JSObject();
                    ret.put("url", "http://127.0.0.1:" + boundPort + target);
                    // true keeps the event for a listener that registers later.
                    notifyListeners("callback", ret, true);
                } else {
                    respond(out, "404 Not Found", "Not found");
                    // Requests that do not match never end the listener.
                    continue;
                }
            } catch (IOException acceptedConnectionProblem) {
                if (sock.isClosed()) {
                    return;
                }
                continue;
            }
            // Reached only after an accepted callback, so each listener serves at most one.
            break;
        }
        synchronized (this) {
            // The plugin's fields are cleared only if start() has not installed another listener
            // meanwhile.
            if (server == sock) {
                stopServer();
            } else {
                try {
                    sock.close();
                } catch (IOException ignore) {}
            }
        }
    }

    private static void redirect(OutputStream out, String location) throws IOException {
        var raw = "HTTP/1.1 302 Found\r\nLocation: " + location + "\r\n"
                + "Cache-Control: no-store\r\nReferrer-Policy: no-referrer\r\n"
                + "Content-Length: 0\r\nConnection: close\r\n\r\n";
        out.write(raw.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void respond(OutputStream out, String status, String body) throws IOException {
        // Content-Length counts UTF-8 bytes, not characters.
        var bytes = body.getBytes(StandardCharsets.UTF_8);
        var raw = "HTTP/1.1 " + status + "\r\n"
                + "Content-Type: text/html; charset=utf-8\r\n"
                + "Cache-Control: no-store\r\nReferrer-Policy: no-referrer\r\n"
                + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(raw.getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static String page() {
        return "<!doctype html><html lang=\"en\"><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>Return to Host-Caster</title>"
                + "<style>body{font:17px/1.5 system-ui,sans-serif;max-width:32rem;margin:16vh auto;"
                + "padding:24px;color:#f4f4f5;background:#0a0a0b}h1{font-size:24px;margin:0 0 8px}</style>"
                + "<h1>Return to Host-Caster</h1>"
                + "<p>Host-Caster is finishing your ChatGPT connection. You can close this tab.</p>"
                // Replaces the callback URL in the tab's history with a neutral path.
                + "<script>history.replaceState(null,'','/auth/complete')</script></html>";
    }
}
