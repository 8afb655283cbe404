/*
 * Drives ExampleActivity end to end under Robolectric. It clicks six digit keys of the random
 * keypad and then 确认. It checks that the dialog closed and that the shown text is the encrypted
 * password, which decrypts with the library's fixed key back to the typed digits, followed by the
 * length 6.
 */
package com.calmeto.safekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Six digits and 确认 hand the app the encrypted password and its length. */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {
	/** The key defined in src/main/jni/safekeyboard.c. */
	private static final byte[] KEY = "CalmetoSafeKey16".getBytes(StandardCharsets.US_ASCII);

	@Test
	public void confirmPassesTheEncryptedPasswordAndDismisses() throws Exception {
		ExampleActivity activity = Robolectric.setupActivity(ExampleActivity.class);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String typed = "";
		// Ids 0-8 and 10 are digit keys and 9 is delete, so these six ids always type six digits.
		// Each label is read before its click because the random order makes it unknown in
		// advance.
		for (int id : new int[] { 0, 4, 8, 10, 2, 6 }) {
			Button key = dialog.findViewById(id);
			typed += key.getText();
			key.performClick();
		}
		// Id 11 is 确认, which is enabled once six digits are in.
		dialog.findViewById(11).performClick();

		assertFalse(dialog.isShowing());
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The activity joins the ciphertext and length with one space; lower-case hex never
		// contains a space, so the split gives exactly two parts.
		String[] shown = ((TextView) content.getChildAt(0)).getText().toString().split(" ");
		assertEquals(typed, decrypt(shown[0]));
		assertEquals("6", shown[1]);
	}

	/** Decrypts the library's lower-case hex AES-128-ECB output. */
	static String decrypt(String hex) throws Exception {
		// The library's output must already be lower case.
		assertEquals(hex.toLowerCase(), hex);
		// Six ASCII digits fill one 16-byte block with ten bytes of padding, and PKCS5 unpadding
		// strips them.
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return new String(aes.doFinal(HexFormat.of().parseHex(hex)), StandardCharsets.US_ASCII);
	}
}
