/*
 * Streams a USB camera's H.264 main stream into a hardware decoder that draws on a SurfaceView,
 * and adds key-driven pan, tilt, zoom and on-screen menu commands, a toggle for microphone
 * recording and a greeting on an LCD through Mod. Registering mMainStreamCallback in onResume
 * makes surface creation call initCamera, which opens the camera, configures the stream with
 * initStream, builds the decoder and starts preview. Frames then arrive in onPreviewFrame, and
 * only those tagged as main stream reach the decoder. Surface destruction and onDestroy both go
 * through releaseCamera, which nulls mCamera and mVideoDecoder so a second call skips them.
 */
package com.norretec.mrcamerademo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.raldatro.ut11.Mod;
import com.raldatro.uvc.Uvc;

import java.util.List;

public class MainActivity extends AppCompatActivity implements Uvc.PreviewCallback {
	public static String TAG = "MainActivity";
	private PermisionUtil permisionUtil;
	/**
	 * Filled in initCamera and read by both getSupportVideoSize overloads.
	 */
	private List<Uvc.Size> mSizes;
	private SurfaceView mPreview;
	private ToggleButton mAudioRecordBtn;
	private boolean showPtzMenu = false;
	private int cameraMenuCount = 0;
	private Mod mMod;
	private Uvc mCamera;
	private AudioRecordUtils mAudioRecordUtil;
	private MrVideoDecoder mVideoDecoder;

	public MainActivity() {
		mMod = new Mod();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mPreview = findViewById(R.id.sv_preview);
		mAudioRecordBtn = findViewById(R.id.iv_audio_record);

		permisionUtil = new PermisionUtil();
		// Request code 0 must match the code checked in onRequestPermissionsResult, where a denial
		// finishes the activity.
		permisionUtil.requestPermission(new String[] { Manifest.permission.RECORD_AUDIO }, 0, this);

		mAudioRecordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAudioRecordBtn.isChecked()) {
					// Each switch-on builds a new recorder; switching off goes through
					// releaseAudio, which drops it.
					mAudioRecordUtil = new AudioRecordUtils(MediaRecorder.AudioSource.MIC);
					mAudioRecordUtil.startRecord();
					Toast.makeText(MainActivity.this, R.string.audio_recording, Toast.LENGTH_LONG).show();
				} else {
					releaseAudio();
				}
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == 0) {
			// result of the RECORD_AUDIO request
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				this.finish();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void releaseAudio() {
		if (mAudioRecordUtil != null) {
			// The recorder is paused and then dropped, so the next switch-on starts from a fresh
			// instance.
			mAudioRecordUtil.pauseRecord();
			mAudioRecordUtil = null;
			Toast.makeText(MainActivity.this, R.string.audio_stoprecording, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPreview.getHolder().addCallback(mMainStreamCallback);
	}

	@Override
	protected void onDestroy() {
		// The callback is removed before release so that no later surface event can reopen the
		// camera during teardown.
		mPreview.getHolder().removeCallback(mMainStreamCallback);
		releaseCamera();
		releaseAudio();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mCamera == null) {
			return super.onKeyUp(keyCode, event);
		}
		// Every arrow release sends the same stop request, PTZ_DOWN, whatever direction onKeyDown
		// started.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			mCamera.stopPtz(Uvc.PTZ_DOWN);
			break;
		}

		// F11 and F12 both stop with ZOOM_ADD, whichever zoom direction onKeyDown started.
		switch (keyCode) {
		case KeyEvent.KEYCODE_F11:
		case KeyEvent.KEYCODE_F12:
			mCamera.stopPtz(Uvc.ZOOM_ADD);
			return super.onKeyUp(keyCode, event);
		default:
			return super.onKeyUp(keyCode, event);

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mCamera == null) {
			return super.onKeyDown(keyCode, event);
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			mCamera.startPtz(Uvc.PTZ_UP);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			mCamera.startPtz(Uvc.PTZ_DOWN);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			mCamera.startPtz(Uvc.PTZ_LEFT);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			mCamera.startPtz(Uvc.PTZ_RIGHT);
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			mCamera.startPtz(Uvc.HOME_OK);
			// Visibility is set from getMenu() after the command, so it reflects the state once
			// HOME_OK is sent.
			mAudioRecordBtn.setVisibility(mCamera.getMenu()? View.GONE:View.VISIBLE);
			break;
		case KeyEvent.KEYCODE_MENU:
			// getMenu() is read before sending, so MENU toggles between MENU_HIDE and MENU_SHOW and
			// the button visibility follows.
			if (mCamera.getMenu()) {
				mCamera.startPtz(Uvc.MENU_HIDE);
				mAudioRecordBtn.setVisibility(View.VISIBLE);
			} else {
				mCamera.startPtz(Uvc.MENU_SHOW);
				mAudioRecordBtn.setVisibility(View.GONE);
			}
			break;
		// With the menu open, Back sends ESC and is consumed so the activity stays open; with it
		// closed, Back goes on to super.
		case KeyEvent.KEYCODE_BACK:
			if (mCamera.getMenu()) {
				mCamera.startPtz(Uvc.ESC);
				mAudioRecordBtn.setVisibility(mCamera.getMenu()? View.GONE:View.VISIBLE);
				return true;
			} else {
				mAudioRecordBtn.setVisibility(mCamera.getMenu()? View.GONE:View.VISIBLE);
			}
			break;
		case KeyEvent.KEYCODE_F11:
			mCamera.startPtz(Uvc.ZOOM_DEC);
			break;
		case KeyEvent.KEYCODE_F12:
			mCamera.startPtz(Uvc.ZOOM_ADD);
			break;
		}
		// Every key except Back with the menu open also goes on to super.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reuses an open camera and builds a new decoder for the given surface; without frame sizes or a
	 * configured main stream, neither decoder nor preview starts.
	 */
	private void initCamera(Surface surface) {

		// An open camera is kept across surface recreations; releaseCamera nulls it on
		// surfaceDestroyed, so the next surface opens it again.
		if (mCamera == null) {
			mCamera = Uvc.open(Uvc.ID_LOCAL);
		}

		if (mCamera == null) {
			return;
		}
		mSizes = mCamera.getSupportedFrameSizes();
		if (mSizes == null || !initStream(Uvc.MAIN_STREAM)) {
			return;
		}
		// The same lookup that initStream used gives the decoder's width and height, so the
		// decoder matches the encoded frame size.
		Uvc.Size size = getSupportVideoSize(Uvc.MAIN_STREAM);
		mVideoDecoder = new MrVideoDecoder();
		mVideoDecoder.createDecoder(size.width, size.height, "video/avc", surface);
		mCamera.setPreviewCallback(this);
		mCamera.startPreview();

		if (mMod != null) {
			mMod.OpenLcd();
			mMod.FontSet(0);
			byte[] b = "Welcome!".getBytes();
			int len = b.length;
			byte[] a = new byte[64];
			// The text plus three trailing bytes must fit in the 64-byte buffer; with "Welcome!"
			// len goes from 8 to 11 and FontShow gets those 11 bytes.
			System.arraycopy(b, 0, a, 0, len);
			a[len++] = '#';
			a[len++] = (byte) 12;
			a[len++] = 1;
			mMod.LcdClear();
			mMod.FontShow(a, len);
		}

	}

	/**
	 * Returns false at the first setting whose call gives a nonzero result, leaving later settings
	 * unapplied; the two OSD calls at the end only log their failures and still return true.
	 */
	private boolean initStream(byte streamType) {
		StringBuilder testOSD = new StringBuilder();
		if (0 != mCamera.openStream(streamType)) {
			Log.e(TAG, "open mCamera failed");
			return false;
		}

		if (0 != mCamera.setStreamEncodeType(streamType, Uvc.CODEC_H264)) {
			Log.e(TAG, "set mCamera encode type failed");
			return false;
		}
		Uvc.Size size = getSupportVideoSize(streamType);
		if (0 != mCamera.setStreamVideoSize(streamType, size)) {
			Log.e(TAG, "set mCamera video size failed");
			return false;
		}

		if (0 != mCamera.setStreamFrameRate(streamType, (byte) 30)) {
			Log.e(TAG, "set mCamera frame rate failed");
			return false;
		}

		int ret = 0;

		// Bit rate depends on stream type: 4096 for main, 2048 for sub, 512 for anything else.
		if (streamType == Uvc.MAIN_STREAM) {
			ret = mCamera.setStreamBitRate(streamType, Uvc.CODEC_H264, (byte) 0x00, (byte) 0x05, (byte) 0x33, 4096);
		} else if (streamType == Uvc.SUB_STREAM) {
			ret = mCamera.setStreamBitRate(streamType, Uvc.CODEC_H264, (byte) 0x00, (byte) 0x05, (byte) 0x33, 2048);
		} else {
			ret = mCamera.setStreamBitRate(streamType, Uvc.CODEC_H264, (byte) 0x00, (byte) 0x05, (byte) 0x33, 512);
		}
		if (0 != ret) {
			Log.e(TAG, "set mCamera bit rate failed");
			return false;
		}
		// 3 * 30 is 90 frames, which matches the 30 fps set above.
		if (0 != mCamera.setStreamIDR(streamType, 3 * 30)) { // 3 sec
			Log.e(TAG, "set mCamera I Frame Interval failed");
			return false;
		}
		if (0 != mCamera.setStreamProfile(streamType, (byte) 2, (byte) 0x00)) {
			Log.e(TAG, "set mCamera profile failed");
			return false;
		}

		if (streamType == Uvc.MAIN_STREAM) {
			testOSD.append(getString(R.string.main_stream)); // 主码流
		} else if (streamType == Uvc.SUB_STREAM) {
			testOSD.append(getString(R.string.sub_stream)); // 子码流
		} else if (streamType == Uvc.THIRD_STREAM) {
			testOSD.append(getString(R.string.third_stream)); // 第三码流
		}

		if (0 != mCamera.setStringOSD(streamType, 0x00, 0xFF, 0, 0, 0x05, 0x00, testOSD.toString())) {
			Log.e(TAG, "set mCamera String OSD failed");
		}

		if (0 != mCamera.setDateOSD(streamType, 0x00, 0xFF, 0xFF, 0x00, 0x05, 0x0F)) {
			Log.e(TAG, "set mCamera Date OSD failed");
		}
		return true;
	}

	/**
	 * Returns the size with the largest width times height; with equal areas the earlier one is
	 * kept because the test is strict. An empty list returns null.
	 */
	private Uvc.Size getSupportVideoSize() {
		Uvc.Size current = null;
		for (int i = 0; i < mSizes.size(); i++) {
			Uvc.Size s = mSizes.get(i);
			if (current == null)
				current = s;
			if (s.width * s.height > current.width * current.height) {
				current = s;
			}
		}

		return current;
	}

	/**
	 * Main stream gets the largest area. Sub and third streams take the first size whose area is
	 * exactly 921600 or 230400, and fall back to the largest if none matches. For sizes 640x360,
	 * 1920x1080, 1280x720 and the sub stream, 1920x1080 becomes current, then 1280x720 matches and
	 * the loop breaks with it. An empty list returns null.
	 */
	private Uvc.Size getSupportVideoSize(byte streamType) {
		Uvc.Size current = null;
		for (int i = 0; i < mSizes.size(); i++) {
			Uvc.Size s = mSizes.get(i);
			if (current == null)
				current = s;

			if (streamType == Uvc.SUB_STREAM) { // 1280*720
				if (s.width * s.height == 921600) {
					current = s;
					break;
				}
			} else if (streamType == Uvc.THIRD_STREAM) { // 640*360
				if (s.width * s.height == 230400) {
					current = s;
					break;
				}
			}
			if (s.width * s.height > current.width * current.height) {
				current = s;
			}
		}

		return current;
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}

		if (mVideoDecoder != null) {
			mVideoDecoder.release();
			mVideoDecoder = null;
		}

		// mMod is never nulled, so CloseLcd runs on every call, including the second one from
		// onDestroy.
		if (mMod != null) {
			mMod.CloseLcd();
		}
	}

	public SurfaceHolder.Callback mMainStreamCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			initCamera(holder.getSurface());
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			releaseCamera();
		}
	};

	@Override
	public void onPreviewFrame(byte[] data, Uvc camera) {
		// Expects at least two bytes, since data[0] and data[1] are read before any check.
		int size = data.length;

		byte nData1 = data[0];
		byte nData2 = data[1];

		// The tag byte is overwritten in place, to 0x00 when the second byte is zero and to 0xFF
		// otherwise, before the buffer goes to the decoder.
		data[0] = (byte) ((nData2 == 0x00) ? 0x00 : 0xFF);

		// The low two bits of the first byte give the stream index and bits 2 to 6 the type; 0x0D
		// yields index 1 and type 3.
		byte nStreamInx = (byte) (nData1 & 0x03);
		byte nStreamType = (byte) ((nData1 & 0x7C) >> 2);

		if (nStreamInx == Uvc.MAIN_STREAM) {
			// Frames arriving before the decoder exists or reports started are dropped.
			if (mVideoDecoder != null && mVideoDecoder.getStart()) {
				try {
					mVideoDecoder.decodeFrame(data, size);
				} catch (Exception e) {
					// A decode failure is printed and that single frame is lost; preview
					// continues.
					e.printStackTrace();
				}
			}
		}
	}
}
