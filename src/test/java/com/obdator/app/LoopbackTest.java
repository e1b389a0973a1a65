package com.obdator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoopbackTest {

    private final Host host = new Host();

    private int start(String json) {
        return host.call("ObdaTorLoopback", "start", json).data().optInt("port");
    }

    /** The browser's request, as it arrives on the socket; answers the whole response. */
    private static String get(int port, String path, String hostHeader) throws IOException {
        try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + path + " HTTP/1.1\r\nHost: " + hostHeader + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** J17: other paths and a foreign Host get 404 and keep it listening; the callback gets the page and its URL. */
    @Test
    public void callbackAnswersThePageAndSendsItsUrl() throws IOException {
        int port = start("{\"port\":0}");
        assertTrue(port > 0);
        String self = "127.0.0.1:" + port;
        assertTrue(get(port, "/", self).startsWith("HTTP/1.1 404"));
        assertTrue(get(port, "/auth/callback?code=1", "evil.example:" + port).startsWith("HTTP/1.1 404"));
        String page = get(port, "/auth/callback?code=abc", self);
        assertTrue(page.startsWith("HTTP/1.1 200"));
        assertTrue(page.contains("Return to Host-Caster"));

        // The event waited for the listener that came later.
        List<JSONObject> callbacks = host.listen("ObdaTorLoopback", "callback");
        Host.idle();
        assertEquals(1, callbacks.size());
        assertEquals("http://" + self + "/auth/callback?code=abc", callbacks.get(0).optString("url"));
    }

    /** J17: a custom-scheme done URL is a redirect; an https one keeps the built-in page. */
    @Test
    public void doneRedirectsOnlyToACustomScheme() throws IOException {
        int port = start("{\"port\":0,\"done\":\"hostcaster://auth/done\"}");
        String redirect = get(port, "/auth/callback", "127.0.0.1:" + port);
        assertTrue(redirect.startsWith("HTTP/1.1 302"));
        assertTrue(redirect.contains("\r\nLocation: hostcaster://auth/done\r\n"));

        port = start("{\"port\":0,\"done\":\"https://example.com/done\"}");
        assertTrue(get(port, "/auth/callback", "127.0.0.1:" + port).startsWith("HTTP/1.1 200"));
    }

    /** J18: stop closes the listener. */
    @Test
    public void stopClosesTheListener() throws Exception {
        int port = start("{\"port\":0}");
        assertEquals("resolve", host.call("ObdaTorLoopback", "stop", "{}").kind());
        // The port is free again: binding it fails while the listener holds it. The blocked
        // accept thread lets go of it once it wakes, so allow it a moment.
        for (int tries = 0; ; tries++) {
            try {
                new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
                return;
            } catch (BindException stillHeld) {
                if (tries == 100) {
                    throw stillHeld;
                }
                Thread.sleep(20);
            }
        }
    }
}
