/*
 * Replays a script of channel calls against the plug-in and prints each call, its reply and what
 * Robolectric recorded afterwards. The run sets the shadow adapter, attaches the plug-in to one
 * messenger and then to a built activity, and keeps a set of advertisement payloads that persists
 * across script lines. Once the file ends it detaches from the activity, then from the engine.
 */
package ble.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does a Flutter host's part under Robolectric. It reads calls from the file named by
 * -Dcalls (one a line: the method, then key=value arguments), delivers each to the plug-in over
 * the "ble_plugin" channel and prints what comes back. -Dbluetooth=on|off|none sets the device.
 */
@RunWith(RobolectricTestRunner.class)
public class BlePluginExample {

    @Test
    public void run() throws Exception {
        String bluetooth = System.getProperty("bluetooth", "on");
        // With "none", getDefaultAdapter() returns null, which printOnAir checks for; any value
        // other than "on" or "none" leaves the adapter off.
        if (bluetooth.equals("none")) {
            ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        } else {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth.equals("on"));
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BinaryMessenger messenger = new BinaryMessenger();
        FlutterPlugin.FlutterPluginBinding engine = new FlutterPlugin.FlutterPluginBinding(messenger);
        BlePlugin plugin = new BlePlugin();
        plugin.onAttachedToEngine(engine);
        // ActivityPluginBinding has only getActivity(), so a lambda serves as the binding.
        plugin.onAttachedToActivity(() -> activity);
        // Identity, not equality: a payload is printed once per object, so a repeated but newly
        // built payload prints again.
        Set<AdvertiseData> seen = Collections.newSetFromMap(new IdentityHashMap<>());

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] words = line.trim().split("\\s+");
            // A blank line splits to a single empty word, so it is skipped like a "#" comment.
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            Map<String, Object> arguments = new LinkedHashMap<>();
            for (String word : Arrays.copyOfRange(words, 1, words.length)) {
                String[] pair = word.split("=", 2);
                // A word without "=" has no pair[1] and stops the run with an exception; a later
                // duplicate key replaces the earlier value.
                arguments.put(pair[0], typed(pair[1]));
            }
            System.out.println("> " + words[0] + " " + arguments);
            // An array so the anonymous Result can write it; "no reply" remains when the plug-in
            // answers nothing.
            String[] reply = {"no reply"};
            boolean delivered = messenger.send("ble_plugin", new MethodCall(words[0], arguments), new MethodChannel.Result() {
                @Override public void success(Object result) { reply[0] = "success " + result; }
                @Override public void error(String code, String message, Object details) { reply[0] = "error " + code + ": " + message; }
                @Override public void notImplemented() { reply[0] = "not implemented"; }
            });
            // send() returns false only when nothing is registered on "ble_plugin".
            System.out.println("  reply: " + (delivered ? reply[0] : "not delivered"));
            printStartedActivities(shadowOf(activity));
            printOnAir(seen);
        }
        plugin.onDetachedFromActivity();
        plugin.onDetachedFromEngine(engine);
    }

    /** As the Flutter codec delivers it: Boolean, Integer or Long, a List of String, or String. */
    private static Object typed(String value) {
        if (value.equals("true") || value.equals("false")) return Boolean.valueOf(value);
        // The list may hold no spaces, since each line was split on whitespace: "[180F,1812]"
        // gives two strings and "[]" gives an empty list.
        if (value.startsWith("[") && value.endsWith("]")) {
            String inner = value.substring(1, value.length() - 1);
            return inner.isEmpty() ? new ArrayList<String>() : Arrays.asList(inner.split(","));
        }
        try {
            long number = Long.parseLong(value);
            // Values that fit 32 bits stay Integer: "70000" gives Integer 70000, "4294967296"
            // casts to 0 and so stays Long.
            return number == (int) number ? (Object) (int) number : (Object) number;
        } catch (NumberFormatException e) {
            return value;
        }
    }

    private static void printStartedActivities(ShadowActivity activity) {
        List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
        // The for-result starts are drained first so each plain start below can be matched to its
        // request code.
        for (ShadowActivity.IntentForResult started; (started = activity.getNextStartedActivityForResult()) != null; ) {
            forResult.add(started);
        }
        for (Intent intent; (intent = activity.getNextStartedActivity()) != null; ) {
            String requestCode = "";
            for (ShadowActivity.IntentForResult started : forResult) {
                // Matched by identity to the same Intent object; a request code below zero marks a
                // plain start and gets no suffix.
                if (started.intent == intent && started.requestCode >= 0) requestCode = ", for result with request code " + started.requestCode;
            }
            System.out.println("  started: " + intent.toUri(0) + requestCode);
        }
    }

    /** Waits for the loop's first steps, idling the main looper between them, and prints the new data. */
    private static void printOnAir(Set<AdvertiseData> seen) throws InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeAdvertiser advertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
        // No adapter or no advertiser means nothing can be on air, so nothing is printed.
        if (advertiser == null) return;
        for (int step = 0; step < 2; step++) {
            // 100 ms, then 200 ms more, give the background loop time for its first steps; each
            // step reads twice, idling the main looper after each read so posted work runs.
            Thread.sleep(step == 0 ? 100 : 200);
            for (int i = 0; i < 2; i++) {
                AdvertiseData data = shadowOf(advertiser).getLastAdvertisingData();
                if (data != null && seen.add(data)) System.out.println("  put on air: " + data.getServiceUuids());
                ShadowLooper.idleMainLooper();
            }
        }
        System.out.println("  advertisements on air: " + shadowOf(advertiser).getAdvertisementRequestCount());
    }
}
