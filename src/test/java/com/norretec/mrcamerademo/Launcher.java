/*
 * Runs the whole app once under Robolectric: the code grants the permission and reports the result
 * itself, calls surfaceCreated itself, then advances the main looper so posted work runs before
 * the activity is torn down.
 */
package com.norretec.mrcamerademo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

/**
 * The app's start (README), not a test: Robolectric hosts MainActivity as Android would, a user
 * allows recording audio, the preview surface is created and the camera streams for a second.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() {
		// Routes Android log output to standard output so the run can be followed in the console.
		ShadowLog.stream = System.out;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		System.out.println("audio toggle: " + activity.findViewById(R.id.iv_audio_record));
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		activity.onRequestPermissionsResult(0, new String[] { Manifest.permission.RECORD_AUDIO },
				new int[] { PackageManager.PERMISSION_GRANTED });
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.sv_preview))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Advancing the clock by a second runs every delayed post due in that time, including the
		// camera frames queued on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Tearing down lets the activity release the camera.
		controller.pause().stop().destroy();
	}
}
