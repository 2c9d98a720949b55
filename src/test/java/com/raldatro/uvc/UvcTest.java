/*
 * Checks Uvc's commands against ShadowUvc: each test opens the local camera, calls a setter and
 * compares the bytes the shadow kept for that control, or expects IllegalArgumentException for a
 * value out of range. Multi-byte numbers go out low byte first, as the worked values below show.
 * The last test drives the preview through the main looper and counts the frames delivered.
 */
package com.raldatro.uvc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UvcTest {
    /**
     * Selector of the extension unit that most commands go to; zoom goes to unit 1 instead.
     */
    private static final int XU = 3;
    private Uvc camera;
    private ShadowUvc device;

    @Before
    public void open() {
        camera = Uvc.open(Uvc.ID_LOCAL);
        device = Shadow.extract(camera);
    }

    /**
     * Takes ints so that bytes above 127 can be written plainly; the cast keeps the low 8 bits, so
     * 200 becomes -56.
     */
    private void assertSent(int control, int... bytes) {
        byte[] expected = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            expected[i] = (byte) bytes[i];
        }
        assertArrayEquals(expected, device.value(XU, control));
    }

    /**
     * The shadow reports every size twice; the list must keep first-seen order with the duplicates
     * dropped.
     */
    @Test
    public void supportedFrameSizesDropDuplicates() {
        List<String> sizes = new ArrayList<>();
        for (Uvc.Size s : camera.getSupportedFrameSizes()) {
            sizes.add(s.width + "x" + s.height);
        }
        assertEquals(Arrays.asList("1920x1080", "1280x720", "640x360"), sizes);
    }

    @Test
    public void streamSettingsAndTheirRanges() {
        camera.openStream(Uvc.THIRD_STREAM);
        // Stream open is the stream number then 1; number 3 is refused, so streams run from 0 to
        // 2.
        assertSent(0x12, 2, 1);
        assertThrows(IllegalArgumentException.class, () -> camera.openStream((byte) 3));
        camera.setStreamEncodeType(Uvc.SUB_STREAM, Uvc.CODEC_H265);
        // Encode type is the stream then a codec byte, 7 for CODEC_H265; type 2 is refused.
        assertSent(0x15, 1, 7);
        assertThrows(IllegalArgumentException.class, () -> camera.setStreamEncodeType(Uvc.SUB_STREAM, (byte) 2));
        camera.setStreamFrameRate(Uvc.SUB_STREAM, (byte) 15);
        // 15 passes while 0 and 31 fail, consistent with a range of 1 to 30.
        assertSent(0x11, 1, 15);
        assertThrows(IllegalArgumentException.class, () -> camera.setStreamFrameRate(Uvc.SUB_STREAM, (byte) 0));
        assertThrows(IllegalArgumentException.class, () -> camera.setStreamFrameRate(Uvc.SUB_STREAM, (byte) 31));
        camera.setPreviewSize(camera.new Size(1280, 720));
        // 1280 = 0x0500 and 720 = 0x02D0 go out low byte first after a leading 0.
        assertSent(0x10, 0, 0x00, 0x05, 0xD0, 0x02);
        camera.setStreamIDR(Uvc.MAIN_STREAM, 300);
        // 300 = 0x012C goes out as 0x2C, 0x01; 65536 needs a third byte and is refused.
        assertSent(0x0d, 0, 0x2C, 0x01);
        assertThrows(IllegalArgumentException.class, () -> camera.setStreamIDR(Uvc.MAIN_STREAM, 65536));
        camera.setStreamProfile(Uvc.MAIN_STREAM, (byte) 1, (byte) 2);
        assertSent(0x0e, 0, 1, 2);
        assertThrows(IllegalArgumentException.class, () -> camera.setStreamProfile(Uvc.MAIN_STREAM, (byte) 3, (byte) 0));
        assertThrows(IllegalArgumentException.class, () -> camera.setStreamProfile(Uvc.MAIN_STREAM, (byte) 0, (byte) 3));
    }

    @Test
    public void bitRateLimitsFollowTheCodec() {
        camera.setStreamBitRate(Uvc.SUB_STREAM, Uvc.CODEC_MJPEG, (byte) 1, (byte) 1, (byte) 99, 20480);
        // Eight bytes: stream 1, then 1, 1 and 99, then 20480 = 0x5000 as four bytes low first.
        assertSent(0x0f, 1, 1, 1, 99, 0x00, 0x50, 0x00, 0x00);
        // The rejections probe codec-dependent limits: for MJPEG a low QP of 0 or a rate of 4096,
        // and for H264 a QP of 52, a low QP above the high one, mode 3 or a rate of 20480.
        assertThrows(IllegalArgumentException.class,
                () -> camera.setStreamBitRate(Uvc.SUB_STREAM, Uvc.CODEC_MJPEG, (byte) 0, (byte) 0, (byte) 99, 20480));
        assertThrows(IllegalArgumentException.class,
                () -> camera.setStreamBitRate(Uvc.SUB_STREAM, Uvc.CODEC_MJPEG, (byte) 0, (byte) 1, (byte) 99, 4096));
        assertThrows(IllegalArgumentException.class,
                () -> camera.setStreamBitRate(Uvc.SUB_STREAM, Uvc.CODEC_H264, (byte) 0, (byte) 0, (byte) 52, 4096));
        assertThrows(IllegalArgumentException.class,
                () -> camera.setStreamBitRate(Uvc.SUB_STREAM, Uvc.CODEC_H264, (byte) 0, (byte) 5, (byte) 51, 20480));
        assertThrows(IllegalArgumentException.class,
                () -> camera.setStreamBitRate(Uvc.SUB_STREAM, Uvc.CODEC_H264, (byte) 0, (byte) 9, (byte) 8, 4096));
        assertThrows(IllegalArgumentException.class,
                () -> camera.setStreamBitRate(Uvc.SUB_STREAM, Uvc.CODEC_H264, (byte) 3, (byte) 5, (byte) 51, 4096));
        // another codec is held to the rate-control mode and QP order alone
        assertEquals(0, camera.setStreamBitRate(Uvc.SUB_STREAM, (byte) 3, (byte) 0, (byte) 60, (byte) 70, 1));
    }

    @Test
    public void ptzAndZoomStartAndStop() {
        camera.startPtz(Uvc.PTZ_DOWN_RIGHT);
        // A PTZ move is 50 then the direction code; stopping sends PTZ_STOP in place of the
        // direction.
        assertSent(0x08, 50, Uvc.PTZ_DOWN_RIGHT);
        camera.stopPtz(Uvc.PTZ_DOWN_RIGHT);
        assertSent(0x08, 50, Uvc.PTZ_STOP);
        camera.startPtz(Uvc.ZOOM_DEC);
        // Zoom uses unit 1 control 0x0c with -1 for ZOOM_DEC, then 0 and 16, and all zeros to
        // stop.
        assertArrayEquals(new byte[] { -1, 0, 16 }, device.value(1, 0x0c));
        camera.stopPtz(Uvc.ZOOM_DEC);
        assertArrayEquals(new byte[] { 0, 0, 0 }, device.value(1, 0x0c));
        // Codes that are not moves give -1, and a camera opened with ID_HDMI answers -2 to both
        // calls.
        assertEquals(-1, camera.startPtz(Uvc.PTZ_STOP));
        assertEquals(-1, camera.stopPtz(Uvc.HOME_OK));
        Uvc hdmi = Uvc.open(Uvc.ID_HDMI);
        assertEquals(-2, hdmi.startPtz(Uvc.PTZ_UP));
        assertEquals(-2, hdmi.stopPtz(Uvc.PTZ_UP));
    }

    @Test
    public void presetsSetClearAndCall() {
        camera.setPreset(200);
        // A preset command is an action byte, 0 to set, 1 to clear and 2 to call, then the preset
        // number from 0 to 255.
        assertSent(0x07, 0, 200);
        camera.clearPreset(5);
        assertSent(0x07, 1, 5);
        camera.callPreset(255);
        assertSent(0x07, 2, 255);
        assertThrows(IllegalArgumentException.class, () -> camera.setPreset(256));
        assertThrows(IllegalArgumentException.class, () -> camera.clearPreset(-1));
        assertThrows(IllegalArgumentException.class, () -> camera.callPreset(256));
    }

    @Test
    public void innerMenuShowsAndHides() {
        // The shadow answers a PTZ read with 2 in byte 0 while its menu flag is set, and that flag
        // follows MENU_SHOW and MENU_HIDE.
        assertFalse(camera.getMenu());
        camera.showInnerMenu(true);
        // Menu commands carry 0 as their first byte, where moves carry 50.
        assertSent(0x08, 0, Uvc.MENU_SHOW);
        assertTrue(camera.getMenu());
        camera.showInnerMenu(false);
        assertSent(0x08, 0, Uvc.MENU_HIDE);
        assertFalse(camera.getMenu());
    }

    @Test
    public void osdStringIsDecodedAndLimited() {
        camera.setStringOSD(Uvc.SUB_STREAM, 20, 255, 128, 0, 10, 250, "A%20B+C");
        byte[] sent = device.value(XU, 0x0b);
        // 53 bytes: stream 1, six one-byte values with 255, 128 and 250 wrapping to -1, -128 and
        // -6, then the URL-decoded text, in which both %20 and + become a space, followed by 0.
        assertEquals(53, sent.length);
        assertArrayEquals(new byte[] { 1, 20, -1, -128, 0, 10, -6, 'A', ' ', 'B', ' ', 'C', 0 }, Arrays.copyOf(sent, 13));
        // A malformed escape returns -1 and sends nothing, so the earlier command for stream 1 is
        // still the one kept.
        assertEquals(-1, camera.setStringOSD(Uvc.MAIN_STREAM, 0, 0, 0, 0, 0, 0, "%zz"));
        assertEquals(1, device.value(XU, 0x0b)[0]);
        char[] tooLong = new char[47];
        Arrays.fill(tooLong, 'a');
        // 47 characters of text, 165 as the first value and 256 as the third are each refused.
        assertThrows(IllegalArgumentException.class,
                () -> camera.setStringOSD(Uvc.MAIN_STREAM, 0, 0, 0, 0, 0, 0, new String(tooLong)));
        assertThrows(IllegalArgumentException.class, () -> camera.setStringOSD(Uvc.MAIN_STREAM, 165, 0, 0, 0, 0, 0, "a"));
        assertThrows(IllegalArgumentException.class, () -> camera.setStringOSD(Uvc.MAIN_STREAM, 0, 0, 256, 0, 0, 0, "a"));
    }

    @Test
    public void osdDateAndItsRanges() {
        camera.setDateOSD(Uvc.THIRD_STREAM, 164, 0, 0, 255, 250, 0);
        // Date OSD is the stream then the six values as given; -1 as the first value and 251 as
        // either of the last two are refused.
        assertSent(0x0c, 2, 164, 0, 0, 255, 250, 0);
        assertThrows(IllegalArgumentException.class, () -> camera.setDateOSD(Uvc.MAIN_STREAM, -1, 0, 0, 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> camera.setDateOSD(Uvc.MAIN_STREAM, 0, 0, 0, 0, 251, 0));
        assertThrows(IllegalArgumentException.class, () -> camera.setDateOSD(Uvc.MAIN_STREAM, 0, 0, 0, 0, 0, 251));
    }

    @Test
    public void deviceUpkeep() {
        assertEquals("S-S-S-", camera.getCameraVersion());
        byte[] version = new byte[22];
        byte[] first = { 1, 2, 3, 0x07, (byte) 0xEA, 12, 16 };
        System.arraycopy(first, 0, version, 1, first.length);
        version[15] = 4;
        // setParameters on control 0x09 stores this array in the shadow, and the shadow answers
        // getParameters from what it stored, so this plants the version reply.
        ReflectionHelpers.callInstanceMethod(camera, "setParameters", ClassParameter.from(char.class, (char) XU),
                ClassParameter.from(char.class, (char) 0x09), ClassParameter.from(byte[].class, version),
                ClassParameter.from(int.class, version.length));
        // Traced from the planted bytes: bytes 1 to 3 give 1.2.3, bytes 4 and 5 give the year high
        // byte first (0x07EA = 2026), bytes 6 and 7 give 12 and 16, and byte 15 gives the 4 of
        // 4.0.0.
        assertEquals("SV1.2.3 2026-12-16S-SV4.0.0 0-0-0", camera.getCameraVersion());

        camera.sendUpgradeCmd();
        // The upgrade command is sent with no bytes, which replaces the planted reply.
        assertSent(0x09);
        camera.setDefault();
        assertSent(0x0a, 0);
        camera.syncTime(2026, (byte) 12, (byte) 16, (byte) 8, (byte) 30, (byte) 5);
        // syncTime sends the year low byte first, 0xEA then 0x07, unlike the version reply.
        assertSent(0x05, 0xEA, 0x07, 12, 16, 8, 30, 5);
    }

    @Test
    public void focusAndFlipRanges() {
        camera.setFocusMode((byte) 2);
        assertSent(0x06, 2);
        assertThrows(IllegalArgumentException.class, () -> camera.setFocusMode((byte) 3));
        camera.setVideoFlip((byte) 3);
        assertSent(0x01, 3);
        assertThrows(IllegalArgumentException.class, () -> camera.setVideoFlip((byte) -1));
        assertThrows(IllegalArgumentException.class, () -> camera.setVideoFlip((byte) 4));
    }

    @Test
    public void uartCommandIsPaddedAndLimited() {
        camera.sendUartCmd((byte) 3, new byte[] { 9, 8, 7 });
        byte[] sent = device.value(XU, 0x13);
        // UART commands are 53 bytes: the length byte, the data, then zeros; 53 as the length or
        // as the data size is refused.
        assertEquals(53, sent.length);
        assertArrayEquals(new byte[] { 3, 9, 8, 7, 0 }, Arrays.copyOf(sent, 5));
        assertThrows(IllegalArgumentException.class, () -> camera.sendUartCmd((byte) 53, new byte[1]));
        assertThrows(IllegalArgumentException.class, () -> camera.sendUartCmd((byte) 1, new byte[53]));
    }

    @Test
    public void ispItemsAndValues() {
        camera.setISP((byte) 5, 0x01234567);
        byte[] isp = camera.getISP();
        assertEquals(16, isp.length);
        assertArrayEquals(new byte[] { 5, 0x67, 0x45, 0x23, 0 }, Arrays.copyOf(isp, 5));
        String[] setters = { "setExposureMode", "setExpComp", "setBacklight", "setAntiflicker", "setGainLimit",
                "setDRC", "setWhiteBalanceMode", "setSaturation", "setHue", "setAwbSens", "setRedGainTuning",
                "setBlueGainTuning", "setLuminance", "setContrast", "setSharpness", "setGamma", "setDCI", "setLDC",
                "setBWMode", "setFlipHorizontal", "setFlipVertical", "set2DNR", "set3DNR", "setHotPixel", "setStyle" };
        // Each setter is bound to the item equal to its index in this list, so the list order is
        // the item numbering; values item + 100 stay at most 124 and fit a signed byte.
        for (int item = 0; item < setters.length; item++) {
            ReflectionHelpers.callInstanceMethod(camera, setters[item], ClassParameter.from(int.class, item + 100));
            assertArrayEquals(setters[item], new byte[] { (byte) item, (byte) (item + 100) }, Arrays.copyOf(camera.getISP(), 2));
        }
    }

    @Test
    public void previewDeliversFramesUntilStoppedAndReleased() throws Exception {
        final List<byte[]> frames = new ArrayList<>();
        assertEquals(1, camera.isValidUvcCamera());
        camera.setPreviewDisplay((SurfaceHolder) null);
        // The shadow posts frames only while a callback is set, checking the flag at every tick.
        camera.setPreviewCallback((data, uvc) -> frames.add(data));
        camera.openStream(Uvc.SUB_STREAM);
        camera.setStreamEncodeType(Uvc.SUB_STREAM, Uvc.CODEC_MJPEG);
        camera.setStreamFrameRate(Uvc.SUB_STREAM, (byte) 10);
        camera.startPreview();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // At 10 fps ticks come every 100 ms, so one second gives 10 frames; byte 0 carries stream
        // 1 with the codec shifted left by 2.
        assertEquals(10, frames.size());
        assertEquals(1 | Uvc.CODEC_MJPEG << 2, frames.get(0)[0]);

        camera.stopPreview();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After stopPreview no ticks remain; after restarting without a callback the shadow still
        // ticks but posts nothing, so the count stays at 10.
        assertEquals(10, frames.size());
        camera.setPreviewCallback(null);
        camera.startPreview();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(10, frames.size());
        camera.release();
        assertEquals(0, camera.isValidUvcCamera());
    }
}
