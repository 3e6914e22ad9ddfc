package com.sollaza.android.livelivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private LiveLiveWallpaperSettings settings;

	@Before
	public void open() {
		Device.install();
		settings = Robolectric.buildActivity(LiveLiveWallpaperSettings.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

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
		assertEquals("5", ((EditText) settings.findViewById(R.id.txt_setting_num_value)).getText().toString());
		org.junit.Assert.assertArrayEquals(new String[] {"Data: My Room", "Data: Theater", "Data: Nexus One",
				"Data: Three Quarters", "Data: Full Camera"}, orderTable());
	}
}
