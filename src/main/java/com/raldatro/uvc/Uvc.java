package com.raldatro.uvc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class Uvc {
    private static final String TAG = "UVC_CAMERA";
    private static final char PANTILT_RELATIVE_CTR = 0x05;
    public static final int ID_HDMI = 0;
    public static final int ID_LOCAL = 1;

    // Command id for UVC
    private static final char UVC_INTF_CONTROL = 0x00;
    private static final char UVC_CAMERA_TERMINAL_ID = 0x01;
    private static final char UVC_EXTENSION_UNIT_ID = 0x03;
    private static final char UVC_CT_ZOOM_RELATIVE_CONTROL = 0x0C;
    private static final char UVC_SET_CUR = 0x01;
    private static final char UVC_GET_CUR = 0x81;
    private static final char UVC_RC_UNDEFINED = 0x00;

    // Command id for XU
    private static final char XU_CONTROL_FLIP = 0x01;
    private static final char XU_CONTROL_TIME_SYNC = 0x05;
    private static final char XU_CONTROL_FOCUS_MODE = 0x06;
    private static final char XU_CONTROL_PRESET_CONTROL = 0x07;
    private static final char XU_CONTROL_PTZ_CONTROL = 0x08;
    private static final char XU_CONTROL_UPDATE = 0x09;
    private static final char XU_CONTROL_DEFAULTENV = 0x0A;
    private static final char XU_CONTROL_OSD_STRING = 0x0B;
    private static final char XU_CONTROL_OSD_DATE = 0x0C;
    private static final char XU_CONTROL_ENCODE_IDR = 0x0D;
    private static final char XU_CONTROL_ENCODE_PROFILE = 0x0E;
    private static final char XU_CONTROL_ENCODE_BITSRATE = 0x0F;
    private static final char XU_CONTROL_ENCODE_VIDEOSIZE = 0x10;
    private static final char XU_CONTROL_ENCODE_FRAMERATE = 0x11;
    private static final char XU_CONTROL_SUB_ENCODE_STREAMER = 0x12;
    private static final char XU_CONTROL_UART_CMD = 0x13;
    private static final char XU_CONTROL_ISP = 0x14;
    private static final char XU_CONTROL_ENCODE_CODEC = 0x15;

    // Command for MSG
    private static final int CAMERA_MSG_PREVIEW_FRAME = 0x10;

    // Video stream encode type
    public static final byte CODEC_MJPEG = 1;
    public static final byte CODEC_H264 = 5;
    public static final byte CODEC_H265 = 7;

    // Video stream index
    public static final byte MAIN_STREAM = 0;
    public static final byte SUB_STREAM = 1;
    public static final byte THIRD_STREAM = 2;

    // PTZ action
    public static final byte PTZ_STOP = 0;
    public static final byte PTZ_UP = 1;
    public static final byte PTZ_DOWN = 2;
    public static final byte PTZ_LEFT = 3;
    public static final byte PTZ_RIGHT = 4;
    public static final byte PTZ_UP_LEFT = 5;
    public static final byte PTZ_UP_RIGHT = 6;
    public static final byte PTZ_DOWN_LEFT = 7;
    public static final byte PTZ_DOWN_RIGHT = 8;
    public static final byte HOME_OK = 9;
    public static final byte ESC = 10;
    public static final byte MENU_SHOW = 11;
    public static final byte MENU_HIDE = 12;
    public static final byte ZOOM_ADD = 13;
    public static final byte ZOOM_DEC = 14;

    private EventHandler mEventHandler;
    private PreviewCallback mPreviewCallback;

    protected boolean isOpen = false;

    private int mCameraID;
    @SuppressWarnings("unused")
    private int mNativeContext; // accessed by native methods

    public class Size {
        /**
         * Sets the dimensions for pictures.
         *
         * @param w the photo width (pixels)
         * @param h the photo height (pixels)
         */
        public Size(int w, int h) {
            width = w;
            height = h;
        }

        /**
         * Compares {@code obj} to this size.
         *
         * @param obj the object to compare this size with.
         * @return {@code true} if the width and height of {@code obj} is the
         *         same as those of this size. {@code false} otherwise.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Size)) {
                return false;
            }

            Size s = (Size) obj;
            return width == s.width && height == s.height;
        }

        @Override
        public int hashCode() {
            // This is consistent with equals, which compares only width and height. For 640x480
            // the hash is 640 * 32713 + 480 = 20936800.
            return width * 32713 + height;
        }

        /** width of the picture */
        public int width;
        /** height of the picture */
        public int height;
    };

    public interface PreviewCallback {
        /**
         * Called as preview frames are delivered by the camera.
         *
         * @param jpegData the contents of the preview frame
         * @param camera   the camera that delivered the frame
         */
        void onPreviewFrame(byte[] jpegData, Uvc camera);
    };

    static {
        // The library must be loaded before native_init, and both run once per class load, before
        // any instance can call a native method.
        System.loadLibrary("uvc-raldatro-jni");
        native_init();
    }

    Uvc(int VideoId) {
        mCameraID = VideoId;
        mEventHandler = null;
        mPreviewCallback = null;

        Looper looper;
        // Events are delivered on the constructing thread's looper if it has one, otherwise on the
        // main looper. With a null handler, native events are dropped.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        /* Native setup requires a weak reference to our object. */
        int ret = native_setup(new WeakReference<Uvc>(this), VideoId);

        if (ret < 0) {
            Log.e(TAG, "open camera" + VideoId + " failed!!!!");
            isOpen = false;
        } else {
            Log.d(TAG, "open camera" + VideoId + " success!!!!");
            // start runs only when native setup succeeded. isOpen becomes true whenever setup
            // succeeds, even if start returned non-zero, which is only logged.
            if (!isOpen) {
                ret = start();
                if (ret != 0) {
                    Log.e(TAG, "start failed");
                }
            }
            isOpen = true;
        }
    }

    private class EventHandler extends Handler {
        private Uvc mUvc;

        public EventHandler(Uvc u, Looper looper) {
            super(looper);
            mUvc = u;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case CAMERA_MSG_PREVIEW_FRAME:
                // A frame arriving with no callback set is discarded without logging.
                if (mPreviewCallback != null) {
                    mPreviewCallback.onPreviewFrame((byte[]) msg.obj, mUvc);
                }
                break;
            default:
                Log.d(TAG, "Unknown message type " + msg.what);
                return;
            }
        }
    }

    /**
     * Native code calls this with the weak reference it was given at setup, so a collected camera
     * object silently drops the event. Messages go to the handler's looper, so callbacks never run
     * on the calling native thread.
     */
    private static void postEventFromNative(Object uvc_ref, int what, int arg1, int arg2, Object obj) {
        Uvc u = (Uvc) ((WeakReference) uvc_ref).get();
        if (u == null) {
            return;
        }

        if (u.mEventHandler != null) {
            Message m = u.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            u.mEventHandler.sendMessage(m);
        }
    }

    /**
     * returns a new Uvc object at the cameraIndex
     *
     * @param cameraIndex index of camera
     *                    0-HDMI camera
     *                    1-Local camera
     */
    public static Uvc open(int cameraIndex) {
        return new Uvc(cameraIndex);
    }

    @Override
    protected void finalize() {
        // release also runs from finalization, so it is reached both from explicit calls and when
        // the object is collected.
        release();
    }

    /**
     * Disconnects and releases the Camera object resources.
     *
     * <p>
     * You must call this as soon as you're done with the Camera object.
     * </p>
     */
    public final native void release();

    private final native int native_setup(Object uvc_ref, int cameraId);

    private native final void native_finalize();

    /**
     * Test the uvc cameara is valid
     *
     * @return non zero if cameara is valid
     *         0 if cameara is invalid
     */

    public native int isValidUvcCamera();

    /**
     * Sets the {@link SurfaceHolder} to be used for a picture preview.
     *
     * @param holder the SurfaceHolder upon which to place the preview, or null
     *            to remove the previous preview surface
     * @throws IOException if the method fails (for example, if the surface is
     *             unavailable or unsuitable)
     */
    @Deprecated
    public final void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        if (holder != null) {
            Log.e(TAG, "Enter setPreviewDisplay");
            setPreviewDisplay(holder.getSurface());
        } else {
            setPreviewDisplay((Surface) null);
        }
    }

    /**
     * Sets the {@link Surface} to be used for the preview, or null to remove it.
     */
    public final native void setPreviewDisplay(Surface surface) throws IOException;

    private native final int start();

    /**
     * Starts capturing and drawing preview frames to the screen.
     */
    public final native void startPreview();

    /**
     * Stop previewing to the screen.
     */
    private final native void nativeStopPreview();

    /**
     *  Stop Privew to the screen.
     *
     */
    public final void stopPreview() {
        nativeStopPreview();
    }

    private native final void setPreviewCallback(boolean gotPreviewCallback);

    /**
     * Set the preview callback when the preview frame is displayed by the
     * camera.
     *
     * @param cb A callback to receive the frame data when a preview happened.
     */
    public final void setPreviewCallback(PreviewCallback cb) {
        // The field is stored before native delivery is toggled. The handler reads it when each
        // frame is handled, so frames already queued after clearing it are dropped rather than
        // delivered to the old callback.
        mPreviewCallback = cb;
        if (cb != null) {
            Log.d(TAG, "preview call back is not null");
        }

        setPreviewCallback(cb != null);
    }

    /**
     * This changes only the main stream.
     */
    public int setPreviewSize(Size size) {
        return setStreamVideoSize(MAIN_STREAM, size);
    }

    /**
     * get the array of Supported frame sizes
     */
    public List<Size> getSupportedFrameSizes() {
        // This can return null when the native string yields no valid sizes, and it throws on
        // malformed size text.
        return unflattenFrameSizesString(getSupportedFrameSizesString());
    }

    /**
     * This takes the text between the first '=' and the first ';', e.g. "sizes=640x480,1280x720;"
     * gives "640x480,1280x720". With no '=', it starts at index 0. With no ';', substring throws
     * StringIndexOutOfBoundsException.
     */
    private List<Size> unflattenFrameSizesString(String str) {
        int pos = str.indexOf('=');
        int end = str.indexOf(';');
        String v = str.substring(pos + 1, end);
        return splitSize(v);
    }

    /**
     * Duplicates are removed through Size.equals. An input with no valid entry returns null rather
     * than an empty list, so callers of getSupportedFrameSizes must handle null.
     */
    private ArrayList<Size> splitSize(String str) {
        if (str == null) {
            return null;
        }
        TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
        splitter.setString(str);
        ArrayList<Size> sizeList = new ArrayList<Size>();
        for (String s : splitter) {
            Size size = strToSize(s);
            if (size != null && !sizeList.contains(size))
                sizeList.add(size);
        }
        if (sizeList.size() == 0) {
            return null;
        }
        return sizeList;
    }

    private Size strToSize(String str) {
        if (str == null) {
            return null;
        }
        // The string is split at the first 'x'. Non-numeric parts throw NumberFormatException
        // instead of being skipped, and an entry without 'x' is logged and skipped.
        int pos = str.indexOf('x');
        if (pos != -1) {
            String width = str.substring(0, pos);
            String height = str.substring(pos + 1);
            return new Size(Integer.parseInt(width), Integer.parseInt(height));
        }
        Log.e(TAG, "Invalid size parameter string=" + str);
        return null;
    }

    private native String getSupportedFrameSizesString();

    /**
     * open the stream
     *
     * @param StreamerIndex stream index
     * MAIN_STREAM = 0
     * SUB_STREAM = 1
     * THIRD_STREAM = 2
     */

    public int openStream(byte StreamerIndex) {
        byte[] value = new byte[2];

        // Only stream indices 0-2 are accepted. The second byte is always 1, so this method only
        // starts a stream and never stops one.
        if (StreamerIndex < MAIN_STREAM || StreamerIndex > THIRD_STREAM)
            throw new IllegalArgumentException("the stream type must be 0-main stream 1- sub stream 2-third stream.");

        value[0] = StreamerIndex;  //stream  0-main stream, 1-sub stream, 2-third stream
        value[1] = 1;  //0-stop push stream  1 -start push stream

        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_SUB_ENCODE_STREAMER, value, value.length);
    }

    /**
     * set the stream encode type
     *
     * @param StreamerIndex stream index
     * MAIN_STREAM = 0
     * SUB_STREAM = 1
     * THIRD_STREAM = 2
     *
     * @param codec set stream type
     *
     * CODEC_MJPEG = 1
     * CODEC_H264 = 5
     * CODEC_H265 = 7
     */

    public int setStreamEncodeType(byte StreamerIndex,byte codec) {
        byte[] value = new byte[2];

        // Only the codec is validated. The stream index is sent as given.
        if (codec != CODEC_MJPEG && codec != CODEC_H264 && codec != CODEC_H265)
            throw new IllegalArgumentException("encode type must be 1-MJPEG 5-H264 7-H265.");

        value[0] = StreamerIndex;
        value[1] = codec;

        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_ENCODE_CODEC, value, value.length);
    }

    /**
     * set the stream frame rate
     *
     * @param StreamerIndex stream index
     * MAIN_STREAM = 0
     * SUB_STREAM = 1
     * THIRD_STREAM = 2
     *
     * @param framerate set stream frame rate,must be between 1 and 30.
     */

    public int setStreamFrameRate(byte StreamerIndex, byte framerate) {
        byte[] value = new byte[2];

        // The frame rate must be 1-30 inclusive.
        if (framerate < 1 || framerate > 30)
            throw new IllegalArgumentException("range must be between 1 and 30.");

        value[0] = StreamerIndex;
        value[1] = framerate;

        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_ENCODE_FRAMERATE, value, value.length);
    }

    /**
     * set the stream video size
     *
     * @param StreamerIndex stream index
     * MAIN_STREAM = 0
     * SUB_STREAM = 1
     * THIRD_STREAM = 2
     *
     * @param size set stream video size, width and height.
     */

    public int setStreamVideoSize(byte StreamerIndex, Size size) {
        byte[] value = new byte[1 + 4]; // 1 index + 4 size

        value[0] = StreamerIndex;
        // Width and height are each sent as two bytes with the low byte first, e.g. 1920 (0x0780)
        // becomes 0x80, 0x07. Bits above 16 are dropped, and a null size throws
        // NullPointerException.
        value[1] = (byte) (size.width & 0xff);
        value[2] = (byte) (size.width >> 8 & 0xff);
        value[3] = (byte) (size.height & 0xff);
        value[4] = (byte) (size.height >> 8 & 0xff);

        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_ENCODE_VIDEOSIZE, value, value.length);
    }

    /**
     * set the stream IDR
     *
     * @param StreamerIndex stream index
     * MAIN_STREAM = 0
     * SUB_STREAM = 1
     * THIRD_STREAM = 2
     *
     * @param IDR stream IDR,must be between 0 and 65535.
     *
     */

    public int setStreamIDR(byte StreamerIndex, int IDR) {
        byte[] value = new byte[3];

        if (IDR < 0 || IDR > 65535)
            throw new IllegalArgumentException("the stream IDR must be between 0 and 65535.");

        value[0] = StreamerIndex;
        // The low byte goes first, e.g. 300 is sent as 0x2C, 0x01. The range check guarantees the
        // value fits in the two bytes.
        value[1] = (byte) (IDR & 0xff);
        value[2] = (byte) (IDR >> 8 & 0xff);

        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_ENCODE_IDR, value, value.length);
    }

    /**
     * set the stream profile mode
     *
     * @param StreamerIndex stream index
     * MAIN_STREAM = 0
     * SUB_STREAM = 1
     * THIRD_STREAM = 2
     *
     * @param profile level 0-base 1-main 2-high
     *
     * @param frameRateMode [0-2] 0fix, 1 Variable, 2SMARTFRAMERATE
     */

    public int setStreamProfile(byte StreamerIndex, byte profile, byte frameRateMode) {
        byte[] value = new byte[3];

        // Both profile and frame rate mode must be 0-2 inclusive.
        if (profile < 0 || profile > 2)
            throw new IllegalArgumentException("the stream profile must be between 0 and 2.");

        if (frameRateMode < 0 || frameRateMode > 2)
            throw new IllegalArgumentException("the stream frame rate mode must be between 0 and 2.");

        value[0] = StreamerIndex;
        value[1] = profile;
        value[2] = frameRateMode;
        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_ENCODE_PROFILE, value, value.length);
    }

    /**
     * set the stream bit rate
     *
     * @param StreamerIndex stream index
     * MAIN_STREAM = 0
     * SUB_STREAM = 1
     * THIRD_STREAM = 2
     *
     * @param codec codec type of the stream
     *
     * @param rcMode
     * @param minQP
     * @param maxQP
     * @param BitRate [H264 - H265 [32 kbps - 10240 kbps]  MJPG-[10240 kbps- 102400kbps]]
     */

    public int setStreamBitRate(byte StreamerIndex, byte codec, byte rcMode, byte minQP, byte maxQP, int BitRate) {
        byte[] value = new byte[8];

        if (rcMode < 0 || rcMode > 2)
            throw new IllegalArgumentException("the stream RC Mode must be between 0 and 2.");

        // The QP and bit rate limits depend on the codec. A codec other than 1, 5 or 7 skips them,
        // leaving only the rcMode check and the minQP <= maxQP check.
        if ((codec == CODEC_H264 || codec == CODEC_H265) && (minQP < 0 || minQP > 51))
            throw new IllegalArgumentException("the stream min QP must be between 0 and 51.");

        if (codec == CODEC_MJPEG && (minQP < 1 || minQP > 99))
            throw new IllegalArgumentException("the stream min QP must be between 1 and 99.");

        if ((codec == CODEC_H264 || codec == CODEC_H265) && (maxQP < 0 || maxQP > 51))
            throw new IllegalArgumentException("the stream max QP must be between 0 and 51.");

        if (codec == CODEC_MJPEG && (maxQP < 1 || maxQP > 99))
            throw new IllegalArgumentException("the stream max QP must be between 1 and 99.");

        // Equal min and max QP are accepted.
        if (minQP > maxQP)
            throw new IllegalArgumentException("the stream min QP < max QP.");

        if ((codec == CODEC_H264 || codec == CODEC_H265) && (BitRate < 32 || BitRate > 10240))
            throw new IllegalArgumentException("the stream bit rate must be between 32 and 10240");

        if (codec == CODEC_MJPEG && (BitRate < 10240 || BitRate > 102400))
            throw new IllegalArgumentException("the stream bit rate must be between 10240 and 102400.");

        value[0] = StreamerIndex;
        value[1] = rcMode;
        value[2] = minQP;
        value[3] = maxQP;
        // The bit rate is sent as four bytes with the low byte first, e.g. 2048 becomes 0x00,
        // 0x08, 0x00, 0x00.
        value[4] = (byte)(BitRate & 0xff);
        value[5] = (byte)((BitRate >> 8) & 0xff);
        value[6] = (byte)((BitRate >> 16) & 0xff);
        value[7] = (byte)((BitRate >> 24) & 0xff);

        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_ENCODE_BITSRATE, value, value.length);
    }

    /**
     * Camera id 0 (ID_HDMI) always returns -2 before any command is built.
     */
    public int startPtz(byte ptz) {
        byte[] value = new byte[4];

        if (mCameraID == ID_HDMI)
            return -2;

        int valueLen = 0;
        char rqtype = UVC_RC_UNDEFINED;
        char selector = UVC_INTF_CONTROL;
        byte nSpeed = 50;

        switch (ptz) {
        case PTZ_UP:
        case PTZ_DOWN:
        case PTZ_LEFT:
        case PTZ_RIGHT:
        case PTZ_UP_LEFT:
        case PTZ_UP_RIGHT:
        case PTZ_DOWN_LEFT:
        case PTZ_DOWN_RIGHT:
        case HOME_OK:
        case ESC:
        case MENU_SHOW:
        case MENU_HIDE:
            // Direction and menu actions send two bytes: a fixed speed of 50, then the action code
            // itself. The 4-byte array is larger than any payload, and only valueLen bytes are
            // sent.
            valueLen = 2;
            rqtype = XU_CONTROL_PTZ_CONTROL;
            selector = UVC_EXTENSION_UNIT_ID;
            value[0] = nSpeed;
            value[1] = ptz;
            break;
        // Zoom goes to the camera terminal as a 3-byte relative zoom, with a first byte of 1 for
        // in and -1 for out. The third byte is 16 in both directions.
        case ZOOM_ADD:
            valueLen = 3;
            rqtype = UVC_CT_ZOOM_RELATIVE_CONTROL;
            selector = UVC_CAMERA_TERMINAL_ID;
            value[0] = 1;
            value[1] = 0;
            value[2] = 16;
            break;
        case ZOOM_DEC:
            valueLen = 3;
            rqtype = UVC_CT_ZOOM_RELATIVE_CONTROL;
            selector = UVC_CAMERA_TERMINAL_ID;
            value[0] = -1;
            value[1] = 0;
            value[2] = 16;
            break;
        default:
            break;
        }

        // rqtype still equals UVC_RC_UNDEFINED (0) only when no case matched, including PTZ_STOP.
        // Any request code added to the switch must be non-zero, or it is reported as -1.
        if (rqtype == UVC_RC_UNDEFINED) {
            return -1;
        }

        return setParameters(selector, rqtype, value, valueLen);
    }

    /**
     * Only a first reply byte of exactly 2 counts as the menu being shown. Any exception during
     * the read returns false.
     */
    public boolean getMenu() {
        byte[] params;
        try{
            params = getParameters(XU_CONTROL_PTZ_CONTROL, 2);
        }
        catch (Exception e) {
            Log.e(TAG, "get version failed");
            return false;
        }

        int bInnerMenuOn = params[0];
        if(bInnerMenuOn == 2)
            return true;
        else
            return false;
    }

    /**
     * Only the eight directions and the two zoom codes can be stopped. HOME_OK, ESC and the menu
     * codes return -1 here.
     */
    public int stopPtz(byte ptz) {
        byte[] value = new byte[4];

        if (mCameraID == ID_HDMI)
            return -2;

        int valueLen = 0;
        char rqtype = UVC_RC_UNDEFINED;
        char selector = UVC_INTF_CONTROL;
        byte nSpeed = 50;

        switch (ptz) {
        case PTZ_UP:
        case PTZ_DOWN:
        case PTZ_LEFT:
        case PTZ_RIGHT:
        case PTZ_UP_LEFT:
        case PTZ_UP_RIGHT:
        case PTZ_DOWN_LEFT:
        case PTZ_DOWN_RIGHT:
            // Stopping a direction sends action 0, the PTZ_STOP value, with the same speed byte
            // used by startPtz.
            valueLen = 2;
            rqtype = XU_CONTROL_PTZ_CONTROL;
            selector = UVC_EXTENSION_UNIT_ID;
            value[0] = nSpeed;
            value[1] = PTZ_STOP;
            break;
        // Both zoom directions stop with an all-zero 3-byte payload.
        case ZOOM_ADD:
        case ZOOM_DEC:
            valueLen = 3;
            rqtype = UVC_CT_ZOOM_RELATIVE_CONTROL;
            selector = UVC_CAMERA_TERMINAL_ID;
            value[0] = 0;
            value[1] = 0;
            value[2] = 0;
            break;
        default:
            break;
        }

        if (rqtype == UVC_RC_UNDEFINED) {
            return -1;
        }

        return setParameters(selector, rqtype, value, valueLen);
    }

    /**
     * set the video flip
     *
     * @param flipType [0-3]
     */
    public int setVideoFlip(byte flipType) {
        byte[] value = new byte[1];

        // The flip type must be 0-3 inclusive.
        if (flipType < 0 || flipType > 3)
            throw new IllegalArgumentException("the flip type must be between 0 and 3.");

        value[0] = flipType;

        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_FLIP, value, value.length);
    }

    /**get the set camera versions information
     *
     * @return camera version
     */
    public String getCameraVersion() {
        // The reply is 22 bytes: byte 0 is skipped, then three 7-byte groups start at offsets 1, 8
        // and 15. Any exception from the read yields null.
        byte[] params;
        try{
            params = getParameters(XU_CONTROL_UPDATE, 22);
        }
        catch (Exception e) {
            Log.e(TAG, "get version failed");
            return null;
        }

        if (params != null) {
            StringBuilder builder = new StringBuilder();
            // A zero first byte in a group appends "S-". Otherwise the group appends "SVa.b.c
            // y-m-d", where y is the next two bytes with the high byte first, e.g. 0x01,0x02 gives
            // 258. Groups are appended with no separator between them.
            if (params[1] == 0) {
                builder.append("S-");
            } else {
                builder.append(String.format("SV%d.%d.%d %d-%d-%d",
                        params[1],
                        params[2],
                        params[3],
                        (params[4]<< 8) |(params[5] & 0xFF),
                        params[6],
                        params[7]));
            }
            if (params[8] == 0) {
                builder.append("S-");
            } else {
                builder.append(String.format("SV%d.%d.%d %d-%d-%d",
                        params[8],
                        params[9],
                        params[10],
                        (params[11]<< 8) |(params[12] & 0xFF),
                        params[13],
                        params[14]));
            }
            if (params[15] == 0) {
                builder.append("S-");
            } else {
                builder.append(String.format("SV%d.%d.%d %d-%d-%d",
                        params[15],
                        params[16],
                        params[17],
                        (params[18]<< 8) |(params[19] & 0xFF),
                        params[20],
                        params[21]));
            }
            return builder.toString();
        }
        return null;
    }

    /**send the command to perform the upgrade operation
     *
     * @return 0 if is send successfully, or an error number otherwise.
     */
    public int sendUpgradeCmd() {
        // The upgrade command is sent with a zero-length payload.
        byte[] value = new byte[0];

        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_UPDATE, value, value.length);
    }

    /**send the command for set factory default camera state
     *
     */
    public int setDefault() {
        // A single zero byte is sent as the payload.
        byte[] value = new byte[1];

        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_DEFAULTENV, value, value.length);
    }

    /**send the command for syncing the date time with camera.
     *  @param year   the year, sent as two bytes.
     *  @param month  the month.
     *  @param day    the day of month.
     *  @param hour   the hour.
     *  @param minute the minute.
     *  @param second the second.
     */
    public int syncTime(int year, byte month, byte day, byte hour, byte minute, byte second){
        byte[] value = new byte[2 + 5]; //2 byte year 1 byte month 1 byte day 1 byte hour 1 byte minute 1 byte second

        // The year is sent as two bytes with the low byte first. The other fields are not
        // range-checked.
        value[0] = (byte) (year & 0xff);
        value[1] = (byte) (year >> 8 & 0xff);
        value[2] = month; //date month
        value[3] = day; //date day
        value[4] = hour; //time hour
        value[5] = minute; //time minute
        value[6] = second; //time second

        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_TIME_SYNC, value, value.length);
    }

    /**
     * set the focus mode
     * @param mode values are as follows:
     *        0 manual , 1 automatic,  2 position.
     * @return 0 if this is success.
     * @throws IllegalArgumentException if mode is not supported.
     */
    public int setFocusMode(byte mode) {
        byte[] value = new byte[1];

        // The focus mode must be 0-2 inclusive.
        if (mode < 0 || mode > 2)
            throw new IllegalArgumentException("the focus mode must be between 0 and 2.");

        value[0] = mode;

        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_FOCUS_MODE, value, value.length);
    }

    /**
     * set a position preset for pan, tilt and zoom.
     * @param position values are as follows:
     *        0-255.
     * @return 0 if this is success.
     * @throws IllegalArgumentException if position is not supported.
     */
    public int setPreset(int position) {
        byte[] value = new byte[2];

        if (position < 0 || position > 255)
            throw new IllegalArgumentException("the preset positon must be between 0 and 254.");

        // Operation byte 0 sets, 1 clears and 2 calls a preset, all with the same control.
        // Positions 128-255 are sent as the same bit pattern in a signed byte.
        value[0] = 0; //operation
        value[1] = (byte) position;

        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_PRESET_CONTROL, value, value.length);

    }

    /**
     * clear a position preset for pan, tilt and zoom.
     * @param position values are as follows:
     *        0-255.
     * @return 0 if this is success.
     * @throws IllegalArgumentException if position is not supported.
     */
    public int clearPreset(int position) {
        byte[] value = new byte[2];

        if (position < 0 || position > 255)
            throw new IllegalArgumentException("the preset positon must be between 0 and 254.");

        // Operation 1 clears the preset at this position.
        value[0] = 1; //operation
        value[1] = (byte) position;

        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_PRESET_CONTROL, value, value.length);

    }

    /**
     * call a position preset for pan, tilt and zoom.
     * @param position values are as follows:
     *        0-255.
     * @return 0 if this is success.
     * @throws IllegalArgumentException if position is not supported.
     */
    public int callPreset(int position) {
        byte[] value = new byte[2];

        if (position < 0 || position > 255)
            throw new IllegalArgumentException("the preset positon must be between 0 and 254.");

        // Operation 2 calls the preset at this position.
        value[0] = 2; //operation
        value[1] =  (byte) position;

        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_PRESET_CONTROL, value, value.length);

    }

    /**
     * The action byte is MENU_SHOW or MENU_HIDE, but the first byte is 0 here, whereas startPtz
     * sends a speed of 50 in that position.
     */
    public int showInnerMenu(boolean show) {
        byte[] value = new byte[2];

        int temp;
        if(show)
            temp = MENU_SHOW;
        else
            temp = MENU_HIDE;

        value[0] = 0; //operation
        value[1] = (byte) temp;

        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_PTZ_CONTROL, value, value.length);

    }

    /**
     * set a  osd string
     * @param streamindex  stream
     * MAIN_STREAM = 0
     * SUB_STREAM = 1
     * THIRD_STREAM = 2
     *
     * @param fontsize   font size, must be between 0 and 164.
     * @param colorR     color R, must be between 0 and 255.
     * @param colorG     color G, must be between 0 and 255.
     * @param colorB     color B, must be between 0 and 255.
     * @param startX     the position of start X, must be between 0 and 250.
     * @param startY     the position of start Y, must be between 0 and 250.
     * @param str        osd string
     * @return 0 if this is success.
     *
     */
    public int setStringOSD(byte streamindex, int fontsize, int colorR, int colorG, int colorB, int startX, int startY, String str) {
        // A null str throws NullPointerException at the length check. The stream index is passed
        // through without a range check.
        byte[] value = new byte[7 + 46]; //46bytes length OSD string

        if (fontsize < 0 || fontsize > 164)
            throw new IllegalArgumentException("the osd font size must be between 0 and 164.");

        if (colorR < 0 || colorR > 255)
            throw new IllegalArgumentException("the color R must be between 0 and 255.");

        if (colorG < 0 || colorG > 255)
            throw new IllegalArgumentException("the color G must be between 0 and 255.");

        if (colorB < 0 || colorB > 255)
            throw new IllegalArgumentException("the color B must be between 0 and 255.");

        if (startY < 0 || startY > 250)
            throw new IllegalArgumentException("the position Y must be between 0 and 250.");

        if (startX < 0 || startX > 250)
            throw new IllegalArgumentException("the position X must be between 0 and 250.");

        // The 46-byte limit is checked on the string before URL decoding, using the platform
        // default charset.
        if(str.getBytes().length > 46)
            throw new IllegalArgumentException("The length of OSD string is less than 46.");

        value[0] = streamindex;
        value[1] = (byte) fontsize; //font size
        value[2] = (byte) colorR;
        value[3] = (byte) colorG;
        value[4] = (byte) colorB;
        value[5] = (byte) startX;
        value[6] = (byte) startY;

        // Malformed escapes make the decode throw, which returns -1 without sending anything. This
        // URLDecoder overload uses the platform default encoding.
        try{
            str = URLDecoder.decode(str);
        }catch(Exception e){
            e.printStackTrace();
            return -1;
        }

        // The decoded bytes are copied from offset 7. The rest of the 53-byte buffer stays zero,
        // and the full buffer is always sent.
        byte[] bytes = str.getBytes();
        System.arraycopy(bytes, 0, value, 7, bytes.length);

        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_OSD_STRING, value, value.length);

    }

    /**
     * set a  osd date
     * @param streamindex  stream
     * MAIN_STREAM = 0
     * SUB_STREAM = 1
     * THIRD_STREAM = 2
     *
     * @param fontsize   font size, must be between 0 and 164.
     * @param colorR     color R, must be between 0 and 255.
     * @param colorG     color G, must be between 0 and 255.
     * @param colorB     color B, must be between 0 and 255.
     * @param startX     the position of start X, must be between 0 and 250.
     * @param startY     the position of start Y, must be between 0 and 250.
     * @return 0 if this is success.
     *
     */
    public int setDateOSD(byte streamindex, int fontsize, int colorR, int colorG, int colorB, int startX, int startY) {
        byte[] value = new byte[7]; //stream index + 6 bytes OSD settings

        if (fontsize < 0 || fontsize > 164)
            throw new IllegalArgumentException("the osd font size must be between 0 and 164.");

        if (colorR < 0 || colorR > 255)
            throw new IllegalArgumentException("the color R must be between 0 and 255.");

        if (colorG < 0 || colorG > 255)
            throw new IllegalArgumentException("the color G must be between 0 and 255.");

        if (colorB < 0 || colorB > 255)
            throw new IllegalArgumentException("the color B must be between 0 and 255.");

        if (startY < 0 || startY > 250)
            throw new IllegalArgumentException("the position Y must be between 0 and 250.");

        if (startX < 0 || startX > 250)
            throw new IllegalArgumentException("the position X must be between 0 and 250.");

        value[0] = streamindex;
        value[1] = (byte) fontsize; //font size
        value[2] = (byte) colorR;
        value[3] = (byte) colorG;
        value[4] = (byte) colorB;
        value[5] = (byte) startX;
        value[6] = (byte) startY;

        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_OSD_DATE, value, value.length);

    }
    /**
     * send uart commands
     * @param length command length
     * @param value    command value
     * @return 0 if send is success.
     *
     */
    public int sendUartCmd(byte length, byte value[]) {
        // The buffer is always 53 bytes, sent in full whatever length says, and bytes after
        // value.length are zero.
        byte[] buf = new byte[1 + 52]; //1 byte length + 52 bytes uart command

        buf[0] = length;

        // Both the declared length and the actual array are limited to 52 bytes. A null value
        // throws NullPointerException.
        if(value.length > 52 || length > 52)
            throw new IllegalArgumentException("The length of uart command is less than 52.");

        System.arraycopy(value, 0, buf, 1, value.length);

        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_UART_CMD, buf, buf.length);

    }

    public int setISP(byte item, int value) {
        // The payload is 16 bytes: an item byte, the low three bytes of value with the low byte
        // first, and 12 zero bytes. For example, 0x012345 is sent as 0x45, 0x23, 0x01, and any
        // fourth byte is dropped.
        byte[] buf = new byte[4 + 4 * 3];

        buf[0] = item;
        buf[1] = (byte) (value & 0xFF);
        buf[2] = (byte) ((value >> 8) & 0xFF);
        buf[3] = (byte) ((value >> 16) & 0xFF);

        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_ISP, buf, buf.length);

    }

    /**
     * This reads the same 16-byte layout the setter sends, and returns null on any exception.
     */
    public byte[] getISP() {
        try{
            return getParameters(XU_CONTROL_ISP, 4 + 4 * 3);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each of the setters below sends a fixed ISP item index from 0 to 24. The value is passed
     * unchecked, and only its low 24 bits reach the device.
     */
    public int setExposureMode(int value) {
        return setISP((byte)0, value);
    }

    public int setExpComp(int value) {
        return setISP((byte)1, value);
    }

    public int setBacklight(int value) {
        return setISP((byte)2, value);
    }

    public int setAntiflicker(int value) {
        return setISP((byte)3, value);
    }

    public int setGainLimit(int value) {
        return setISP((byte)4, value);
    }

    public int setDRC(int value) {
        return setISP((byte)5, value);
    }

    public int setWhiteBalanceMode(int value) {
        return setISP((byte)6, value);
    }

    public int setSaturation(int value) {
        return setISP((byte)7, value);
    }

    public int setHue(int value) {
        return setISP((byte)8, value);
    }

    public int setAwbSens(int value) {
        return setISP((byte)9, value);
    }

    public int setRedGainTuning(int value) {
        return setISP((byte)10, value);
    }

    public int setBlueGainTuning(int value) {
        return setISP((byte)11, value);
    }

    public int setLuminance(int value) {
        return setISP((byte)12, value);
    }

    public int setContrast(int value) {
        return setISP((byte)13, value);
    }

    public int setSharpness(int value) {
        return setISP((byte)14, value);
    }

    public int setGamma(int value) {
        return setISP((byte)15, value);
    }

    public int setDCI(int value) {
        return setISP((byte)16, value);
    }

    public int setLDC(int value) {
        return setISP((byte)17, value);
    }

    public int setBWMode(int value) {
        return setISP((byte)18, value);
    }

    public int setFlipHorizontal(int value) {
        return setISP((byte)19, value);
    }

    public int setFlipVertical(int value) {
        return setISP((byte)20, value);
    }

    public int set2DNR(int value) {
        return setISP((byte)21, value);
    }

    public int set3DNR(int value) {
        return setISP((byte)22, value);
    }

    public int setHotPixel(int value) {
        return setISP((byte)23, value);
    }

    public int setStyle(int value) {
        return setISP((byte)24, value);
    }

    private final native int setParameters(char selector, char request, byte[] value, int length);

    private final native byte[] setANDgetParameters(char selector, char cs, char w_l, char r_l, byte[] value, int length) throws Exception;

    @Deprecated
    private final native byte[] getParameters(char request, int length) throws Exception;

    private static final native void native_init();
}
