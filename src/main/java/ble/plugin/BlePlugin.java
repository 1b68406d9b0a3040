/*
 * Turns calls from Dart on the "ble_plugin" method channel into Bluetooth LE advertisements. Each
 * device command passes its arguments to Tool, keeps 26 of the returned bytes, and packs them as
 * 13 16-bit service UUIDs on the Bluetooth base UUID. Those UUIDs form the whole advertising
 * payload. The payload goes into a two-slot pair that a background thread re-advertises for 20
 * steps of 200 ms each, and RestartAdvertiseCallback starts the other slot after each restart. The
 * method-call thread and the loop thread share advertiseStep, advertiseDataPair and
 * advertiseSettings. setUp must run first, and advertising needs Bluetooth to be on when
 * initBluetooth runs.
 */
package ble.plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelUuid;
import android.util.Log;

import com.alllink.encodelib.Tool;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.List;

public class BlePlugin implements MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware {

    /**
     * Sent with the enable-Bluetooth request in "open". Nothing in this class reads the activity
     * result for this code.
     */
    private static final int ENABLE_BLUETOOTH_REQUEST_CODE = 80;

    /**
     * Null on a device without Bluetooth. The guard in onMethodCall then rejects every method
     * except isAvailable, so later uses need no null check.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set and cleared by the ActivityAware callbacks. "open" and "launch" skip their intents while
     * it is null.
     */
    private Activity activity;
    private MethodChannel methodChannel;

    /**
     * This field and both callbacks are set only by initBluetooth, and only when the adapter is
     * enabled. They stay null otherwise.
     */
    private BluetoothLeAdvertiser advertiser;
    private RestartAdvertiseCallback restartCallback;
    private DefaultAdvertiseCallback defaultCallback;
    /**
     * Built by initBluetooth with a 2000 ms timeout, then replaced by updateSettings on each
     * command. The loop reads the current value at its next start.
     */
    private AdvertiseSettings advertiseSettings;

    /**
     * Created by startAdvertisingLoop when there is no live thread yet, or when the previous one
     * has ended after an interrupt.
     */
    private AdvertiseLoopThread advertiseThread;
    /**
     * Starting at 20 means the loop has nothing to send until startAdvertisingLoop resets it to 0.
     * It is changed only while holding lock, so a reset or stop is never lost to the loop's step.
     */
    private volatile int advertiseStep = 20;
    /**
     * Monitor for the wait/notify hand-off between the method-call thread and the loop thread.
     */
    private final Object lock = new Object();
    /**
     * Slot 0 and slot 1 alternate as the loop's main advertisement. The field is never reassigned,
     * so it always has length 2. Device commands put the same data in both slots unless a "data"
     * argument makes updateSettings return a different slot 0.
     */
    private AdvertiseData[] advertiseDataPair = new AdvertiseData[2];


    // 广播
    private AdvertiseData buildAdvertiseData(MethodCall call) {
        // The "data" argument must be present. Each id is placed inside the Bluetooth base UUID,
        // so the id FFE0 becomes 0000FFE0-0000-1000-8000-00805f9b34fb.
        List<String> ids = call.argument("data");
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        for (int i = 0; i < ids.size(); i++) {
            String uuid = "0000" + ids.get(i) + "-0000-1000-8000-00805f9b34fb";
            builder.addServiceUuid(ParcelUuid.fromString(uuid));
        }
        return builder.build();
    }

    /**
     * Sets the shared advertiseSettings from the call's "duration" in milliseconds. Unboxing a
     * null duration throws, and Android rejects timeouts outside 0 to 180000 ms. A running loop
     * picks up the new settings at its next restart.
     */
    private AdvertiseData updateSettings(MethodCall call, AdvertiseData commandData) {
        Integer duration = call.argument("duration");
        advertiseSettings = new AdvertiseSettings.Builder()
                // 广播模式: 超低功耗、低功耗、平衡
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTimeout(duration)
                // 是否可连接
                .setConnectable(true)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        // With a "data" list, the returned slot-0 data becomes those id UUIDs. The caller's
        // command bytes then remain only in slot 1.
        if (call.argument("data") != null) {
            commandData = buildAdvertiseData(call);
        }
        return commandData;
    }

    /**
     * Maps a nibble from 0 to 15 to one uppercase hex digit. For example, 11 gives "B" and 7 gives
     * "7". Callers pass only /16 and %16 of a 0 to 255 value, so a larger input never reaches
     * here.
     */
    private String toHex(int value) {
        String map;
        switch (value) {
            case 10:
                map = "A";
                break;
            case 11:
                map = "B";
                break;
            case 12:
                map = "C";
                break;
            case 13:
                map = "D";
                break;
            case 14:
                map = "E";
                break;
            case 15:
                map = "F";
                break;
            default:
                map = String.valueOf(value);
                break;
        }
        return map;
    }

    /**
     * Stores the pair before starting or waking the thread, and resets the step last under lock.
     * This order means the woken loop reads the new data. A call while the loop is mid-step
     * restarts the 20-step count with the new pair.
     */
    private void startAdvertisingLoop(AdvertiseData firstData, AdvertiseData secondData){
        advertiseDataPair[0] = firstData;
        advertiseDataPair[1] = secondData;
        // A thread ended by interruption is not alive, so a later command creates a new one.
        if (advertiseThread == null || !advertiseThread.isAlive()) {
            advertiseThread = new AdvertiseLoopThread();
            advertiseThread.start();
        }
        synchronized (lock) {
            advertiseStep = 0;
            signalWaiters();
        }
    }

    /**
     * onAttachedToEngine passes the current activity field, so a null argument keeps whatever was
     * already set. initBluetooth runs once here. If Bluetooth is off at this point,
     * ensureAdvertiser retries on later commands.
     */
    private void setUp(BinaryMessenger messenger, Activity ac) {
        if (ac != null) activity = ac;
        methodChannel = new MethodChannel(messenger, "ble_plugin");
        methodChannel.setMethodCallHandler(this);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initBluetooth();

    }

    /**
     * Retries setup only while the advertiser is null. If Bluetooth is still off, the advertiser
     * stays null after this call.
     */
    private void ensureAdvertiser(MethodChannel.Result result) {
        if (advertiser == null) {
            initBluetooth();
        }
    }

    // Hex-encodes the bytes and swaps each pair of hex bytes into one 16-bit UUID part.
    private String[] toHexPairs(byte[] bytes) {

        // The fixed sizes expect exactly 26 input bytes. More than 26 overflows hexBytes, and fewer
        // leave null entries that end up in the UUID strings.
        String[] hexBytes = new String[26];
        // Each entry is built from two hex bytes, so 26 input bytes give 13 entries.
        String[] pairs = new String[13];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a signed byte into 0 to 255 before splitting it into
            // nibbles. For example, 0xA7 is 167; 167/16 gives "A" and 167%16 gives "7", so the
            // result is "A7". The byte -1 becomes "FF".
            hexBytes[i] = toHex((bytes[i] & 0xFF) / 16) + toHex((bytes[i] & 0xFF) % 16);
        }
        for (int i = 0; i < hexBytes.length; i++) {
            // Even indexes join the next byte's hex before this byte's, giving a little-endian
            // 16-bit value. For example, bytes 0x34 and 0x12 give "1234".
            if (i % 2 == 0) pairs[i / 2] = hexBytes[i + 1] + hexBytes[i];
        }
        return pairs;
    }

    /**
     * Every pair becomes a 16-bit service UUID on the Bluetooth base UUID. This is how the 26
     * command bytes ride in a payload that has no other fields.
     */
    private AdvertiseData buildDataFromBytes(byte[] bytes) {
        String[] pairs = toHexPairs(bytes);
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        for (String item : pairs) {
            String uuid = "0000" + item + "-0000-1000-8000-00805f9b34fb";
            builder.addServiceUuid(ParcelUuid.fromString(uuid));
        }
        return builder.build();
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {


        // Lets isAvailable answer false without an adapter. Because this check runs first,
        // blevbGetLibVersion also fails on such devices even though it never uses Bluetooth.
        if (bluetoothAdapter == null && !"isAvailable".equals(call.method)) {
            result.error("bluetooth_unavailable", "the device does not have bluetooth", null);
            return;
        }

        switch (call.method) {
            //设备是否支持蓝牙
            case "isAvailable":
                result.success(bluetoothAdapter != null);
                break;
            //蓝牙是否打开
            case "isOn":
                result.success(bluetoothAdapter.isEnabled());
                break;
            //打开蓝牙
            case "open":
                // Asks the user to turn Bluetooth on. Advertising still needs ensureAdvertiser to
                // run again afterwards, which the next command does.
                Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (activity != null) {
                    activity.startActivityForResult(bluetoothIntent, ENABLE_BLUETOOTH_REQUEST_CODE);
                }
                Log.i("BlePlugin", "onMethodCall: startActivityForResult下一行");
                break;
            // 蓝牙广播
            case "startAdvertising":
                // The return value of updateSettings is ignored here; the call only refreshes the
                // settings. Both slots hold the same id UUIDs, so the loop restarts one
                // advertisement each step.
                ensureAdvertiser(result);
                updateSettings(call, null);
                AdvertiseData idData = buildAdvertiseData(call);
                startAdvertisingLoop(idData, idData);
                break;
            // 绑定设备
            case "blevbBinding":
                ensureAdvertiser(result);
                // Casting through Number is needed because the Flutter codec delivers small
                // integers as Integer and large ones as Long.
                long code = ((Number) call.argument("var1")).longValue();
                int isOpenBindBut = (int) call.argument("var2");
                boolean bindBle = (boolean) call.argument("flag");
                byte[] byteArrayBinding = Tool.blevbBinding((int) call.argument("type"), code, isOpenBindBut, bindBle);
                // Takes bytes 5 to 30 of Tool's result, which is exactly the 26 bytes toHexPairs
                // is sized for. If Tool's array is shorter than 31 bytes, copyOfRange pads the
                // tail with zeros.
                byte[] byteArrayBind = Arrays.copyOfRange(byteArrayBinding, 5, 31);
                AdvertiseData advertiseDataBind = buildDataFromBytes(byteArrayBind);
                // Java evaluates the arguments first, so updateSettings replaces the settings
                // before the loop is reset to step 0.
                startAdvertisingLoop(updateSettings(call, advertiseDataBind), advertiseDataBind);
                break;
            // 台灯
            case "blevbLampOnOff":
                ensureAdvertiser(result);
                long reqDeviceCode = ((Number) call.argument("var1")).longValue();
                int reqDeviceType = (int) call.argument("var2");
                boolean isLampOn = (boolean) call.argument("flag");
                byte[] byteArrayLamp = Tool.blevbLampOnOff((int) call.argument("type"), reqDeviceCode, reqDeviceType, isLampOn);
                byte[] byteArrayLF = Arrays.copyOfRange(byteArrayLamp, 5, 31);
                AdvertiseData advertiseDataLedOn = buildDataFromBytes(byteArrayLF);
                startAdvertisingLoop(updateSettings(call, advertiseDataLedOn), advertiseDataLedOn);
                break;
            //辅助开关
            case "blevbAidOnOff":
                ensureAdvertiser(result);
                long deviceCode = ((Number) call.argument("var1")).longValue();
                int deviceType = (int) call.argument("var2");
                boolean isOpen = (boolean) call.argument("flag");
                byte[] byteArray = Tool.blevbAidOnOff((int) call.argument("type"), deviceCode, deviceType, isOpen);
                byte[] byteArrayAOF = Arrays.copyOfRange(byteArray, 5, 31);
                AdvertiseData advertiseDataAux = buildDataFromBytes(byteArrayAOF);
                startAdvertisingLoop(updateSettings(call, advertiseDataAux), advertiseDataAux);
                break;
            // deviceCode was declared in the blevbAidOnOff case. Switch cases share one scope, so
            // this assignment works even when that case never ran.
            case "blevbDimming":
                ensureAdvertiser(result);
                deviceCode = ((Number) call.argument("var1")).longValue();
                int t1 = (int) call.argument("var2");
                int t2 = (int) call.argument("var3");
                int t3 = (int) call.argument("var4");
                byte[] bytesDim = Tool.blevbDimming((int) call.argument("type"), deviceCode, t1, t2, t3);
                byte[] byteArrayDim = Arrays.copyOfRange(bytesDim, 5, 31);
                AdvertiseData advertiseDataDim = buildDataFromBytes(byteArrayDim);
                startAdvertisingLoop(updateSettings(call, advertiseDataDim), advertiseDataDim);
                break;
            // 夜光设置
            case "blevbDimmingNight":
                ensureAdvertiser(result);
                deviceCode = ((Number) call.argument("var1")).longValue();
                int t4 = (int) call.argument("var2");
                byte[] byteArrayDimmingNight = Tool.blevbDimmingNight((int) call.argument("type"), deviceCode, t4);
                byte[] byteArrayDimN = Arrays.copyOfRange(byteArrayDimmingNight, 5, 31);
                AdvertiseData advertiseDataDimN = buildDataFromBytes(byteArrayDimN);
                startAdvertisingLoop(updateSettings(call, advertiseDataDimN), advertiseDataDimN);
                break;
            // 自动模式
            case "blevbRgbAuto":
                ensureAdvertiser(result);
                long mcode = ((Number) call.argument("var1")).longValue();
                int devType = (int) call.argument("var2");
                boolean rgbStState = (boolean) call.argument("flag");
                byte[] bytesRgbS = Tool.blevbRgbAuto((int) call.argument("type"), mcode, devType, rgbStState);
                byte[] byteArrayRgbS = Arrays.copyOfRange(bytesRgbS, 5, 31);
                AdvertiseData advertiseDataRgbS = buildDataFromBytes(byteArrayRgbS);
                startAdvertisingLoop(updateSettings(call, advertiseDataRgbS), advertiseDataRgbS);
                break;
            //  手动模式开关
            case "blevbRgbSwitch":
                ensureAdvertiser(result);
                // mcode is shared with blevbRgbAuto's declaration in the same way, and so are t1
                // to t3 from blevbDimming.
                mcode = ((Number) call.argument("var1")).longValue();
                t1 = (int) call.argument("var2");
                t2 = (int) call.argument("var3");
                t3 = (int) call.argument("var4");
                int t5 = (int) call.argument("var5");
                byte[] bytesRgbSwitch = Tool.blevbRgbSwitch((int) call.argument("type"), mcode, t1, t2, t3, t5);
                byte[] byteArrayRgbSwitch = Arrays.copyOfRange(bytesRgbSwitch, 5, 31);
                AdvertiseData advertiseDataRgbSwitch = buildDataFromBytes(byteArrayRgbSwitch);
                startAdvertisingLoop(updateSettings(call, advertiseDataRgbSwitch), advertiseDataRgbSwitch);

                break;
            // 风扇速度
            case "blevbFanSpeed":
                ensureAdvertiser(result);
                mcode = ((Number) call.argument("var1")).longValue();
                t1 = (int) call.argument("var2");
                t2 = (int) call.argument("var3");
                t3 = (int) call.argument("var4");
                // Keeps the low 16 bits as a signed short. For example, 65537 becomes 1 and 40000
                // becomes -25536.
                short temSpeed = (short) (t3 & 0xffff);
                short windSpeed = (short) (t2 & 0xffff);
                byte[] bytesFanS = Tool.blevbFanSpeed((int) call.argument("type"), mcode, t1, windSpeed, temSpeed);
                byte[] byteArrayFanS = Arrays.copyOfRange(bytesFanS, 5, 31);
                AdvertiseData advertiseDataFanS = buildDataFromBytes(byteArrayFanS);
                startAdvertisingLoop(updateSettings(call, advertiseDataFanS), advertiseDataFanS);
                break;

            //  通风&模式
            case "blevbVentilation":
                ensureAdvertiser(result);
                mcode = ((Number) call.argument("var1")).longValue();
                t1 = (int) call.argument("var2");
                t2 = (int) call.argument("var3");
                // Truncated to 16 bits the same way as the fan speeds.
                short st = (short) (t2 & 0xffff);
                byte[] bytesWind = Tool.blevbVentilation((int) call.argument("type"), mcode, t1, st);
                byte[] byteArrayWind = Arrays.copyOfRange(bytesWind, 5, 31);
                AdvertiseData advertiseDataWind = buildDataFromBytes(byteArrayWind);
                startAdvertisingLoop(updateSettings(call, advertiseDataWind), advertiseDataWind);
                break;

            case "blevbFanMode":
                ensureAdvertiser(result);
                mcode = ((Number) call.argument("var1")).longValue();
                t1 = (int) call.argument("var2");
                t2 = (int) call.argument("var3");
                // Same 16-bit truncation as in blevbVentilation.
                short stype = (short) (t2 & 0xffff);
                byte[] bytesFanMode = Tool.blevbFanMode((int) call.argument("type"), mcode, t1, stype);
                byte[] byteArrayFanMode = Arrays.copyOfRange(bytesFanMode, 5, 31);
                AdvertiseData advertiseDataFanMode = buildDataFromBytes(byteArrayFanMode);
                startAdvertisingLoop(updateSettings(call, advertiseDataFanMode), advertiseDataFanMode);
                break;

            //  RGB开启关闭
            case "blevbRgbOnOff":
                ensureAdvertiser(result);
                mcode = ((Number) call.argument("var1")).longValue();
                t1 = (int) call.argument("var2");
                // The on/off state comes from the int argument "opened", not from the boolean
                // "flag" used by the other switch commands.
                int opened = (int) call.argument("opened");
                byte[] bytesRgbOnOff = Tool.blevbRgbOnOff((int) call.argument("type"), mcode, t1, opened);
                byte[] byteArrayRgbOnOff = Arrays.copyOfRange(bytesRgbOnOff, 5, 31);
                AdvertiseData advertiseDataRgbOnOff = buildDataFromBytes(byteArrayRgbOnOff);
                startAdvertisingLoop(updateSettings(call, advertiseDataRgbOnOff), advertiseDataRgbOnOff);
                break;
            // 风扇摇头开关
            case "blevbFanSwayOnOff":
                ensureAdvertiser(result);
                mcode = ((Number) call.argument("var1")).longValue();
                t1 = (int) call.argument("var2");
                opened = (int) call.argument("opened");
                byte[] bytesFanSway = Tool.blevbFanSwayOnOff((int) call.argument("type"), mcode, t1, opened);
                byte[] byteArrayFanSway = Arrays.copyOfRange(bytesFanSway, 5, 31);
                AdvertiseData advertiseDataFanSway = buildDataFromBytes(byteArrayFanSway);
                startAdvertisingLoop(updateSettings(call, advertiseDataFanSway), advertiseDataFanSway);
                break;
            // 风向开关
            case "blevbWindDircOnOff":
                ensureAdvertiser(result);
                mcode = ((Number) call.argument("var1")).longValue();
                t1 = (int) call.argument("var2");
                boolean isWindDirRight = (boolean) call.argument("flag");
                byte[] bytesWindDirection = Tool.blevbWindDircOnOff((int) call.argument("type"), mcode, t1, isWindDirRight);
                byte[] byteArrayWindDirection = Arrays.copyOfRange(bytesWindDirection, 5, 31);
                AdvertiseData advertiseDataWindDircOnOff = buildDataFromBytes(byteArrayWindDirection);
                startAdvertisingLoop(updateSettings(call, advertiseDataWindDircOnOff), advertiseDataWindDircOnOff);
                break;

            // 暖风开关
            case "blevbWarmOnOff":
                ensureAdvertiser(result);
                mcode = ((Number) call.argument("var1")).longValue();
                t1 = (int) call.argument("var2");
                t2 = (int) call.argument("var3");
                boolean isWarm = (boolean) call.argument("flag");
                byte[] bytesWarm = Tool.blevbWarmOnOff((int) call.argument("type"), mcode, t1, t2, isWarm);
                byte[] byteArrayWarm = Arrays.copyOfRange(bytesWarm, 5, 31);
                AdvertiseData advertiseDataWarmOnOff = buildDataFromBytes(byteArrayWarm);
                startAdvertisingLoop(updateSettings(call, advertiseDataWarmOnOff), advertiseDataWarmOnOff);
                break;
            // 摇头开关
            case "blevbSwingOnOff":
                ensureAdvertiser(result);
                mcode = ((Number) call.argument("var1")).longValue();
                t1 = (int) call.argument("var2");
                boolean isSwingSwitch = (boolean) call.argument("flag");
                byte[] bytesSwing = Tool.blevbSwingOnOff((int) call.argument("type"), mcode, t1, isSwingSwitch);
                byte[] byteArraySwing = Arrays.copyOfRange(bytesSwing, 5, 31);
                AdvertiseData advertiseDataSwingOnOff = buildDataFromBytes(byteArraySwing);
                startAdvertisingLoop(updateSettings(call, advertiseDataSwingOnOff), advertiseDataSwingOnOff);
                break;
            // 温度
            case "blevbTemperature":
                ensureAdvertiser(result);
                mcode = ((Number) call.argument("var1")).longValue();
                t1 = (int) call.argument("var2");
                t2 = (int) call.argument("var3");
                t3 = (int) call.argument("var4");
                // Both temperature values are truncated to their low 16 bits before Tool receives
                // them.
                short temperature = (short) (t3 & 0xffff);
                short switchTemperature = (short) (t2 & 0xffff);

                byte[] bytes = Tool.blevbTemperature((int) call.argument("type"), mcode, t1, switchTemperature, temperature);
                byte[] byteArrayTemperature = Arrays.copyOfRange(bytes, 5, 31);

                AdvertiseData advertiseData = buildDataFromBytes(byteArrayTemperature);
                startAdvertisingLoop(updateSettings(call, advertiseData), advertiseData);
                break;
            // 定时关闭
            case "blevbTimingClose":
                ensureAdvertiser(result);
                mcode = ((Number) call.argument("var1")).longValue();
                t1 = (int) call.argument("var2");
                t2 = (int) call.argument("var3");
                byte[] timingCloseBytes = Tool.blevbTimingClose((int) call.argument("type"), mcode, t1, t2);
                byte[] timingToCloseBytes = Arrays.copyOfRange(timingCloseBytes, 5, 31);
                AdvertiseData timingToCloseAdvertiseData = buildDataFromBytes(timingToCloseBytes);
                startAdvertisingLoop(updateSettings(call, timingToCloseAdvertiseData), timingToCloseAdvertiseData);
                break;

            // 通用开关
            case "blevbGenericOnOff":
                ensureAdvertiser(result);
                mcode = ((Number) call.argument("var1")).longValue();
                t1 = (int) call.argument("var2");
                boolean isGenericSwitch = (boolean) call.argument("flag");
                byte[] bytesGeneric = Tool.blevbGenericOnOff((int) call.argument("type"), mcode, t1, isGenericSwitch);
                byte[] byteArrayGeneric = Arrays.copyOfRange(bytesGeneric, 5, 31);
                AdvertiseData genericAdvertiseData = buildDataFromBytes(byteArrayGeneric);
                startAdvertisingLoop(updateSettings(call, genericAdvertiseData), genericAdvertiseData);
                break;

            case "blevbGetLibVersion":
                result.success(Tool.blevbGetLibVersion());
                break;

            case "stopAdvertising":
                // Ends the loop's steps, so it starts nothing again after this stop.
                synchronized (lock) {
                    advertiseStep = 20;
                }
                // The advertiser is null if Bluetooth was never on during setup. Success is still
                // reported in that case.
                if (advertiser != null) {
                    advertiser.stopAdvertising(restartCallback);
                    advertiser.stopAdvertising(defaultCallback);
                }
                result.success(true);
                break;
            case "launch":
                // Falls back to the host app's own package when "android_id" is absent. The store
                // page opens only when an activity is attached, yet the call still reports
                // success.
                String packageName = call.argument("android_id");
                if (packageName == null && activity != null) {
                    packageName = activity.getPackageName();
                }
                if (activity != null) {
                    activity.startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }


    /**
     * Initializes the advertiser, its callbacks and the default advertise settings.
     */
    private void initBluetooth() {
        // Returning early leaves the advertiser and callbacks unset until a later call finds
        // Bluetooth enabled, and for good on a device without Bluetooth.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }

        // Fresh callback objects are created on each successful call. The loop stops and starts
        // advertising with whichever pair of callbacks is current.
        advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        restartCallback = new RestartAdvertiseCallback();
        defaultCallback = new DefaultAdvertiseCallback();

        // These defaults last only until the first command, because updateSettings replaces them.
        advertiseSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTimeout(2000)
                .setConnectable(true)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).build();

    }

    // Blocks the loop thread until signalWaiters() is called.
    private void waitForSignal() {
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                // Keeps the interrupt, so the loop ends.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * notify() wakes a single waiter. Only the loop thread waits on lock.
     */
    private void signalWaiters() {
        synchronized (lock) {
            lock.notify();
        }
    }


    /**
     * Each step stops both advertisements, starts slot step%2, sleeps 200 ms, and then increments
     * the step. 20 steps take about 4 s and alternate slots 0, 1, 0, 1 and so on.
     */
    class AdvertiseLoopThread extends Thread {

        @Override
        public void run() {
            super.run();
            // Runs until onDetachedFromEngine interrupts it.
            while (!isInterrupted()) {
                if (advertiseDataPair == null || advertiseDataPair.length <= 0) {
                    // 当前无有效的广播数据
                    break;
                }
                // Idles once 20 steps are done or Bluetooth is off. Only startAdvertisingLoop
                // resets the step and signals, so the thread sleeps until the next command. The
                // check and the wait hold lock together, so a signal can't come between them.
                synchronized (lock) {
                    // If Bluetooth turns off mid-run, the loop parks with the step unchanged. Only
                    // the next startAdvertisingLoop resets the step and wakes it.
                    if (advertiseStep >= 20 || !bluetoothAdapter.isEnabled()) {
                        waitForSignal();
                        continue;
                    }
                }
                // Stops both first, because Android refuses to start advertising with a callback
                // that is already active.
                advertiser.stopAdvertising(restartCallback);
                advertiser.stopAdvertising(defaultCallback);
                // Step 0 advertises slot 0, and its callback then starts slot 1. Step 1 advertises
                // slot 1, and its callback starts slot 0.
                advertiser.startAdvertising(advertiseSettings, advertiseDataPair[advertiseStep % 2], restartCallback);
                try {
                    Thread.sleep(200);
                    synchronized (lock) {
                        advertiseStep++;
                    }
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again, since sleep clears it when it throws. The
                    // while condition then ends the loop without counting the step.
                    interrupt();
                }
                // Runs after the 20th increment and takes both advertisements off air. It is
                // skipped while Bluetooth is off.
                if (advertiseStep >= 20 && bluetoothAdapter.isEnabled()) {
                    advertiser.stopAdvertising(restartCallback);
                    advertiser.stopAdvertising(defaultCallback);
                }
            }
        }
    }

    /**
     * The outcome of each loop start triggers the second advertisement. It reads the step without
     * lock, so the loop may already have moved on by then. For example, at step 3 the loop
     * advertises slot 1 and this callback starts slot (3+1)%2 = 0.
     */
    class RestartAdvertiseCallback extends AdvertiseCallback {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            if (bluetoothAdapter.isEnabled() && advertiseStep < 20) {
                // Whether the loop's start succeeded or failed, the other slot is started under
                // defaultCallback while the loop has steps left, so both entries of the pair can
                // be on air together.
                advertiser.startAdvertising(advertiseSettings, advertiseDataPair[(advertiseStep + 1) % 2], defaultCallback);
            }
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            if (bluetoothAdapter.isEnabled() && advertiseStep < 20) {
                advertiser.startAdvertising(advertiseSettings, advertiseDataPair[(advertiseStep + 1) % 2], defaultCallback);
            }
        }
    }

    /**
     * Only delegates to AdvertiseCallback. It serves as a second callback identity, so the second
     * advertisement can be stopped separately from the loop's.
     */
    class DefaultAdvertiseCallback extends AdvertiseCallback {

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);

        }
    }

    // ActivityAware
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Clears the activity during a configuration change;
        // onReattachedToActivityForConfigChanges supplies the new one.
        activity = null;
    }

    // FlutterPlugin
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // Flutter attaches the engine before the activity, so activity is normally still null here
        // and is filled in later by onAttachedToActivity.
        setUp(binding.getBinaryMessenger(), activity);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clearing the handler stops Dart calls from reaching this instance after detach.
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
        // Ends the loop thread; its last step takes both advertisements off air.
        synchronized (lock) {
            advertiseStep = 20;
        }
        // The thread is null if no command ever started the loop. Interruption also ends a thread
        // that is waiting in waitForSignal.
        if (advertiseThread != null) advertiseThread.interrupt();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

}
