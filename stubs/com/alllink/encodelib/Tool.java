// Stand-in for the vendor's encoding library, which no registry here serves. Written from
// BlePlugin's calls alone: each command is encoded into a 31-byte frame of its own layout.
package com.alllink.encodelib;

public class Tool {

    /**
     * A 5-byte head (length, manufacturer data type, company id, frame version), then the
     * command number, the type, the device code in 8 bytes, each argument in 3 bytes, zero
     * padding, and at index 30 a checksum: the low byte of the sum of bytes 5 to 29.
     */
    private static byte[] frame(int command, int type, long code, long... args) {
        byte[] frame = {30, (byte) 0xFF, 0, 0, 1, (byte) command, (byte) type};
        frame = java.util.Arrays.copyOf(frame, 31);
        int at = 7;
        for (int i = 7; i >= 0; i--) frame[at++] = (byte) (code >>> (8 * i));
        for (long arg : args) for (int i = 2; i >= 0; i--) frame[at++] = (byte) (arg >>> (8 * i));
        for (int i = 5; i < 30; i++) frame[30] += frame[i];
        return frame;
    }

    public static byte[] blevbBinding(int type, long code, int openBindButton, boolean bind) { return frame(1, type, code, openBindButton, bind ? 1 : 0); }

    public static byte[] blevbLampOnOff(int type, long code, int deviceType, boolean on) { return frame(2, type, code, deviceType, on ? 1 : 0); }

    public static byte[] blevbAidOnOff(int type, long code, int deviceType, boolean open) { return frame(3, type, code, deviceType, open ? 1 : 0); }

    public static byte[] blevbDimming(int type, long code, int t1, int t2, int t3) { return frame(4, type, code, t1, t2, t3); }

    public static byte[] blevbDimmingNight(int type, long code, int level) { return frame(5, type, code, level); }

    public static byte[] blevbRgbAuto(int type, long code, int deviceType, boolean auto) { return frame(6, type, code, deviceType, auto ? 1 : 0); }

    public static byte[] blevbRgbSwitch(int type, long code, int t1, int t2, int t3, int t4) { return frame(7, type, code, t1, t2, t3, t4); }

    public static byte[] blevbFanSpeed(int type, long code, int t1, short windSpeed, short speed) { return frame(8, type, code, t1, windSpeed, speed); }

    public static byte[] blevbVentilation(int type, long code, int t1, short mode) { return frame(9, type, code, t1, mode); }

    public static byte[] blevbFanMode(int type, long code, int t1, short mode) { return frame(10, type, code, t1, mode); }

    public static byte[] blevbRgbOnOff(int type, long code, int t1, int opened) { return frame(11, type, code, t1, opened); }

    public static byte[] blevbFanSwayOnOff(int type, long code, int t1, int opened) { return frame(12, type, code, t1, opened); }

    public static byte[] blevbWindDircOnOff(int type, long code, int t1, boolean right) { return frame(13, type, code, t1, right ? 1 : 0); }

    public static byte[] blevbWarmOnOff(int type, long code, int t1, int t2, boolean warm) { return frame(14, type, code, t1, t2, warm ? 1 : 0); }

    public static byte[] blevbSwingOnOff(int type, long code, int t1, boolean swing) { return frame(15, type, code, t1, swing ? 1 : 0); }

    public static byte[] blevbTemperature(int type, long code, int t1, short switchTemperature, short temperature) { return frame(16, type, code, t1, switchTemperature, temperature); }

    public static byte[] blevbTimingClose(int type, long code, int t1, int minutes) { return frame(17, type, code, t1, minutes); }

    public static byte[] blevbGenericOnOff(int type, long code, int t1, boolean on) { return frame(18, type, code, t1, on ? 1 : 0); }

    public static String blevbGetLibVersion() {
        return "stand-in 1.0";
    }
}
