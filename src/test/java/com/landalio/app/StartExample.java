package com.landalio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The README's start: opens the app under Robolectric and plays the web page's and the system's
 * part in the steps given by -Dsteps, separated by ';':
 * <pre>
 *   Plugin.method {json}   a call from the page; prints its result, or "pending" until a wait
 *   listen Plugin event    the page listens; each event that reaches it is printed
 *   file NAME BYTES        writes a file of that many bytes in the app's cache
 *   wait                   runs the services the app started and waits for pending calls
 *   focus N, unplug, capture, stop, destroy   system events and the activity's lifecycle
 * </pre>
 * {cache} stands for the app's cache directory and {port} for the port of a loopback HTTP server
 * that prints each request and answers with the url's ?status= (200 by default). The run ends
 * with a wait.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\s*(\\{.*})?");

    private final List<PluginCall> pending = new ArrayList<>();
    private final List<String> pendingNames = new ArrayList<>();
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    @Test
    public void run() throws Exception {
        try (AppHost.UploadServer server = new AppHost.UploadServer()) {
            AppHost host = new AppHost();
            System.out.println("started " + host.activity.getPackageName() + "/" + host.activity.getLocalClassName());
            String cache = host.activity.getCacheDir().getPath();
            List<String> steps = new ArrayList<>(List.of(System.getProperty("steps", "").split(";")));
            steps.add("wait");
            int printedEvents = 0;
            int printedRequests = 0;
            for (String raw : steps) {
                String step = raw.trim().replace("{cache}", cache).replace("{port}", String.valueOf(server.port()));
                if (step.isEmpty()) continue;
                System.out.println("> " + step);
                run(host, step);
                for (; printedRequests < server.requests.size(); printedRequests++) {
                    System.out.println("  server got " + server.requests.get(printedRequests));
                }
                for (; printedEvents < host.events.size(); printedEvents++) {
                    System.out.println("  event " + host.events.get(printedEvents));
                }
            }
        }
    }

    private void run(AppHost host, String step) throws Exception {
        String[] words = step.split("\\s+");
        switch (words[0]) {
            case "listen":
                host.listen(words[1], words[2]);
                return;
            case "file":
                try (FileOutputStream out = new FileOutputStream(new File(host.activity.getCacheDir(), words[1]))) {
                    out.write(new byte[Integer.parseInt(words[2])]);
                }
                return;
            case "wait":
                host.settle(pending.toArray(new PluginCall[0]));
                for (int i = 0; i < pending.size(); i++) print(pendingNames.get(i), pending.get(i));
                pending.clear();
                pendingNames.clear();
                return;
            case "focus":
                host.focusChange(Integer.parseInt(words[1]));
                return;
            case "unplug":
                host.unplugHeadphones();
                return;
            case "capture":
                host.screenCapture();
                host.settle();
                return;
            case "stop":
                host.controller.pause().stop();
                return;
            case "destroy":
                host.controller.pause().stop().destroy();
                return;
            default:
        }
        Matcher m = CALL.matcher(step);
        if (!m.matches()) throw new IllegalArgumentException("Unknown step: " + step);
        PluginCall call = host.call(m.group(1), m.group(2), m.group(3) != null ? m.group(3) : "{}");
        Intent opened = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        if (opened != null) System.out.println("  the system opens " + opened + " " + opened.getExtras());
        if (host.activity.getRequestedOrientation() != orientation) {
            orientation = host.activity.getRequestedOrientation();
            System.out.println("  requested orientation " + orientation);
        }
        if (call.isSettled()) {
            print(m.group(1) + "." + m.group(2), call);
        } else {
            System.out.println("  pending");
            pending.add(call);
            pendingNames.add(m.group(1) + "." + m.group(2));
        }
    }

    private static void print(String name, PluginCall call) {
        if (!call.isSettled()) System.out.println("  " + name + " still pending");
        else if (call.getErrorMessage() != null) System.out.println("  " + name + " rejected: " + call.getErrorMessage());
        else System.out.println("  " + name + " resolved " + call.getResult());
    }
}
