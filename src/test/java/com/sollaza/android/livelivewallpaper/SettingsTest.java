/*
 * Robolectric checks of the settings screen. Each test starts from a fresh install with no
 * settings file, sets up the screen and drains the main looper. Helpers read the order table and
 * the settings file's key=value lines, drive spinners and fields, and idle the looper for 100 ms
 * after each action so that posted work runs before anything is asserted. The tests cover the slot
 * count, the numbering check box and the per-slot entry choice. They also cover how built-in
 * entries are shown, how an entry is created from a gallery photo through the point screen, and
 * how save is validated and delete works.
 */
package com.sollaza.android.livelivewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sollaza.android.livelivewallpaper.data.WallDataManager;

import host.Device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private LiveLiveWallpaperSettings settings;

	@Before
	public void open() {
		// Deletes any settings file left by another test, so the screen starts from its built-in
		// entries.
		Device.install();
		settings = Robolectric.buildActivity(LiveLiveWallpaperSettings.class).setup().get();
		// Runs whatever the setup posted to the main looper before a test reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Matches items with equals and fails with the item's text when none matches, so a renamed
	 * entry shows up by name.
	 */
	private static int positionOf(AdapterView<?> view, String item) {
		Adapter adapter = view.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (item.equals(adapter.getItem(i))) {
				return i;
			}
		}
		throw new AssertionError(item);
	}

	/**
	 * Checks that each row's label is "No." plus its one-based number, and returns the entry each
	 * row's spinner shows.
	 */
	private String[] orderTable() {
		TableLayout table = settings.findViewById(R.id.layout_order_table);
		String[] names = new String[table.getChildCount()];
		for (int i = 0; i < names.length; i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			assertEquals("No." + (i + 1), ((TextView) row.getChildAt(0)).getText().toString());
			names[i] = (String) ((Spinner) row.getChildAt(1)).getSelectedItem();
		}
		return names;
	}

	@Test
	public void opensWithTheBuiltInEntries() {
		// There are five slots by default, holding the five built-in entries in order.
		assertEquals("5", ((EditText) settings.findViewById(R.id.txt_setting_num_value)).getText().toString());
		assertArrayEquals(new String[] {"Data: My Room", "Data: Theater", "Data: Nexus One",
				"Data: Three Quarters", "Data: Full Camera"}, orderTable());
	}

	private static void idle() {
		// Advances the main looper's clock by 100 ms, running every task posted or delayed within
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** the value of the settings file's line key=value, or null */
	private static String saved(String key) throws IOException {
		if (!Device.SETTINGS.exists()) {
			return null;
		}
		// The value comes from the first line that starts with the key followed by "=", so a key
		// such as "Window" is never matched by a longer key that begins with it.
		for (String line : Files.readAllLines(Device.SETTINGS.toPath())) {
			if (line.startsWith(key + "=")) {
				return line.substring(key.length() + 1);
			}
		}
		return null;
	}

	private void typeCount(String text) {
		EditText count = settings.findViewById(R.id.txt_setting_num_value);
		// Focus is taken before the text changes and dropped after it, as when a user edits the
		// field and moves on; idle then runs posted work before the table is read.
		count.requestFocus();
		count.setText(text);
		count.clearFocus();
		idle();
	}

	@Test
	public void countRebuildsTheOrderTableAndSavesIt() throws IOException {
		// Three slots keep the first three entries, and they are saved at once as a
		// comma-separated data-order line.
		typeCount("3");
		assertEquals(3, orderTable().length);
		assertEquals("Data: My Room,Data: Theater,Data: Nexus One", saved("data-order"));

		// Growing from 3 to 7 fills the new slots 4 to 7 with "Data: Full Camera"; the entries
		// that slots 4 and 5 held before the shrink are not brought back.
		typeCount("7");
		assertArrayEquals(new String[] {"Data: My Room", "Data: Theater", "Data: Nexus One", "Data: Full Camera",
				"Data: Full Camera", "Data: Full Camera", "Data: Full Camera"}, orderTable());

		// Zero is raised to the minimum of one slot, both in the field and in the table.
		typeCount("0");
		assertEquals("1", ((EditText) settings.findViewById(R.id.txt_setting_num_value)).getText().toString());
		assertEquals(1, orderTable().length);
		assertEquals("Data: My Room", saved("data-order"));

		// Text that is not a number must leave the table and every byte of the settings file
		// unchanged.
		String before = new String(Files.readAllBytes(Device.SETTINGS.toPath()));
		typeCount("abc");
		assertEquals(1, orderTable().length);
		assertEquals(before, new String(Files.readAllBytes(Device.SETTINGS.toPath())));
	}

	@Test
	public void numberingCheckBoxIsSavedAtOnce() throws IOException {
		// The check box is written to num-bigger with no separate save step.
		settings.findViewById(R.id.chk_setting_num_4_desire).performClick();
		assertEquals("true", saved("num-bigger"));
		// an entry without a file keeps none when read back
		assertNull(WallDataManager.loadSetting(Device.DATA_DIR.getName()).getAllWallData("Data: Full Camera").getFileName());
	}

	@Test
	public void entryChosenForASlotIsSaved() throws IOException {
		TableLayout table = settings.findViewById(R.id.layout_order_table);
		// Column 1 of row 0 is the spinner for slot No.1; column 0 is its label.
		Spinner first = (Spinner) ((TableRow) table.getChildAt(0)).getChildAt(1);
		first.setSelection(positionOf(first, "Data: Theater"));
		idle();
		// Only the start of data-order is checked, since the other slots keep their earlier
		// entries.
		assertTrue(saved("data-order").startsWith("Data: Theater,"));
		// the built-in order stays as it was
		assertEquals("Data: My Room", WallDataManager.getDefault(Device.DATA_DIR.getName()).getWallOrderList()[0]);
	}

	private void select(String entry) {
		// The entry spinner drives the detail area below it; idle lets the selection's handling
		// run.
		Spinner entries = settings.findViewById(R.id.spn_setting_select_data);
		entries.setSelection(positionOf(entries, entry));
		idle();
	}

	private String text(int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	@Test
	public void selectingABuiltInEntryShowsItReadOnly() {
		// A built-in entry opens with its name, its points and the save and delete buttons all
		// disabled.
		select("Data: Nexus One");
		assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_add_data_detail).getVisibility());
		assertEquals("Data: Nexus One", text(R.id.txt_setting_data_name_value));
		assertFalse(settings.findViewById(R.id.txt_setting_data_name_value).isEnabled());
		assertFalse(settings.findViewById(R.id.btn_setting_data_save).isEnabled());
		assertFalse(settings.findViewById(R.id.btn_setting_data_delete).isEnabled());
		// The eight values are read in POINTS order: x1, y1, x2, y2, x3, y3, x4, y4.
		String[] values = {"100", "132", "324", "161", "272", "523", "52", "491"};
		for (int i = 0; i < 8; i++) {
			assertEquals(values[i], text(POINTS[i]));
			assertFalse(settings.findViewById(POINTS[i]).isEnabled());
		}
		ImageView picture = settings.findViewById(R.id.image_select_file);
		assertEquals(View.VISIBLE, picture.getVisibility());
		// the entry's picture (n1), 200 px wide, shows with its camera area painted green
		Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		assertEquals(200, shown.getWidth());
		assertEquals(0x3050A0, shown.getPixel(190, 10) & 0xFFFFFF);
		assertEquals(Color.GREEN, shown.getPixel(80, 110));

		// "not select" hides the detail area but keeps its space, since it becomes INVISIBLE
		// rather than GONE.
		select("not select");
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.layout_add_data_detail).getVisibility());
	}

	@Test
	public void exitMenuFinishes() {
		shadowOf(settings).clickMenuItem(R.id.id_menu_exit);
		assertTrue(settings.isFinishing());
	}

	/**
	 * The order of the eight point fields, shared by the checks that read corner values and those
	 * that type them.
	 */
	private static final int[] POINTS = {R.id.txt_setting_data_point_1_x, R.id.txt_setting_data_point_1_y,
			R.id.txt_setting_data_point_2_x, R.id.txt_setting_data_point_2_y, R.id.txt_setting_data_point_3_x,
			R.id.txt_setting_data_point_3_y, R.id.txt_setting_data_point_4_x, R.id.txt_setting_data_point_4_y};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Pictures of saved entries are expected in a LiveLiveWallpaper folder on external storage.
	 */
	private final File pictures = new File(Environment.getExternalStorageDirectory(), "LiveLiveWallpaper");

	private void click(int id) {
		settings.findViewById(id).performClick();
		idle();
	}

	/**
	 * Sets text without any focus change or idle; the values are read only when Save is clicked.
	 */
	private void type(int id, String text) {
		((TextView) settings.findViewById(id)).setText(text);
	}

	private String dialogMessage() {
		// Returns the message of the latest alert dialog, which is how each save and delete
		// outcome is checked.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** "create data", then "select picture": the gallery answers with a photo */
	private void createWithPhoto() throws IOException {
		// Storage is reported as mounted first, since one test later expects saving to fail once
		// it is not.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		select("create data");
		click(R.id.btn_setting_data_name_select);
		// The pick request must be the next activity started for a result, and it must be an
		// ACTION_PICK.
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// the gallery is asked for the camera's photos on external storage
		String photos = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
		// The bucketId is the hashCode of the lowercased camera folder path, written as a string.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("bucketId",
				String.valueOf(photos.toLowerCase().hashCode())).build(), pick.getData());
		Uri photo = Uri.fromFile(Device.photo(folder.newFile("photo.png")));
		// Answering with a file URI of the test photo stands for the user choosing it in the
		// gallery.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		idle();
	}

	private void saveWindow() throws IOException {
		createWithPhoto();
		// The corners form the rectangle (10,20), (150,20), (150,200), (10,200).
		String[] values = {"10", "20", "150", "20", "150", "200", "10", "200"};
		for (int i = 0; i < 8; i++) {
			type(POINTS[i], values[i]);
		}
		type(R.id.txt_setting_data_name_value, "Window");
		click(R.id.btn_setting_data_save);
	}

	@Test
	public void createdEntrySavesItsTurnedPictureAndItsLine() throws IOException {
		createWithPhoto();
		// A new entry gets the default name "MyData 01", and the name field can be edited.
		assertEquals("MyData 01", text(R.id.txt_setting_data_name_value));
		assertTrue(settings.findViewById(R.id.txt_setting_data_name_value).isEnabled());
		// Turning right makes the 300x200 photo 200x300, the size the saved picture is checked
		// against below.
		click(R.id.btn_setting_data_rotate_right);

		// the point screen gets the very request the settings screen sent, and answers it
		click(R.id.btn_setting_data_point);
		// The request is passed to PointSetActivity unchanged, so the test covers the intent the
		// settings screen really builds.
		Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
		PointSetActivity points = Robolectric.buildActivity(PointSetActivity.class, request).setup().get();
		int[][] taps = {{100, 100}, {380, 120}, {400, 700}, {80, 650}};
		for (int[] tap : taps) {
			Device.touch(points, MotionEvent.ACTION_DOWN, tap[0], tap[1]);
			Device.touch(points, MotionEvent.ACTION_UP, tap[0], tap[1]);
		}
		points.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The point screen's result code and intent are fed back as the settings screen's activity
		// result, after which point 4's y shows the last tap's 650.
		shadowOf(settings).receiveResult(request, shadowOf(points).getResultCode(), shadowOf(points).getResultIntent());
		assertEquals("650", text(R.id.txt_setting_data_point_4_y));

		type(R.id.txt_setting_data_name_value, "Window");
		click(R.id.btn_setting_data_save);
		assertEquals(settings.getString(R.string.setting_dialog_msg_save_success), dialogMessage());
		// The saved picture is named by the entry name's hashCode followed by .png.
		String file = "Window".hashCode() + ".png";
		Bitmap saved = BitmapFactory.decodeFile(new File(pictures, file).getPath());
		// the 300x200 photo turned right: its top-left (red) quarter now at the top right
		assertEquals(200, saved.getWidth());
		assertEquals(300, saved.getHeight());
		assertEquals(Color.RED, saved.getPixel(150, 50));
		assertEquals(Color.BLUE, saved.getPixel(50, 50));
		assertEquals(Color.YELLOW, saved.getPixel(50, 250));
		assertTrue(Arrays.asList(saved("name-list").split(",")).contains("Window"));
		// The expected line holds 1, the file name and the scale pair 2.4~2.6666667, which equal
		// 480/200 and 800/300 for the 200x300 picture. The four tapped corners follow as x~y
		// pairs, then 2, false and a trailing comma.
		assertEquals("1," + file + ",2.4~2.6666667,100~100,380~120,400~700,80~650,2,false,", saved("Window"));
	}

	@Test
	public void saveRefusesEachBadInputWithItsDialogAndWritesNothing() throws IOException {
		createWithPhoto();
		// Each bad name gets its own dialog. The default name "MyData" is refused by name. A
		// comma, a tilde and an equals sign, the three characters that separate fields in the
		// saved line, are refused as invalid. An existing entry's name is refused as a duplicate.
		String[][] names = {{"MyData", settings.getString(R.string.setting_dlg_save_err_msg_def_name_pre) + " \"MyData\" "
				+ settings.getString(R.string.setting_dlg_save_err_msg_def_name_post)},
				{"Win,dow", settings.getString(R.string.setting_dlg_save_err_msg_invalide_value)},
				{"Win~dow", settings.getString(R.string.setting_dlg_save_err_msg_invalide_value)},
				{"Win=dow", settings.getString(R.string.setting_dlg_save_err_msg_invalide_value)},
				{"Data: Theater", settings.getString(R.string.setting_dlg_save_err_msg_duplicate_value)}};
		for (String[] name : names) {
			type(R.id.txt_setting_data_name_value, name[0]);
			click(R.id.btn_setting_data_save);
			assertEquals(name[1], dialogMessage());
		}
		type(R.id.txt_setting_data_name_value, "Window");
		// With a valid name, a coordinate that is not a number gives the point_err1 message.
		type(R.id.txt_setting_data_point_1_x, "left");
		click(R.id.btn_setting_data_save);
		assertEquals(settings.getString(R.string.setting_dlg_save_err_msg_point_err1), dialogMessage());
		type(R.id.txt_setting_data_point_1_x, "10");
		// point 4 is still -1/-1, as "create data" left it
		click(R.id.btn_setting_data_save);
		// Once point 1 is fixed, point 4 still at -1/-1 gives the point_err3 message instead.
		assertEquals(settings.getString(R.string.setting_dlg_save_err_msg_point_err3), dialogMessage());
		type(R.id.txt_setting_data_point_4_x, "10");
		type(R.id.txt_setting_data_point_4_y, "200");
		// With every field valid, only the unmounted storage stops the save.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(R.id.btn_setting_data_save);
		assertEquals(settings.getString(R.string.setting_dialog_msg_sd_mount_err), dialogMessage());

		// No refused save may leave a settings file or a picture behind.
		assertFalse(Device.SETTINGS.exists());
		assertTrue(!pictures.exists() || pictures.list().length == 0);
	}

	@Test
	public void deleteRemovesTheEntryAndItsPicture() throws IOException {
		// Saves a "Window" entry, picture included, so that there is something to delete.
		saveWindow();
		File picture = new File(pictures, "Window".hashCode() + ".png");
		assertTrue(picture.exists());
		select("Window");
		click(R.id.btn_setting_data_delete);
		assertEquals(settings.getString(R.string.setting_dialog_msg_delete_data), dialogMessage());
		// Delete removes the picture file, the entry's own line and its name in name-list.
		assertFalse(picture.exists());
		assertNull(saved("Window"));
		assertFalse(Arrays.asList(saved("name-list").split(",")).contains("Window"));

		// "create data" names no saved entry, so deleting it gives the not-have message.
		select("create data");
		click(R.id.btn_setting_data_delete);
		assertEquals(settings.getString(R.string.setting_dialog_msg_delete_not_have_err), dialogMessage());
	}
}
