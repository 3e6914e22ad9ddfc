/*
 * Robolectric checks of the help flow. The settings screen's Help menu item shows a HelpDialog,
 * and each of its three buttons starts HelpView with a "help-mode" extra. HelpView, built straight
 * from such an intent, lays out that mode's text and finishes from its close button or its Exit
 * menu item.
 */
package com.sollaza.android.livelivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	@Test
	public void helpDialogOpensTheHelpScreenInEachMode() {
		// opened as the settings menu's Help item opens it (job S8)
		Device.install();
		LiveLiveWallpaperSettings settings = Robolectric.buildActivity(LiveLiveWallpaperSettings.class).setup().get();
		shadowOf(settings).clickMenuItem(R.id.id_menu_help);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof HelpDialog);
		assertTrue(dialog.isShowing());

		// Button i is expected to start HelpView with help-mode i, so the order of this array
		// fixes the mode numbers 0, 1 and 2.
		int[] buttons = {R.id.btn_help_dlg_home, R.id.btn_help_dlg_data, R.id.btn_help_dlg_disp};
		for (int mode = 0; mode < 3; mode++) {
			dialog.findViewById(buttons[mode]).performClick();
			// getNextStartedActivity takes each started intent off the queue, so each pass sees
			// only the intent its own click produced.
			Intent started = shadowOf(settings).getNextStartedActivity();
			assertEquals(HelpView.class.getName(), started.getComponent().getClassName());
			// The -1 default makes a missing extra fail instead of passing as mode 0.
			assertEquals(mode, started.getIntExtra("help-mode", -1));
		}
		dialog.findViewById(R.id.btn_help_dlg_close).performClick();
		assertFalse(dialog.isShowing());
	}

	/**
	 * Builds HelpView through its full lifecycle from an intent that carries only the mode, the
	 * way the dialog starts it.
	 */
	private static HelpView open(int mode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpView.class).putExtra("help-mode", mode);
		return Robolectric.buildActivity(HelpView.class, intent).setup().get();
	}

	@Test
	public void helpScreenShowsTheModesLayoutAndCloses() {
		int[] texts = {R.string.help_home_1, R.string.help_data_1, R.string.help_disp_1};
		for (int mode = 0; mode < 3; mode++) {
			HelpView help = open(mode);
			ViewGroup area = help.findViewById(R.id.help_main_layout);
			// In every mode the help area is expected to be 800 - 229 = 571 pixels high.
			assertEquals(800 - 229, area.getLayoutParams().height);
			assertEquals(help.getString(texts[mode]), ((TextView) area.getChildAt(0)).getText().toString());
			help.findViewById(R.id.btn_help_close).performClick();
			assertTrue(help.isFinishing());
		}
		HelpView help = open(1);
		shadowOf(help).clickMenuItem(R.id.id_menu_exit);
		assertTrue(help.isFinishing());
	}
}
