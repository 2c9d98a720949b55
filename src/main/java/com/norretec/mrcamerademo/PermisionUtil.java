/*
 * Requests, in a single call, only those permissions the activity does not hold yet.
 */
package com.norretec.mrcamerademo;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermisionUtil {

	/**
	 * Asks for those of the permissions that are not granted yet; the answer comes back to the
	 * activity's onRequestPermissionsResult with requestCode.
	 */
	public void requestPermission(String[] permissions, int requestCode, Activity activity) {
		List<String> missing = new ArrayList<>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		// When every permission is already granted, or the array is empty, no request is made and
		// onRequestPermissionsResult is never called for this requestCode.
		if (!missing.isEmpty()) {
			ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
		}
	}
}
