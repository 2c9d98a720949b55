/*
 * Checks MainActivity against the shadowed camera: each test builds a resumed activity, fires
 * surface callbacks by hand, reads private fields by reflection and inspects the bytes ShadowUvc
 * kept for each control. Frames arrive only as the main looper's clock is advanced, so frame
 * counts follow from stream frame rates and the time idled. The tests cover the permission
 * request, preview setup and teardown, which frames reach the decoder, audio recording and remote
 * keys.
 */
package com.norretec.mrcamerademo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ToggleButton;

import com.raldatro.ut11.Mod;
import com.raldatro.uvc.ShadowUvc;
import com.raldatro.uvc.Uvc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String[] RECORD_AUDIO = { Manifest.permission.RECORD_AUDIO };
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ShadowSurfaceView.FakeSurfaceHolder holder;
	/**
	 * Shared by every key() call so that a key's down and up events pass through the same
	 * dispatcher state.
	 */
	private final KeyEvent.DispatcherState keyState = new KeyEvent.DispatcherState();

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		holder = shadowOf((SurfaceView) activity.findViewById(R.id.sv_preview)).getFakeSurfaceHolder();
	}

	/**
	 * Fires surfaceCreated on every callback registered on the preview holder, then returns the
	 * activity's private mCamera, which may be one a test injected beforehand.
	 */
	private Uvc createSurface() {
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return ReflectionHelpers.getField(activity, "mCamera");
	}

	/**
	 * Runs the main-looper posts that fall due within millis, which is how ShadowUvc paces its
	 * frames.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void asksForRecordAudioAndClosesWhenRefused() {
		// setup() alone must already have asked for exactly RECORD_AUDIO.
		assertArrayEquals(RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		activity.onRequestPermissionsResult(0, RECORD_AUDIO, new int[] { PackageManager.PERMISSION_GRANTED });
		assertFalse(activity.isFinishing());
		// A denial with request code 0 finishes the activity, while a grant leaves it running.
		activity.onRequestPermissionsResult(0, RECORD_AUDIO, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(activity.isFinishing());

		// Once the app holds the permission a fresh activity asks for nothing, matching
		// PermisionUtil skipping granted permissions.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
		MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(granted).getLastRequestedPermission());
	}

	@Test
	public void previewSetsUpMainStreamAndLcdUntilSurfaceEnds() {
		Uvc camera = createSurface();
		ShadowUvc device = Shadow.extract(camera);
		// Each array is the copy ShadowUvc kept for an extension-unit control, in the layout
		// UvcTest checks for the matching setter with stream 0 as the first byte: stream open,
		// codec, preview size, frame rate, bit rate, IDR interval and profile.
		assertArrayEquals(new byte[] { 0, 1 }, device.value(3, 0x12));
		assertArrayEquals(new byte[] { 0, 5 }, device.value(3, 0x15));
		assertArrayEquals(new byte[] { 0, (byte) 0x80, 7, 0x38, 4 }, device.value(3, 0x10));
		assertArrayEquals(new byte[] { 0, 30 }, device.value(3, 0x11));
		assertArrayEquals(new byte[] { 0, 0, 5, 0x33, 0, 0x10, 0, 0 }, device.value(3, 0x0f));
		assertArrayEquals(new byte[] { 0, 90, 0 }, device.value(3, 0x0d));
		assertArrayEquals(new byte[] { 0, 2, 0 }, device.value(3, 0x0e));
		// The string OSD command is a 7-byte header followed by the label in UTF-8, so only those
		// parts are compared.
		byte[] osd = device.value(3, 0x0b);
		byte[] label = activity.getString(R.string.main_stream).getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(new byte[] { 0, 0, (byte) 0xFF, 0, 0, 5, 0 }, Arrays.copyOf(osd, 7));
		assertArrayEquals(label, Arrays.copyOfRange(osd, 7, 7 + label.length));
		assertArrayEquals(new byte[] { 0, 0, (byte) 0xFF, (byte) 0xFF, 0, 5, 0x0F }, device.value(3, 0x0c));
		Mod lcd = ReflectionHelpers.getField(activity, "mMod");
		// Mod keeps the text it shows, so the welcome text can be read back.
		assertEquals("Welcome!", lcd.getText());
		// The decoder is read before the surface ends so its state can still be checked
		// afterwards.
		MrVideoDecoder decoder = ReflectionHelpers.getField(activity, "mVideoDecoder");

		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		// Ending the surface must release the camera, clear the panel and stop the decoder.
		assertEquals(0, camera.isValidUvcCamera());
		assertEquals("", lcd.getText());
		assertFalse(decoder.getStart());
	}

	@Test
	public void previewStaysOffWhenStreamIsRefusedOrNoSizesAreReported() {
		// The camera is opened and injected before the surface exists, so the refusal is in place
		// for the activity's first stream command, which setParameters then answers with -1.
		Uvc camera = Uvc.open(1);
		ShadowUvc device = Shadow.extract(camera);
		ReflectionHelpers.setField(activity, "mCamera", camera);
		device.refuse(3, 0x12);
		createSurface();
		assertNull(ReflectionHelpers.getField(activity, "mVideoDecoder"));

		// The refusal stays in force, and now the device also reports an empty size list.
		device.setSizes("sizes=;");
		createSurface();
		assertNull(ReflectionHelpers.getField(activity, "mVideoDecoder"));
	}

	@Test
	public void onlyMainStreamFramesReachDecoderUntilActivityEnds() {
		final List<byte[]> decoded = new ArrayList<>();
		// Registers an avc decoder with 512-byte buffers that copies each input frame to output
		// and records it.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512, 512,
				(in, out) -> {
					byte[] frame = new byte[in.remaining()];
					in.get(frame);
					decoded.add(frame);
					out.put(frame);
				}));
		Uvc camera = createSurface();
		// Opening the sub stream as well makes ShadowUvc post its frames too, so the count below
		// shows they are filtered out.
		camera.openStream(Uvc.SUB_STREAM);
		idle(1000);
		// Frames come every 1000 / 30 = 33 ms, so the main stream yields 30 in the first second,
		// the 31st being due at 1023 ms; decoded sub frames would double the count.
		assertEquals(30, decoded.size());
		// ShadowUvc puts stream | codec << 2 in byte 0, which is 20 for stream 0 with codec 5,
		// ahead of the start code 0, 0, 0, 1; so 0 here and 1 at index 4 mean the activity clears
		// that byte and keeps the rest.
		assertEquals(0, decoded.get(0)[0]);
		assertEquals(1, decoded.get(0)[4]);

		activity.onPreviewFrame(new byte[600], camera); // more than the codec's input buffer holds
		// Over the next 100 ms main frames fall due at 1023, 1056 and 1089 ms, so 33 means the
		// oversized frame was not decoded and decoding carried on.
		idle(100);
		assertEquals(33, decoded.size());

		controller.pause().stop().destroy();
		assertEquals(0, camera.isValidUvcCamera());
	}

	@Test
	public void audioToggleRecordsAndStops() throws Exception {
		// The source fills every read with 7 and sleeps 1 ms, so the worker writes steadily
		// without spinning.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return sizeInBytes;
			}
		});
		// The same file AudioRecordUtils appends to.
		File file = new File(Environment.getExternalStorageDirectory(), "mrcamerademo.pcm");
		ToggleButton toggle = activity.findViewById(R.id.iv_audio_record);

		toggle.performClick();
		assertEquals(activity.getString(R.string.audio_recording), ShadowToast.getTextOfLatestToast());
		// awaitGrowth polls every 10 ms for up to 500 rounds, about 5 s, and returns quietly on
		// timeout, so the assertions after the stop are what catch a file that never grew.
		awaitGrowth(file, 0);
		toggle.performClick();
		assertEquals(activity.getString(R.string.audio_stoprecording), ShadowToast.getTextOfLatestToast());
		long recorded = file.length();
		assertTrue(recorded > 0);
		try (FileInputStream in = new FileInputStream(file)) {
			assertEquals(7, in.read());
		}

		// A second session must append after the first bytes rather than replace them.
		toggle.performClick();
		awaitGrowth(file, recorded);
		toggle.performClick();
		assertTrue(file.length() > recorded);
	}

	private static void awaitGrowth(File file, long length) throws InterruptedException {
		for (int i = 0; i < 500 && file.length() <= length; i++) {
			Thread.sleep(10);
		}
	}

	private boolean key(int action, int keyCode) {
		// Dispatches the event to the activity as its window would and returns whether it was
		// handled.
		return new KeyEvent(action, keyCode).dispatch(activity, keyState, activity);
	}

	@Test
	public void remoteKeysDriveCamera() {
		ShadowUvc device = Shadow.extract(createSurface());
		View toggle = activity.findViewById(R.id.iv_audio_record);

		// Arrow keys start a PTZ move on press and stop it on release.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
		assertArrayEquals(new byte[] { 50, Uvc.PTZ_LEFT }, device.value(3, 0x08));
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
		assertArrayEquals(new byte[] { 50, Uvc.PTZ_STOP }, device.value(3, 0x08));
		// F11 and F12 drive zoom, which goes to unit 1 control 0x0c rather than to the extension
		// unit.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F11);
		assertArrayEquals(new byte[] { -1, 0, 16 }, device.value(1, 0x0c));
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F12);
		assertArrayEquals(new byte[] { 1, 0, 16 }, device.value(1, 0x0c));
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F12);
		assertArrayEquals(new byte[] { 0, 0, 0 }, device.value(1, 0x0c));
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		assertArrayEquals(new byte[] { 50, Uvc.HOME_OK }, device.value(3, 0x08));

		// MENU toggles the camera's inner menu and hides the audio toggle while the menu shows.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		assertArrayEquals(new byte[] { 50, Uvc.MENU_SHOW }, device.value(3, 0x08));
		assertEquals(View.GONE, toggle.getVisibility());
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		assertArrayEquals(new byte[] { 50, Uvc.MENU_HIDE }, device.value(3, 0x08));
		assertEquals(View.VISIBLE, toggle.getVisibility());

		// BACK while the menu shows sends ESC and closes the menu instead of leaving; only the
		// next BACK finishes the activity.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		assertArrayEquals(new byte[] { 50, Uvc.ESC }, device.value(3, 0x08));
		assertEquals(View.VISIBLE, toggle.getVisibility());
		assertFalse(activity.isFinishing());
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}
}
