package com.calmeto.safekeyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Exercises SafekeyboardDialog under Robolectric through its view tree alone. Keys are found by
 * ids 0 to 11, whose roles depend on orientation; other views are found by walking the content
 * tree in layout order. Helpers create a dialog whose callback records into the test's fields,
 * then read key labels, visible password points and window size. The tests cover both layouts,
 * random order, typing limits, the change-password mode, cancelling, custom resources and views,
 * copying the native library, and unit conversions.
 */
@RunWith(RobolectricTestRunner.class)
public class SafekeyboardDialogTest {
	private Activity activity;
	/**
	 * Counts onCancel calls over all dialogs of one test, so a second cancelled dialog brings it
	 * to 2.
	 */
	private int cancels;
	/**
	 * The last hex ciphertext passed to onPasswordEncryptFinish; the length argument is dropped.
	 */
	private String encrypted;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
	}

	/**
	 * Builds the dialog without showing it, so tests can call setters before show. Construction
	 * alone already places the native library in the files directory, which the copy test relies
	 * on.
	 */
	private SafekeyboardDialog create(boolean random, boolean isNextInit) {
		SafekeyboardDialog dialog = new SafekeyboardDialog(activity, random, isNextInit);
		dialog.setPasswordCallback(new SafekeyboardDialog.OnPasswordCallback() {
			@Override
			public void onPasswordEncryptFinish(String encryptData, int pwdLength) {
				encrypted = encryptData;
			}

			@Override
			public void onCancel() {
				cancels++;
			}
		});
		return dialog;
	}

	private SafekeyboardDialog show(boolean random, boolean isNextInit) {
		SafekeyboardDialog dialog = create(random, isNextInit);
		dialog.show();
		return dialog;
	}

	/** The labels of keys 0..11, space-separated. */
	private static String keys(SafekeyboardDialog dialog) {
		String labels = "";
		for (int id = 0; id < 12; id++) {
			labels += ((Button) dialog.findViewById(id)).getText() + " ";
		}
		// trim drops the space added after the last label.
		return labels.trim();
	}

	private static String sortedDigits(SafekeyboardDialog dialog) {
		// Removes every non-digit (the 删除 and 确认 labels and the spaces), so a full keypad leaves
		// exactly ten digits; any permutation of 0-9 sorts to 0123456789.
		char[] digits = keys(dialog).replaceAll("\\D", "").toCharArray();
		Arrays.sort(digits);
		return new String(digits);
	}

	private static void click(SafekeyboardDialog dialog, int... ids) {
		for (int id : ids) {
			dialog.findViewById(id).performClick();
		}
	}

	/** All views of the given type under the dialog's content, in layout order. */
	private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
		// Pre-order depth-first walk: a group is added before its children, which makes the first
		// TextView the prompt and the first ImageView the lock.
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		// The instanceof check in the loop condition keeps the cast from running on plain views,
		// which simply end the recursion.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			views(((ViewGroup) view).getChildAt(i), type, found);
		}
		return found;
	}

	private static <T extends View> List<T> views(SafekeyboardDialog dialog, Class<T> type) {
		return views(dialog.findViewById(android.R.id.content), type, new ArrayList<>());
	}

	/** The password points: every ImageView after the lock. */
	private static List<ImageView> points(SafekeyboardDialog dialog) {
		List<ImageView> images = views(dialog, ImageView.class);
		// Relies on the lock being the first ImageView in layout order; every ImageView after it
		// is a point.
		return images.subList(1, images.size());
	}

	private static long shownPoints(SafekeyboardDialog dialog) {
		return points(dialog).stream().filter(p -> p.getVisibility() == View.VISIBLE).count();
	}

	private static Button closeButton(SafekeyboardDialog dialog) {
		// Every key has a label, so the first Button with empty text is the image-only close
		// button; get throws if there is none.
		return views(dialog, Button.class).stream().filter(b -> b.getText().length() == 0)
				.findFirst().get();
	}

	private void assertScale(SafekeyboardDialog dialog, double scaleX, double scaleY) {
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		Display d = activity.getWindowManager().getDefaultDisplay();
		// The window size is the display size times the scale, truncated by the int cast: a
		// 480-pixel-wide display at 0.85 gives 408.
		assertEquals((int) (d.getWidth() * scaleX), p.width);
		assertEquals((int) (d.getHeight() * scaleY), p.height);
	}

	@Test
	public void portraitShowsPromptHiddenPointsAndDefaultKeypad() {
		SafekeyboardDialog dialog = show(false, false);
		assertEquals("请输入您的支付密码", views(dialog, TextView.class).get(0).getText().toString());
		assertNotNull(closeButton(dialog));
		assertEquals(6, points(dialog).size());
		assertEquals(0, shownPoints(dialog));
		// In the default order id 9 is delete, id 10 the 0 key and id 11 confirm, which stays
		// disabled until six digits are in.
		assertEquals("1 2 3 4 5 6 7 8 9 删除 0 确认", keys(dialog));
		assertFalse(dialog.findViewById(11).isEnabled());
		assertScale(dialog, 0.85, 0.55);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeUsesTwoRowsWithBoxesBesideThePrompt() {
		SafekeyboardDialog dialog = show(false, false);
		assertEquals("1 2 3 4 5 删除 6 7 8 9 0 确认", keys(dialog));
		assertScale(dialog, 0.85, 0.45);
		View prompt = views(dialog, TextView.class).get(0);
		// The point's third ancestor is the prompt's parent, so in landscape the boxes and the
		// prompt share one container.
		assertSame(prompt.getParent(), points(dialog).get(0).getParent().getParent().getParent());

		SafekeyboardDialog random = show(true, false);
		// Random landscape keys keep the two-row shape: five digits then delete, five digits then
		// confirm.
		assertTrue(keys(random).matches("(\\d ){5}删除 (\\d ){5}确认"));
		assertEquals("0123456789", sortedDigits(random));
	}

	@Test
	public void randomKeypadPlacesAPermutationOfTheTenDigits() {
		Set<String> orders = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			SafekeyboardDialog dialog = show(true, false);
			// Random order only moves digits: delete stays at id 9 and confirm at id 11.
			assertTrue(keys(dialog).matches("(\\d ){9}删除 \\d 确认"));
			assertEquals("0123456789", sortedDigits(dialog));
			orders.add(keys(dialog));
		}
		// With a uniform shuffle, three draws from 10! orders all match with odds of about one in
		// 1.3e13, so this fails only if the order never changes.
		assertTrue(orders.size() > 1);
	}

	@Test
	public void typingShowsPointsIgnoresASeventhDigitAndDeletes() throws Exception {
		SafekeyboardDialog dialog = show(false, false);
		View confirm = dialog.findViewById(11);
		// Ids 0-4 type 1 to 5 in the default layout.
		click(dialog, 0, 1, 2, 3, 4);
		assertEquals(5, shownPoints(dialog));
		assertFalse(confirm.isEnabled());
		// Id 5 makes the sixth digit and enables confirm; id 6 would be a seventh and is ignored.
		click(dialog, 5, 6);
		assertEquals(6, shownPoints(dialog));
		assertTrue(confirm.isEnabled());
		click(dialog, 9);
		assertEquals(5, shownPoints(dialog));
		assertFalse(confirm.isEnabled());
		// Id 10 appends 0 to 12345 and id 11 confirms, so the callback receives 123450 encrypted.
		click(dialog, 10, 11);
		assertEquals("123450", ExampleActivityTest.decrypt(encrypted));
	}

	@Test
	public void changePasswordStartsFullAndFirstDeleteClears() {
		// With isNextInit true the dialog opens with all six points shown, and the first delete
		// clears them all rather than one.
		SafekeyboardDialog dialog = show(false, true);
		assertEquals(6, shownPoints(dialog));
		click(dialog, 9);
		assertEquals(0, shownPoints(dialog));
		// After the clear, delete removes one digit again: two are typed and one is removed.
		click(dialog, 0, 1, 9);
		assertEquals(1, shownPoints(dialog));

		SafekeyboardDialog typedFirst = show(false, true);
		// A key pressed while all six points show adds nothing, and the delete after it still
		// clears everything.
		click(typedFirst, 0, 9);
		assertEquals(0, shownPoints(typedFirst));
		click(typedFirst, 1);
		assertEquals(1, shownPoints(typedFirst));
	}

	@Test
	public void closeButtonAndCancelCallOnCancel() {
		SafekeyboardDialog dialog = show(false, false);
		// The default close art is a two-state list, and both states hold decoded bitmaps.
		StateListDrawable art = (StateListDrawable) closeButton(dialog).getBackground();
		assertEquals(2, art.getStateCount());
		assertNotNull(((BitmapDrawable) art.getStateDrawable(0)).getBitmap());
		assertNotNull(((BitmapDrawable) art.getStateDrawable(1)).getBitmap());
		closeButton(dialog).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1, cancels);

		SafekeyboardDialog backed = show(false, false);
		// cancel, which the back key also triggers, reaches the same onCancel as the close button.
		backed.cancel();
		assertFalse(backed.isShowing());
		assertEquals(2, cancels);
	}

	private static void assertFrom(int resId, Drawable drawable) {
		// Robolectric's shadow records the resource id a drawable was loaded from, which
		// identifies it without comparing pixels.
		assertEquals(resId, shadowOf(drawable).getCreatedFromResId());
	}

	@Test
	public void customLookUsesTheAppsResources() {
		SafekeyboardDialog dialog = create(false, false);
		dialog.setLock(android.R.drawable.ic_lock_lock);
		dialog.setBg(android.R.drawable.dialog_holo_light_frame,
				android.R.drawable.dialog_holo_dark_frame);
		dialog.setPwdBg(android.R.drawable.editbox_background,
				android.R.drawable.presence_online);
		dialog.setKeySelector(android.R.drawable.btn_default,
				android.R.drawable.btn_default_small, android.R.drawable.btn_star);
		dialog.setKeyColorSelector(android.R.color.primary_text_dark,
				android.R.color.primary_text_light, android.R.color.tertiary_text_light);
		dialog.setCloseSelectorBg(android.R.drawable.ic_menu_close_clear_cancel);
		dialog.show();

		ViewGroup root = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content))
				.getChildAt(0);
		// The first setBg resource backs the root's first child and the second backs its second
		// child.
		assertFrom(android.R.drawable.dialog_holo_light_frame, root.getChildAt(0).getBackground());
		assertFrom(android.R.drawable.dialog_holo_dark_frame, root.getChildAt(1).getBackground());
		assertFrom(android.R.drawable.ic_lock_lock,
				views(dialog, ImageView.class).get(0).getDrawable());
		ImageView point = points(dialog).get(0);
		// setPwdBg's first resource backs each point's box and its second is the point image
		// itself.
		assertFrom(android.R.drawable.presence_online, point.getDrawable());
		assertFrom(android.R.drawable.editbox_background,
				((View) point.getParent()).getBackground());
		Button number = dialog.findViewById(0);
		Button delete = dialog.findViewById(9);
		// Number keys, delete and confirm each take their own setKeySelector resource, in argument
		// order.
		assertFrom(android.R.drawable.btn_default, number.getBackground());
		assertFrom(android.R.drawable.btn_default_small, delete.getBackground());
		assertFrom(android.R.drawable.btn_star, dialog.findViewById(11).getBackground());
		assertEquals(activity.getColorStateList(android.R.color.primary_text_dark).toString(),
				number.getTextColors().toString());
		assertEquals(activity.getColorStateList(android.R.color.primary_text_light).toString(),
				delete.getTextColors().toString());
		assertFrom(android.R.drawable.ic_menu_close_clear_cancel,
				closeButton(dialog).getBackground());
	}

	@Test
	public void customViewReplacesTheKeypad() {
		SafekeyboardDialog dialog = create(false, false);
		TextView custom = new TextView(activity);
		dialog.setCustomView(custom);
		dialog.show();
		// The custom view becomes the content's root and no keypad is built, so key id 0 is
		// absent.
		assertSame(custom, ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0));
		assertNull(dialog.findViewById(0));
	}

	@Test
	public void nativeLibraryIsCopiedOnceIntoTheFilesDir() throws Exception {
		// The asset under so/armeabi-v7a is the source copied to safekeyboard.so.
		byte[] lib = activity.getAssets().open("so/armeabi-v7a/safekeyboard.lib").readAllBytes();
		File so = new File(activity.getFilesDir(), "safekeyboard.so");
		// A truncated 100-byte file is written first, and constructing a dialog replaces it with
		// the full asset.
		Files.write(so.toPath(), Arrays.copyOf(lib, 100));
		create(false, false);
		assertArrayEquals(lib, Files.readAllBytes(so.toPath()));
		// Once the file is complete, a second construction leaves it untouched, which the
		// unchanged modification time of 1000 shows.
		assertTrue(so.setLastModified(1000));
		create(false, false);
		assertEquals(1000, so.lastModified());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void unitConversionsRoundToTheNearestPixel() {
		SafekeyboardDialog dialog = create(false, false);
		// At hdpi the density is 1.5: 5 dp is 7.5 px, rounded to 8, and 7 px is 4.67 dp, rounded
		// to 5. The sp pair gives the same results with the default font scale of 1.
		assertEquals(8, dialog.dip2px(5));
		assertEquals(5, dialog.px2dip(7));
		assertEquals(8, dialog.sp2px(5));
		assertEquals(5, dialog.px2sp(7));
	}
}
