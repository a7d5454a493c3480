/*
 * Robolectric checks of ImageResizer's scaling and cropping. They also check DummyAdapter, which
 * fills list rows from string arrays and calls its transformer for each row it builds.
 */
package de.calrirel.fundament.addon;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddonsTest {
	/** The top row's grey value of a crop from a 10 x 100 bitmap whose row y is grey y. */
	private static int cropTop(int height, int rule) {
		Bitmap rows = Bitmap.createBitmap(10, 100, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 100; y++) {
			for (int x = 0; x < 10; x++) {
				// Each row's grey level equals its y, so the red value of the crop's top pixel
				// names the source row where the crop began.
				rows.setPixel(x, y, Color.rgb(y, y, y));
			}
		}
		Bitmap crop = ImageResizer.cropHeight(rows, height, rule);
		assertEquals(height, crop.getHeight());
		return Color.red(crop.getPixel(0, 0));
	}

	@Test
	public void imageResizerScalesAndCrops() {
		Bitmap bitmap = Bitmap.createBitmap(101, 50, Bitmap.Config.ARGB_8888);
		// 101 × 0.5 = 50.5 is expected as 50, so the fraction is dropped.
		assertEquals(50, ImageResizer.scale(bitmap, 0.5f).getWidth());
		// 50 × 50 / 101 ≈ 24.75 is expected as 24; scaling to height 100 below doubles the width
		// to 202.
		assertEquals(24, ImageResizer.scaleToWidth(bitmap, 50).getHeight());
		assertEquals(202, ImageResizer.scaleToHeight(bitmap, 100).getWidth());

		// Height 100 cropped to 40 leaves 60 rows to drop: the top rule starts at 0, the centre at
		// 30, the bottom at 60, and the golden rule at 26.
		assertEquals(0, cropTop(40, ImageResizer.FROM_TOP));
		assertEquals(30, cropTop(40, ImageResizer.FROM_CENTER));
		assertEquals(60, cropTop(40, ImageResizer.FROM_BOTTOM));
		assertEquals(26, cropTop(40, ImageResizer.FROM_GOLDEN));
		// A rule that matches none of the constants starts the crop at the top.
		assertEquals(0, cropTop(40, 99));

		Bitmap cropped = ImageResizer.cropWidth(bitmap, 41, ImageResizer.FROM_CENTER);
		assertEquals(41, cropped.getWidth());
		// A target wider than the bitmap leaves the width at 101.
		assertEquals(101, ImageResizer.cropWidth(bitmap, 300, ImageResizer.FROM_CENTER).getWidth());
	}

	@Test
	public void dummyAdapterFillsRowsFromStringArrays() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final int[] transformed = new int[1];
		DummyAdapter adapter = new DummyAdapter(activity, android.R.layout.simple_list_item_2,
				new String[][] { { "a", "b" }, { "c", "d" } }, new int[] { android.R.id.text1, android.R.id.text2 },
				new DummyAdapter.DummyTransformer() {
					public void transformView(int position, View view, ViewGroup parent, Object data, long id) {
						transformed[0] += position + 1;
					}
				});
		assertEquals(2, adapter.getCount());
		View row = adapter.getView(1, null, null);
		assertEquals("c", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("d", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		assertEquals("a", ((TextView) adapter.getView(0, row, null).findViewById(android.R.id.text1)).getText().toString());
		// getView ran for positions 1 and 0, so the transformer added (1 + 1) + (0 + 1) = 3.
		assertEquals(3, transformed[0]);
	}
}
