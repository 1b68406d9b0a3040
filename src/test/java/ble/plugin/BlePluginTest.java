/*
 * Checks the plug-in through the same messenger a host uses, reading outcomes only from
 * Robolectric's shadows. Each test attaches the plug-in, sends calls whose replies a Reply
 * records, and for the advertising commands polls the shadow advertiser until the expected service
 * UUIDs show up. Expected UUIDs come from the encoding library's own frames, cut into pairs of
 * bytes by uuidsOf, so the tests check the plug-in's wiring, not the encoding.
 */
package ble.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.Intent;
import android.os.ParcelUuid;

import com.alllink.encodelib.Tool;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

/** Joins BlePlugin as a Flutter host does and reads the results from Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {
    private static final int TYPE = 7;
    /**
     * Above the int range, so it travels as a Long and fills more than the low four of the frame's
     * eight code bytes.
     */
    private static final long CODE = 0x123456789L;

    /**
     * JUnit builds a new instance per test, so each test gets its own messenger, binding and
     * plug-in.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final FlutterPlugin.FlutterPluginBinding engine = new FlutterPlugin.FlutterPluginBinding(messenger);
    private final BlePlugin plugin = new BlePlugin();
    private Activity activity;

    /** What the plug-in replied to one call. */
    static class Reply implements MethodChannel.Result {
        /**
         * Stays "none" when the plug-in never answers, which is what the advertising commands are
         * expected to do.
         */
        String kind = "none";
        Object value;

        @Override public void success(Object result) { kind = "success"; value = result; }
        /**
         * Only the error code is kept, as value, for the assertions.
         */
        @Override public void error(String code, String message, Object details) { kind = "error"; value = code; }
        @Override public void notImplemented() { kind = "notImplemented"; }
    }

    private void attach(boolean enabled) {
        // The adapter state is set before attaching, so the plug-in sees it from the first call.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onAttachedToEngine(engine);
        plugin.onAttachedToActivity(() -> activity);
    }

    private Reply call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Keys and values alternate; an odd count throws, and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        Reply reply = new Reply();
        // Fails the test when no handler is registered on "ble_plugin".
        assertTrue(messenger.send("ble_plugin", new MethodCall(method, arguments), reply));
        return reply;
    }

    private Reply command(String method, Object... arguments) {
        // The fixed type, code and duration come first, so a caller's own "duration" or "type"
        // replaces them.
        List<Object> all = new ArrayList<>(Arrays.asList("type", TYPE, "var1", CODE, "duration", 2000));
        all.addAll(Arrays.asList(arguments));
        return call(method, all.toArray());
    }

    /** The 13 service UUIDs that carry bytes 5 to 30 of a frame, each pair of bytes swapped. */
    private static List<ParcelUuid> uuidsOf(byte[] frame) {
        List<ParcelUuid> uuids = new ArrayList<>();
        // Pairs (5,6) to (29,30): thirteen UUIDs. For the lamp frame, byte 5 is 2 and byte 6 is 7,
        // giving "0702"; %02x prints a negative byte unsigned, so -1 gives "ff".
        for (int i = 5; i < 31; i += 2) {
            uuids.add(ParcelUuid.fromString(String.format("0000%02x%02x-0000-1000-8000-00805f9b34fb", frame[i + 1], frame[i])));
        }
        return uuids;
    }

    private static ParcelUuid uuid16(String id) {
        // The id must be four hex digits to form a valid UUID in the Bluetooth base.
        return ParcelUuid.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /** Idles the main looper while the loop runs until these UUIDs are on air, for 2 s at most. */
    private boolean onAir(List<ParcelUuid> uuids) throws InterruptedException {
        // 40 rounds of 50 ms give the 2 s limit; the lists must match in order.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            AdvertiseData last = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
            if (last != null && last.getServiceUuids().equals(uuids)) return true;
            Thread.sleep(50);
        }
        return false;
    }

    private int advertisementsOnAir() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount();
    }

    @Test
    public void deviceCommandsPutTheirEncodedFrameOnAir() throws Exception {
        attach(true);
        // Each row: method, its extra arguments, and the frame expected on air. For the fan speed,
        // var4 70000 is expected as the short 70000 − 65536 = 4464.
        Object[][] commands = {
                {"blevbBinding", new Object[]{"var2", 1, "flag", true}, Tool.blevbBinding(TYPE, CODE, 1, true)},
                {"blevbLampOnOff", new Object[]{"var2", 1, "flag", true}, Tool.blevbLampOnOff(TYPE, CODE, 1, true)},
                {"blevbAidOnOff", new Object[]{"var2", 1, "flag", false}, Tool.blevbAidOnOff(TYPE, CODE, 1, false)},
                {"blevbDimming", new Object[]{"var2", 1, "var3", 2, "var4", 3}, Tool.blevbDimming(TYPE, CODE, 1, 2, 3)},
                {"blevbDimmingNight", new Object[]{"var2", 1}, Tool.blevbDimmingNight(TYPE, CODE, 1)},
                {"blevbRgbAuto", new Object[]{"var2", 1, "flag", true}, Tool.blevbRgbAuto(TYPE, CODE, 1, true)},
                {"blevbRgbSwitch", new Object[]{"var2", 1, "var3", 2, "var4", 3, "var5", 4}, Tool.blevbRgbSwitch(TYPE, CODE, 1, 2, 3, 4)},
                {"blevbFanSpeed", new Object[]{"var2", 1, "var3", 2, "var4", 70000}, Tool.blevbFanSpeed(TYPE, CODE, 1, (short) 2, (short) 4464)},
                {"blevbVentilation", new Object[]{"var2", 1, "var3", 2}, Tool.blevbVentilation(TYPE, CODE, 1, (short) 2)},
                {"blevbFanMode", new Object[]{"var2", 1, "var3", 2}, Tool.blevbFanMode(TYPE, CODE, 1, (short) 2)},
                {"blevbRgbOnOff", new Object[]{"var2", 1, "opened", 5}, Tool.blevbRgbOnOff(TYPE, CODE, 1, 5)},
                {"blevbFanSwayOnOff", new Object[]{"var2", 1, "opened", 5}, Tool.blevbFanSwayOnOff(TYPE, CODE, 1, 5)},
                {"blevbWindDircOnOff", new Object[]{"var2", 1, "flag", true}, Tool.blevbWindDircOnOff(TYPE, CODE, 1, true)},
                {"blevbWarmOnOff", new Object[]{"var2", 1, "var3", 2, "flag", true}, Tool.blevbWarmOnOff(TYPE, CODE, 1, 2, true)},
                {"blevbSwingOnOff", new Object[]{"var2", 1, "flag", true}, Tool.blevbSwingOnOff(TYPE, CODE, 1, true)},
                {"blevbTemperature", new Object[]{"var2", 1, "var3", 2, "var4", 3}, Tool.blevbTemperature(TYPE, CODE, 1, (short) 2, (short) 3)},
                {"blevbTimingClose", new Object[]{"var2", 1, "var3", 2}, Tool.blevbTimingClose(TYPE, CODE, 1, 2)},
                {"blevbGenericOnOff", new Object[]{"var2", 1, "flag", true}, Tool.blevbGenericOnOff(TYPE, CODE, 1, true)},
        };
        for (Object[] c : commands) {
            String method = (String) c[0];
            // The test expects no reply to an advertising command.
            assertEquals(method, "none", command(method, (Object[]) c[1]).kind);
            assertTrue(method, onAir(uuidsOf((byte[]) c[2])));
        }
    }

    @Test
    public void commandWithDataAlternatesTheDataWithTheCommand() throws Exception {
        attach(true);
        // The given service ids go on air first, then the command's frame.
        command("blevbLampOnOff", "var2", 1, "flag", true, "data", Arrays.asList("180F", "1812"));
        assertTrue(onAir(Arrays.asList(uuid16("180F"), uuid16("1812"))));
        assertTrue(onAir(uuidsOf(Tool.blevbLampOnOff(TYPE, CODE, 1, true))));
    }

    @Test
    public void startAdvertisingPutsTheServiceIdsOnAir() throws Exception {
        attach(true);
        assertEquals("none", call("startAdvertising", "data", Arrays.asList("180F", "FEAA"), "duration", 2000).kind);
        assertTrue(onAir(Arrays.asList(uuid16("180F"), uuid16("FEAA"))));
    }

    @Test
    public void stopAdvertisingTakesEverythingOffAir() throws Exception {
        attach(true);
        command("blevbGenericOnOff", "var2", 1, "flag", true);
        assertTrue(onAir(uuidsOf(Tool.blevbGenericOnOff(TYPE, CODE, 1, true))));
        Reply reply = call("stopAdvertising");
        // stopAdvertising is expected to reply true.
        assertEquals(true, reply.value);
        // The wait and then the idle let the loop stop and any posted work finish before the count
        // is read.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(0, advertisementsOnAir());
    }

    @Test
    public void firstCommandAfterBluetoothIsTurnedOnGoesOnAir() throws Exception {
        attach(false);
        // Turned on only after attaching, so the plug-in must read the state when the command
        // arrives.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        command("blevbRgbOnOff", "var2", 1, "opened", 1);
        assertTrue(onAir(uuidsOf(Tool.blevbRgbOnOff(TYPE, CODE, 1, 1))));
    }

    @Test
    public void isAvailableAndIsOnReportTheAdapter() {
        attach(false);
        // Availability answers true even with the adapter off.
        assertEquals(true, call("isAvailable").value);
        assertEquals(false, call("isOn").value);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(true, call("isOn").value);
    }

    @Test
    public void withoutBluetoothOnlyIsAvailableAnswers() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // No activity is attached; only the engine side is needed for these calls.
        plugin.onAttachedToEngine(engine);
        assertEquals(false, call("isAvailable").value);
        Reply reply = call("isOn");
        assertEquals("error", reply.kind);
        // Reply keeps the error code, so "bluetooth_unavailable" is what isOn reports without an
        // adapter.
        assertEquals("bluetooth_unavailable", reply.value);
    }

    @Test
    public void openAsksToEnableBluetooth() {
        attach(false);
        assertEquals("none", call("open").kind);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
        // The enable request goes through the activity for a result with request code 80.
        assertEquals(80, started.requestCode);
    }

    @Test
    public void libVersionComesFromTheLibrary() {
        attach(true);
        assertEquals(Tool.blevbGetLibVersion(), call("blevbGetLibVersion").value);
    }

    @Test
    public void launchOpensTheStorePage() {
        attach(true);
        Reply reply = call("launch", "android_id", "com.example.app");
        assertEquals("success", reply.kind);
        assertNull(reply.value);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.app", intent.getDataString());
        // Without android_id, the store page of the activity's own package is opened.
        call("launch");
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        attach(true);
        // A method the plug-in does not know is expected to answer notImplemented.
        assertEquals("notImplemented", call("reboot").kind);
    }

    @Test
    public void detachingFromTheEngineStopsTheCalls() {
        attach(true);
        plugin.onDetachedFromEngine(engine);
        // Detaching removes the channel handler, so send() reports nothing delivered.
        assertFalse(messenger.send("ble_plugin", new MethodCall("isOn", null), new Reply()));
    }
}
