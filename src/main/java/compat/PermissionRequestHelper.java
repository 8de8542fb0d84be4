/*
 * Checks a permission array, drops POST_NOTIFICATIONS entries on releases before Android 13 (T),
 * lets the activity validate the request code, then requests whatever remains.
 */
package compat;

import android.app.Activity;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.os.BuildCompat;
import androidx.core.content.ContextCompat;
import app.util.FieldWriter;

import java.util.Arrays;
import java.util.HashSet;

public abstract class PermissionRequestHelper extends ContextCompat {
	public static void requestPermissionsFiltered(Activity activity, String[] permissions, int requestCode) {
		// Holds positions of entries to drop, so the copy step below can skip them by index.
		HashSet droppedIndexes = new HashSet<>();
		int index = 0;
		for(String permission : permissions) {
			if(TextUtils.isEmpty(permission)) {
				// Thrown before any request, for a null or empty entry anywhere in the array; the
				// message includes Arrays.toString of the whole array.
				throw new IllegalArgumentException(FieldWriter.appendAndBuild(Arrays.toString(permissions), " must not contain null or empty values", new StringBuilder("Permission request for permissions ")));
			}
			// notification permission is dropped on releases that do not know it
			if(!BuildCompat.isAtLeastT() && TextUtils.equals(permission, "android.permission.POST_NOTIFICATIONS")) {
				droppedIndexes.add(index);
			}
			index++;
		}
		int size = droppedIndexes.size();
		String[] filteredPermissions = permissions;
		// The original array is passed through untouched when nothing was dropped; e.g. {CAMERA,
		// POST_NOTIFICATIONS} before T gives size 1 and a one-slot copy {CAMERA}.
		if(size > 0) {
			filteredPermissions = new String[permissions.length - size];
		}
		if(size > 0) {
			if(size == permissions.length) {
				// When every entry was dropped no request is made at all, so the activity gets no
				// permission result callback.
				return;
			}
			int next = 0;
			for(int i = 0; i < permissions.length; i++) {
				if(!droppedIndexes.contains(i)) {
					filteredPermissions[next] = permissions[i];
					next++;
				}
			}
		}
		// Validation runs before requestPermissions, so an activity that rejects the code stops
		// the request by throwing.
		if(activity instanceof ActivityCompat.RequestPermissionsRequestCodeValidator) {
			((ActivityCompat.RequestPermissionsRequestCodeValidator)activity).validateRequestPermissionsRequestCode(requestCode);
		}
		activity.requestPermissions(filteredPermissions, requestCode);
	}
}
