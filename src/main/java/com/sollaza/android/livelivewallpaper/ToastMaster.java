package com.sollaza.android.livelivewallpaper;

import android.content.Context;
import android.widget.Toast;

/**
 * Keeps the last toast made, so that the next hint can cancel the one still showing.
 */
public class ToastMaster {
	private static Toast sToast = null;

	private ToastMaster() {
	}

	public static Toast makeText(Context context, int resId, int duration) {
		sToast = Toast.makeText(context, resId, duration);
		return sToast;
	}

	public static void cancelToast() {
		if (sToast != null) {
			sToast.cancel();
		}
		sToast = null;
	}
}
