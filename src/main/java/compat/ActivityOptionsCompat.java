/*
 * Static pass-throughs to the platform ActivityOptions factories for custom, scale-up and
 * thumbnail scale-up launch animations; each returns the platform result unchanged and keeps no
 * state.
 */
package compat;

import android.app.ActivityOptions;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public abstract class ActivityOptionsCompat {
	public static ActivityOptions makeCustomAnimation(Context context, int enterResId, int exitResId) {
		return ActivityOptions.makeCustomAnimation(context, enterResId, exitResId);
	}

	/**
	 * startX and startY are relative to the view, and the animation grows from that
	 * width-by-height rectangle to the full activity.
	 */
	public static ActivityOptions makeScaleUpAnimation(View view, int startX, int startY, int width, int height) {
		return ActivityOptions.makeScaleUpAnimation(view, startX, startY, width, height);
	}

	public static ActivityOptions makeThumbnailScaleUpAnimation(View view, Bitmap bitmap, int startX, int startY) {
		return ActivityOptions.makeThumbnailScaleUpAnimation(view, bitmap, startX, startY);
	}
}
