/*
 * Keys every command by selector << 8 | control and keeps a copy of its bytes; extension-unit
 * commands of two bytes or more also update the menu flag, the per-stream codec and rate, and the
 * set of open streams. A refused key makes setParameters return -1 and store nothing.
 * startPreview, or opening a stream during preview, starts a tick that reposts itself every 1000 /
 * rate ms on the main looper (33 ms at the default 30) and, while a callback is set, hands a frame
 * to Uvc.postEventFromNative by reflection; stopping removes every pending post.
 */
package com.raldatro.uvc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the UVC camera and its native library uvc-raldatro-jni: under Robolectric, Uvc's
 * natives run here (robolectric.properties names this shadow). No device and no encoder: the camera
 * keeps what each command sets, answers reads from that, and while the preview runs it posts a small
 * Annex-B frame for each open stream at that stream's frame rate, paced by the main looper's clock.
 */
@Implements(value = Uvc.class, isInAndroidSdk = false)
public class ShadowUvc {
    private static final String TAG = "UVC_DEVICE";
    /** The device lists its sizes once for each of its two codecs. */
    private static final String SIZES = "sizes=1920x1080,1280x720,640x360,1920x1080,1280x720,640x360;";
    private static final char EXTENSION_UNIT = 0x03;
    private static final char PTZ = 0x08;
    private static final char FRAME_RATE = 0x11;
    private static final char STREAMER = 0x12;
    private static final char CODEC = 0x15;
    private static final int MSG_PREVIEW_FRAME = 0x10;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, byte[]> controls = new HashMap<>();
    private final Map<Integer, Integer> codecs = new HashMap<>();
    private final Map<Integer, Integer> rates = new HashMap<>();
    private final Set<Integer> streams = new TreeSet<>();
    private final Set<Integer> refused = new HashSet<>();
    private String sizes = SIZES;
    private Object uvcRef;
    private boolean open, previewing, callback, menu;
    private int frames;

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected int native_setup(Object uvcRef, int cameraId) {
        this.uvcRef = uvcRef;
        open = true;
        Log.d(TAG, "camera " + cameraId + " open");
        return 0;
    }

    @Implementation
    protected int start() {
        return 0;
    }

    @Implementation
    protected void release() {
        open = false;
        nativeStopPreview();
    }

    @Implementation
    protected int isValidUvcCamera() {
        return open ? 1 : 0;
    }

    @Implementation
    protected void setPreviewDisplay(Surface surface) {
    }

    @Implementation
    protected void startPreview() {
        nativeStopPreview();
        previewing = true;
        for (int stream : streams) {
            tick(stream);
        }
    }

    @Implementation
    protected void nativeStopPreview() {
        previewing = false;
        handler.removeCallbacksAndMessages(null);
    }

    @Implementation
    protected void setPreviewCallback(boolean gotPreviewCallback) {
        callback = gotPreviewCallback;
    }

    @Implementation
    protected String getSupportedFrameSizesString() {
        return sizes;
    }

    @Implementation
    protected int setParameters(char selector, char control, byte[] value, int length) {
        byte[] v = Arrays.copyOf(value, length);
        Log.d(TAG, String.format("unit %d control 0x%02x: %s", (int) selector, (int) control, Arrays.toString(v)));
        if (refused.contains(selector << 8 | control)) {
            return -1;
        }
        controls.put(selector << 8 | control, v);
        if (selector == EXTENSION_UNIT && length >= 2) {
            switch (control) {
            case PTZ:
                if (v[1] == Uvc.MENU_SHOW) {
                    menu = true;
                } else if (v[1] == Uvc.MENU_HIDE || v[1] == Uvc.ESC) {
                    menu = false;
                }
                break;
            case CODEC:
                codecs.put((int) v[0], (int) v[1]);
                break;
            case FRAME_RATE:
                rates.put((int) v[0], (int) v[1]);
                break;
            case STREAMER:
                if (v[1] == 1 && streams.add((int) v[0]) && previewing) {
                    tick(v[0]);
                }
                break;
            }
        }
        return 0;
    }

    /** The current value of an extension-unit control; for the PTZ control, byte 0 is 2 while the menu shows. */
    @Implementation
    protected byte[] getParameters(char control, int length) {
        byte[] v = Arrays.copyOf(value(EXTENSION_UNIT, control), length);
        if (control == PTZ) {
            v[0] = (byte) (menu ? 2 : 0);
        }
        return v;
    }

    /** The bytes last sent to a control, empty where none were. */
    public byte[] value(int selector, int control) {
        return controls.getOrDefault(selector << 8 | control, new byte[0]);
    }

    /** Makes the device refuse every later command to a control. */
    public void refuse(int selector, int control) {
        refused.add(selector << 8 | control);
    }

    /** Sets the size list that the device reports, e.g. "sizes=;" for none. */
    public void setSizes(String sizes) {
        this.sizes = sizes;
    }

    private void tick(final int stream) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callback) {
                    int n = frames++;
                    int codec = codecs.getOrDefault(stream, 0);
                    Log.v(TAG, "stream " + stream + " frame " + n);
                    post(new byte[] { (byte) (stream | codec << 2), 0, 0, 0, 1, 0x65, (byte) (n >> 8), (byte) n });
                }
                tick(stream);
            }
        }, 1000 / rates.getOrDefault(stream, 30));
    }

    private void post(byte[] frame) {
        try {
            Method m = Uvc.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class, int.class, Object.class);
            m.setAccessible(true);
            m.invoke(null, uvcRef, MSG_PREVIEW_FRAME, 0, 0, frame);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
