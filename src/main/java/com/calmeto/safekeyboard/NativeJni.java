/*
 * Loads the native library from the app's files directory, which has to happen before either
 * native method, the random digit order or the password encryption, can be called.
 */
package com.calmeto.safekeyboard;

import android.content.Context;

import java.io.File;

/** NDK加密JNI封装 */
public class NativeJni {
	/** 加载copyLib复制到files目录的safekeyboard.so */
	public static void load(Context context) {
		System.load(new File(context.getFilesDir(), "safekeyboard.so")
				.getAbsolutePath());
	}

	/** 0-9十个数字的随机排列 */
	public static native int[] getRandomKey();

	/** AES-128-ECB加密密码，返回小写十六进制 */
	public static native String encrypt(String password);
}
