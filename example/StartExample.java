// The start: boots the real MainActivity under Robolectric (the Android host here) and plays the JavaScript
// side of the web app, which is not part of this repository.
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.obdator.app.MainActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Reads calls, one a line, {@code Plugin.method {json}}, from the file that -Dcalls names, sends each
 * through the bridge and prints each resolve, reject and event as one line. A line {@code GET /path} is
 * the browser's request to the port that the last ObdaTorLoopback.start answered, and {@code BROADCAST action}
 * the system's broadcast. Permission requests are granted, as the user would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private int loopbackPort;
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        // The host plays any clip for half a second.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        Bridge bridge = activity.get().getBridge();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("GET ")) {
                browse(line.substring(4));
            } else if (line.startsWith("BROADCAST ")) {
                // The system's broadcast, e.g. android.media.AUDIO_BECOMING_NOISY when headphones are unplugged.
                activity.get().sendBroadcast(new Intent(line.substring(10)));
            } else {
                send(bridge, line);
            }
            // Lets the posted work, and the clips and timers that it starts, run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            answerPermissions(activity.get());
        }
        activity.pause().stop().destroy();
        System.out.println("MainActivity destroyed");
    }

    /** The user allows what a call asked for. */
    private void answerPermissions(MainActivity main) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        if (request == null || request == answered) return;
        answered = request;
        shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void send(Bridge bridge, String line) {
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        String json = space < 0 ? "{}" : line.substring(space + 1);
        int dot = name.indexOf('.');
        String plugin = name.substring(0, dot);
        String method = name.substring(dot + 1);
        JSObject data;
        try {
            data = new JSObject(json);
        } catch (JSONException e) {
            System.out.println(name + " reject {\"message\":\"bad data: " + e.getMessage() + "\"}");
            return;
        }
        String label = "addListener".equals(method) ? plugin + " event " + data.getString("eventName", "") : name;
        bridge.callPluginMethod(plugin, method, data, (kind, result) -> {
            System.out.println(label + ("addListener".equals(method) ? " " : " " + kind + " ") + result);
            if ("ObdaTorLoopback.start".equals(name)) loopbackPort = result.optInt("port");
        });
    }

    private void browse(String path) throws Exception {
        try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), loopbackPort)) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + loopbackPort + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("GET " + path + " -> " + answer.substring(0, answer.indexOf('\r')));
        }
        // The listener sends its event right after it answers.
        Thread.sleep(200);
    }
}
