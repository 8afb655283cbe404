/*
 * Opens a random-order payment keypad as soon as the activity starts. The callback writes its
 * result into the activity's only view: the encrypted password and its length, or 取消 when the user
 * cancels.
 */
package com.calmeto.safekeyboard;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** 示例：应用打开支付密码键盘，显示加密结果 */
public class ExampleActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final TextView result = new TextView(this);
		setContentView(result);

		// true asks for random digit order; false opens with empty points rather than the
		// pre-filled change-password state.
		SafekeyboardDialog dialog = new SafekeyboardDialog(this, true, false);
		dialog.setPasswordCallback(new SafekeyboardDialog.OnPasswordCallback() {
			@Override
			public void onPasswordEncryptFinish(String encryptData, int pwdLength) {
				result.setText(encryptData + " " + pwdLength);
			}

			@Override
			public void onCancel() {
				result.setText("取消");
			}
		});
		dialog.show();
	}
}
