/*
 * Shows a six-digit PIN pad as a dialog and passes the entered digits, run through
 * NativeJni.encrypt, to a callback. The constructor copies a per-ABI native library from assets
 * into private storage, calls NativeJni.load, reads the screen orientation once and fills the
 * digit grid, optionally from NativeJni.getRandomKey. onCreate either installs a custom view or
 * builds the layout in code, using resource ids from the setters or, where an id is still -1,
 * drawables built from layered gradients. Clicks are told apart by button label: digits append to
 * mPassword, delete trims it, and confirm encrypts and dismisses. The confirm key is enabled only
 * while the sixth point is visible. onClick and cancel call mCallback without a check, so
 * setPasswordCallback has to come first.
 */
package com.calmeto.safekeyboard;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds six point views, one per password box, and twelve key buttons, all created by initView.
 * Resource ids set through the setters are read only while the layout is built in onCreate.
 */
public class SafekeyboardDialog extends Dialog implements View.OnTouchListener,
		View.OnClickListener {
	/** 保存密码控件 */
	private ImageView[] mIvPwdPoint;
	/** 数字、删除、确认控件 */
	private Button[] mBtnPwdKey;
	/** 右上角关闭控件 */
	private Button mBtnClose;
	/** 当前Window */
	private Window mWindow;
	/** 当前上下文 */
	private Context mContext;

	/** 控件ID标记，不要随意改动 */
	private int mButtonId = 0;

	/** 输入的密码 */
	private String mPassword = "";
	/** 随机生成的数字 */
	private int[][] mNumbers;
	/** 是否正向 */
	private boolean mIsPortrait = true;
	/** 再次进入设置密码，第一次点击删除键会把密码清空 */
	private boolean mIsFirst = true;
	/** 是否是再次进入设置密码控件 */
	private boolean mChangePwd = false;

	/** 回调函数，密码加密结束后，把加密结果返回给调用 */
	private OnPasswordCallback mCallback;
	/** 锁的资源id */
	private int mLockResId = -1;
	/** 键盘的上半部分的背景id */
	private int mTopBgResId = -1;
	/** 键盘的下半部分的背景id */
	private int mBottomBgResId = -1;
	/** 输入密码框空白部分资源id */
	private int mPwdResId = -1;
	/** 输入密码框填充部分资源id */
	private int mPwdInputResId = -1;
	/** 数字键选择器资源id */
	private int mNumberKeySelectorResId = -1;
	/** 删除键选择器资源id */
	private int mDelKeySelectorResId = -1;
	/** 确认键选择器资源id */
	private int mOkKeySelectorResId = -1;
	/** 关闭按钮选择器资源id */
	private int mCloseSelectorResId = -1;
	/** 数字键颜色选择器资源id */
	private int mNumberKeyColorSelectorResId = -1;
	/** 删除键颜色选择器资源id */
	private int mDelKeyColorSelectorResId = -1;
	/** 确认键颜色选择器资源id */
	private int mOkKeyColorSelectorResId = -1;
	/** 自定义View */
	private View mContentView;

	/** NDK加密JNI封装 */
	private final static String SO = "safekeyboard.so";
	/**
	 * The asset is read under the LIB name and written to the app files directory under the SO
	 * name.
	 */
	private final static String LIB = "safekeyboard.lib";

	/** 半径 */
	private static final float RADIUS = (float) (Math.sqrt(2.0) * 60.0);
	/** 圆角半径 */
	private static final float RAD = 10;
	/**
	 * Each array holds four x/y radius pairs in GradientDrawable.setCornerRadii order: top-left,
	 * top-right, bottom-right, bottom-left. ROUND_TOP rounds only the first two corners, and
	 * ROUND_BOTTOM only the last two.
	 */
	private static final float[] RADII_ROUND = new float[] { RAD, RAD, RAD,
			RAD, RAD, RAD, RAD, RAD };
	private static final float[] RADII_ROUND_TOP = new float[] { RAD, RAD, RAD,
			RAD, 0, 0, 0, 0 };
	private static final float[] RADII_ROUND_BOTTOM = new float[] { 0, 0, 0, 0,
			RAD, RAD, RAD, RAD };

	/** 按钮的状态（按下、普通、不能点击）标记 */
	private final static int BTN_NORMAL = 0x1;
	/**
	 * These values are row indexes into a color table, not flags. createButtonBG reads rows state
	 * and state+1, so NORMAL uses rows 1 and 2, PRESS uses rows 3 and 4, and DISABLE uses rows 5
	 * and 6. Row 0 is always the outer border.
	 */
	private final static int BTN_PRESS = 0x3;
	private final static int BTN_DISABLE = 0x5;
	/** 灰色按钮的颜色 */
	private static final int[][] grayColor = {
			{ 0xff747384, 0xff5a596c },
			{ 0xffffffff, 0xffc9c8cf },
			{ 0xffececee, 0xffe7e7ea, 0xffdfdfe3, 0xffd9d9dd, 0xffd5d5da },
			{ 0xff9f9eaa, 0xff828192 },
			{ 0xff757485, 0xff787787, 0xff7b7a8a, 0xff8c8b9a, 0xff9695a3 },
			{ 0xffececee, 0xffededef }, { 0xffd4d4d9, 0xffd8d8dd, 0xffe0e0e3,
					0xffe7e7ea, 0xffececee } };
	/** 蓝色按钮的颜色 */
	private static final int[][] blueColor = {
			{ 0xff338cca, 0xff0463a6 },
			{ 0xffb0e2fb, 0xff0581c1 },
			{ 0xff54bef4, 0xff45b4ed, 0xff2da5e3, 0xff1294d8, 0xff038bd1 },
			{ 0xff86c7e9, 0xff1b8fcb },
			{ 0xff028ad1, 0xff1093d7, 0xff2aa4e2, 0xff46b5ee, 0xff56bff5 } };

	/**
	 * random picks shuffled digits over the fixed 1-9,0 layout. isNextInit marks a re-entry, in
	 * which all six points start visible and the first delete clears them.
	 */
	public SafekeyboardDialog(Context context, boolean random, boolean isNextInit) {
		super(context);
		mContext = context;
		mWindow = this.getWindow();
		mIvPwdPoint = new ImageView[6];
		mBtnPwdKey = new Button[12];
		mChangePwd = isNextInit;
		// Runs before NativeJni.load and before the NativeJni.getRandomKey call inside
		// initRandomNumber.
		copyLib();
		/** NDK加密JNI封装 */
		NativeJni.load(context);
		// Orientation is read only here. Any value other than landscape, such as undefined, keeps
		// the portrait default. Because initRandomNumber and initView both depend on mIsPortrait,
		// this must come before them.
		Configuration cf = context.getResources().getConfiguration();
		int ori = cf.orientation;
		/** 获取屏幕方向 */
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			mIsPortrait = false;
		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
			mIsPortrait = true;
		}
		/** 初始化随机数 */
		initRandomNumber(random);
	}

	/**
	 * Copies assets/so/<abi>/safekeyboard.lib into the app's private files dir as safekeyboard.so.
	 * If a file with that name and the asset's size is already there, nothing is copied, so a whole
	 * copy is never replaced.
	 */
	private void copyLib() {
		File file = mContext.getFilesDir();
		String asset = "so" + File.separator + getCPU() + File.separator + LIB;
		boolean isCopy = true;
		String[] files = file.list();
		// This scan only decides whether the file is already present. If no entry matches SO,
		// isCopy stays true and a fresh copy is made.
		for (int i = 0; i < files.length; i++) {
			if (files[i].equals(SO)) {
				// A copy that an earlier copy left empty or truncated is replaced.
				try {
					InputStream lib = mContext.getAssets().open(asset);
					// The size of the stored file is compared with what the asset stream reports
					// as available.
					isCopy = new File(file, SO).length() != lib.available();
					lib.close();
				} catch (IOException e) {
					// If the asset cannot be opened, no copy is attempted and the existing file is
					// kept.
					isCopy = false;
				}
				break;
			}
		}
		// On a read or write failure the partial copy is deleted and the error printed. The method
		// returns normally either way.
		if (isCopy) {
			InputStream in = null;
			OutputStream out = null;
			try {
				int byteread = 0;
				// openFileOutput with MODE_PRIVATE truncates any existing file of that name before
				// the new bytes are written.
				out = mContext.openFileOutput(SO,
						Context.MODE_PRIVATE);
				in = mContext.getAssets().open(asset);
				byte[] buffer = new byte[1024];
				// Copies in 1 KB chunks, writing only the byteread bytes of each chunk, so a short
				// final read does not write stale buffer contents.
				while ((byteread = in.read(buffer)) != -1) {
					out.write(buffer, 0, byteread);
				}
			} catch (IOException e) {
				mContext.deleteFile(SO);
				e.printStackTrace();
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Maps Build.CPU_ABI to the asset folder name by substring. The order of checks matters:
	 * "x86_64" matches "x86" and "mips64" matches "mips". Anything without these substrings, such
	 * as "arm64-v8a", falls through to "armeabi".
	 */
	private String getCPU() {
		String cpu = Build.CPU_ABI;
		if (cpu.contains("mips")) {
			return "mips";
		} else if (cpu.contains("x86")) {
			return "x86";
		} else if (cpu.contains("armeabi-v7a")) {
			return "armeabi-v7a";
		} else {
			return "armeabi";
		}
	}

	public void setCustomView(View custom) {
		mContentView = custom;
	}

	/**
	 * Portrait uses a 4x3 grid and landscape a 2x6 grid. Cells that later become delete or confirm
	 * still hold a number but are never labelled with it.
	 */
	private void initRandomNumber(boolean random) {
		int count = 0;
		/** 获取随机数 */
		int[] numbers = NativeJni.getRandomKey();
		if (mIsPortrait) {
			/** 默认数字 */
			mNumbers = new int[][] { { 1, 2, 3 }, { 4, 5, 6 }, { 7, 8, 9 },
					{ 0, 0, 0 } };
		} else {
			/** 默认数字 */
			mNumbers = new int[][] { { 1, 2, 3, 4, 5, 0 }, { 6, 7, 8, 9, 0, 0 } };
		}
		// count stops at 9, so at most ten distinct entries are read. Portrait fills twelve cells:
		// cells 1 to 9 take numbers[0..8], and (3,0), (3,1) and (3,2) all take numbers[9]. Only
		// (3,1) is shown as a digit. Landscape fills ten cells, columns 0 to 4, with
		// numbers[0..9], and column 5 keeps its defaults.
		if (random) {
			/** 将默认数字替换成随机数字 */
			for (int i = 0; i < (mIsPortrait ? 4 : 2); i++) {
				for (int j = 0; j < (mIsPortrait ? 3 : 5); j++) {
					mNumbers[i][j] = numbers[count];
					if (count < 9) {
						count++;
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window.requestFeature must run before any content is set, so this call precedes
		// setContentView.
		setDialogFeature();

		// A custom view replaces the built layout entirely. The point and key arrays are filled
		// only by initView.
		if (mContentView != null) {
			setContentView(mContentView);
		} else {
			/**
			 * 创建控件
			 */
			initView();
		}
		/** 设置Dialog自定义大小 */
		if (mIsPortrait) {
			// Sets the window to 85% of the display width, and to 55% of its height in portrait or
			// 45% in landscape.
			setDialogScale(0.85, 0.55);
		} else {
			setDialogScale(0.85, 0.45);
		}
	}

	private void setDialogFeature() {
		mWindow.requestFeature(Window.FEATURE_NO_TITLE);
		mWindow.setBackgroundDrawableResource(android.R.color.transparent);
	}

	/**
	 * 设置Dialog大小
	 */
	private void setDialogScale(double scaleX, double scaleY) {
		WindowManager m = mWindow.getWindowManager();
		Display d = m.getDefaultDisplay();
		android.view.WindowManager.LayoutParams p = mWindow.getAttributes();
		// Example: on a 1080x1920 display in portrait, the window becomes 918 px wide and 1056 px
		// high.
		p.height = (int) (d.getHeight() * scaleY);
		p.width = (int) (d.getWidth() * scaleX);
		mWindow.setAttributes(p);
	}

	/**
	 * 创建控件
	 */
	@SuppressWarnings("deprecation")
	private void initView() {
		/** 创建根布局 */
		LinearLayout root = new LinearLayout(mContext);
		LinearLayout.LayoutParams lproot = new LinearLayout.LayoutParams(
				MATCH_PARENT, MATCH_PARENT);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(lproot);

		LinearLayout top = new LinearLayout(mContext);
		LinearLayout.LayoutParams lpTop = new LinearLayout.LayoutParams(
				MATCH_PARENT, WRAP_CONTENT);
		/** 设置背景 */
		if (mTopBgResId != -1) {
			top.setBackgroundResource(mTopBgResId);
		} else {
			top.setBackgroundDrawable(createDialogBGTop());
		}
		top.setOrientation(LinearLayout.VERTICAL);
		root.addView(top, lpTop);

		RelativeLayout topLine1 = new RelativeLayout(mContext);
		LinearLayout.LayoutParams lpTopLine1 = new LinearLayout.LayoutParams(
				MATCH_PARENT, WRAP_CONTENT);
		lpTopLine1.gravity = Gravity.CENTER_HORIZONTAL;
		top.addView(topLine1, lpTopLine1);

		LinearLayout llTmp = new LinearLayout(mContext);
		RelativeLayout.LayoutParams lpTmpT = new RelativeLayout.LayoutParams(
				WRAP_CONTENT, WRAP_CONTENT);
		// Only in portrait is the lock and prompt group centered. In landscape it stays at the
		// top-left, and the password boxes are added into the same row.
		if (mIsPortrait) {
			lpTmpT.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		}
		topLine1.addView(llTmp, lpTmpT);

		/** 创建锁图标 */
		ImageView ivLock = new ImageView(mContext);
		if (mLockResId != -1) {
			ivLock.setImageResource(mLockResId);
		} else {
			// Without a lock resource, the ImageView has no image and is disabled.
			ivLock.setEnabled(false);
		}
		LinearLayout.LayoutParams lpLock = new LinearLayout.LayoutParams(
				WRAP_CONTENT, WRAP_CONTENT);
		lpLock.gravity = Gravity.CENTER_VERTICAL;
		if (mIsPortrait) {
			lpLock.topMargin = dip2px(5);
		} else {
			lpLock.topMargin = dip2px(5);
		}
		llTmp.addView(ivLock, lpLock);

		/** 创建输入密码提示文字 */
		TextView tvInput = new TextView(mContext);
		tvInput.setText("请输入您的支付密码");
		tvInput.setTextColor(Color.parseColor("#747384"));
		tvInput.setTextSize(18);
		LinearLayout.LayoutParams lpInput = new LinearLayout.LayoutParams(
				WRAP_CONTENT, WRAP_CONTENT);
		lpInput.gravity = Gravity.CENTER_VERTICAL;
		lpInput.leftMargin = dip2px(10);
		lpLock.gravity = Gravity.CENTER_VERTICAL;
		if (mIsPortrait) {
			lpInput.topMargin = dip2px(5);
		} else {
			lpInput.topMargin = dip2px(5);
		}
		llTmp.addView(tvInput, lpInput);

		/** 创建关闭按钮 */
		mBtnClose = new Button(mContext);
		if (mCloseSelectorResId != -1) {
			mBtnClose.setBackgroundResource(mCloseSelectorResId);
		} else {
			mBtnClose
					.setBackgroundDrawable(createCloseIcon((Activity) mContext));
		}
		mBtnClose.setOnClickListener(this);
		RelativeLayout.LayoutParams lpClose = new RelativeLayout.LayoutParams(
				dip2px(30), dip2px(30));
		lpClose.rightMargin = dip2px(5);
		lpClose.topMargin = dip2px(5);
		lpClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lpClose.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		topLine1.addView(mBtnClose, lpClose);

		LinearLayout topLine2 = new LinearLayout(mContext);
		topLine2.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lpTopLine2 = new LinearLayout.LayoutParams(
				WRAP_CONTENT, WRAP_CONTENT);
		if (mIsPortrait) {
			lpTopLine2.topMargin = dip2px(15);
			lpTopLine2.bottomMargin = dip2px(15);
		} else {
			lpTopLine2.topMargin = dip2px(15);
			lpTopLine2.bottomMargin = dip2px(15);
		}

		// In portrait the six boxes sit on their own centered row below the prompt. In landscape
		// they sit in llTmp to the right of the prompt text.
		if (mIsPortrait) {
			lpTopLine2.gravity = Gravity.CENTER_HORIZONTAL;
			top.addView(topLine2, lpTopLine2);
		} else {
			lpTopLine2.gravity = Gravity.CENTER_VERTICAL;
			llTmp.addView(topLine2, lpTopLine2);
		}

		// Each 30dp box is a RelativeLayout, with its 15dp point centered inside it.
		for (int i = 0; i < mIvPwdPoint.length; i++) {
			RelativeLayout rlTmp = new RelativeLayout(mContext);
			if (mPwdResId != -1) {
				rlTmp.setBackgroundResource(mPwdResId);
			} else {
				rlTmp.setBackgroundDrawable(createInputBoxBG());
			}
			LinearLayout.LayoutParams lpTmp = new LinearLayout.LayoutParams(
					dip2px(30), dip2px(30));
			lpTmp.leftMargin = dip2px(5);
			lpTmp.rightMargin = dip2px(5);
			topLine2.addView(rlTmp, lpTmp);

			mIvPwdPoint[i] = new ImageView(mContext);
			if (mPwdInputResId != -1) {
				mIvPwdPoint[i].setImageResource(mPwdInputResId);
			} else {
				mIvPwdPoint[i].setImageDrawable(createBlackPoint());
			}
			// On re-entry all six points start visible as placeholders, while mPassword is still
			// empty.
			mIvPwdPoint[i].setVisibility(mChangePwd ? View.VISIBLE
					: View.INVISIBLE);
			RelativeLayout.LayoutParams lpPwdPoint = new RelativeLayout.LayoutParams(
					dip2px(15), dip2px(15));
			lpPwdPoint.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			rlTmp.addView(mIvPwdPoint[i], lpPwdPoint);
		}

		LinearLayout bottom = new LinearLayout(mContext);
		LinearLayout.LayoutParams lpBottom = new LinearLayout.LayoutParams(
				MATCH_PARENT, WRAP_CONTENT);
		if (mBottomBgResId != -1) {
			bottom.setBackgroundResource(mBottomBgResId);
		} else {
			bottom.setBackgroundDrawable(createDialogBGBottom());
		}
		bottom.setOrientation(LinearLayout.VERTICAL);
		root.addView(bottom, lpBottom);

		// Rows get 5dp outer padding at the top of the first row and the bottom of the last row,
		// and 2dp between rows. Each row has weight 1, so the rows share the height of the bottom
		// half equally.
		for (int i = 0; i < (mIsPortrait ? 4 : 2); i++) {
			LinearLayout keyboard = new LinearLayout(mContext);
			if (i == 0) {
				keyboard.setPadding(dip2px(5), dip2px(5), dip2px(5), dip2px(2));
			} else {
				if (mIsPortrait ? (i == 3) : (i == 1)) {
					keyboard.setPadding(dip2px(5), dip2px(2), dip2px(5),
							dip2px(5));
				} else {
					keyboard.setPadding(dip2px(5), dip2px(2), dip2px(5),
							dip2px(2));
				}
			}

			LinearLayout.LayoutParams lpKeyboard = new LinearLayout.LayoutParams(
					MATCH_PARENT, WRAP_CONTENT);
			lpKeyboard.weight = 1;
			keyboard.setOrientation(LinearLayout.HORIZONTAL);

			// Each cell has weight 1, so the keys share the row width equally: three per row in
			// portrait, six in landscape.
			for (int j = 0; j < (mIsPortrait ? 3 : 6); j++) {
				RelativeLayout rlTmp2 = new RelativeLayout(mContext);
				rlTmp2.setPadding(dip2px(5), 0, dip2px(5), 0);
				LinearLayout.LayoutParams lpTmp2 = new LinearLayout.LayoutParams(
						MATCH_PARENT, WRAP_CONTENT);
				lpTmp2.weight = 1;
				keyboard.addView(rlTmp2, lpTmp2);

				/** 按钮 */
				mBtnPwdKey[mButtonId] = new Button(mContext);
				/** View的Id从0开始 */
				mBtnPwdKey[mButtonId].setId(mButtonId);
				mBtnPwdKey[mButtonId].setOnClickListener(this);

				RelativeLayout.LayoutParams lpButton = new RelativeLayout.LayoutParams(
						MATCH_PARENT, MATCH_PARENT);
				// onClick recognizes delete and confirm only by their label text, so these labels
				// and the digit labels must stay distinct.
				if (mIsPortrait ? ((i == 3) && (j == 0)) : ((i == 0) && (j == 5))) {
					mBtnPwdKey[mButtonId].setText("删除");
					mBtnPwdKey[mButtonId].setTextSize(20);
					if (mDelKeyColorSelectorResId != -1) {
						mBtnPwdKey[mButtonId]
								.setTextColor(mContext.getResources()
										.getColorStateList(
												mDelKeyColorSelectorResId));
					} else {
						mBtnPwdKey[mButtonId]
								.setTextColor(createGrayButtonTextSelector());
					}

					if (mDelKeySelectorResId != -1) {
						mBtnPwdKey[mButtonId]
								.setBackgroundResource(mDelKeySelectorResId);
					} else {
						mBtnPwdKey[mButtonId]
								.setBackgroundDrawable(createGrayButtonSelector());
					}
				} else if (mIsPortrait ? ((i == 3) && (j == 2))
						: ((i == 1) && (j == 5))) {
					mBtnPwdKey[mButtonId].setText("确认");
					mBtnPwdKey[mButtonId].setTextSize(20);
					if (mOkKeyColorSelectorResId != -1) {
						mBtnPwdKey[mButtonId]
								.setTextColor(mContext.getResources()
										.getColorStateList(
												mOkKeyColorSelectorResId));
					} else {
						mBtnPwdKey[mButtonId].setTextColor(Color.WHITE);
					}

					// Confirm starts disabled. setPwdPoint enables it once six digits have been
					// entered.
					mBtnPwdKey[mButtonId].setEnabled(false);
					if (mOkKeySelectorResId != -1) {
						mBtnPwdKey[mButtonId]
								.setBackgroundResource(mOkKeySelectorResId);
					} else {
						mBtnPwdKey[mButtonId]
								.setBackgroundDrawable(createBlueButtonSelector());
					}
				} else {
					// The label is the grid digit. onClick appends this text to mPassword.
					mBtnPwdKey[mButtonId].setText(""
							+ mNumbers[i][j]);
					mBtnPwdKey[mButtonId].setTextSize(20);

					if (mNumberKeyColorSelectorResId != -1) {
						mBtnPwdKey[mButtonId]
								.setTextColor(mContext.getResources()
										.getColorStateList(
												mNumberKeyColorSelectorResId));
					} else {
						mBtnPwdKey[mButtonId]
								.setTextColor(createGrayButtonTextSelector());
					}
					if (mNumberKeySelectorResId != -1) {
						mBtnPwdKey[mButtonId]
								.setBackgroundResource(mNumberKeySelectorResId);
					} else {
						mBtnPwdKey[mButtonId]
								.setBackgroundDrawable(createGrayButtonSelector());
					}
				}
				lpButton.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				rlTmp2.addView(mBtnPwdKey[mButtonId], lpButton);
				mButtonId++;
			}
			bottom.addView(keyboard, lpKeyboard);
		}

		setContentView(root);
	}

	public int dip2px(float dpValue) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel for positive input. Example: at density 2.75, 5dp
		// gives 13.75 + 0.5 = 14.25, which becomes 14 px.
		return (int) (dpValue * scale + 0.5f);
	}

	public int px2dip(float pxValue) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		// This is the inverse of dip2px and rounds the same way.
		return (int) (pxValue / scale + 0.5f);
	}

	public int px2sp(float pxValue) {
		final float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / fontScale + 0.5f);
	}

	public int sp2px(float spValue) {
		final float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes every touch event delivered to this listener.
		return true;
	}

	@Override
	public void cancel() {
		super.cancel();
		// Runs after the default cancel, for example from the back key. The close button calls
		// dismiss rather than cancel, so it reports onCancel itself.
		mCallback.onCancel();
	}

	@Override
	public void onClick(View v) {
		Button button = ((Button) v);
		// The close button is matched by identity. Every other view is handled as a key button by
		// its label.
		if (v == mBtnClose) {
			dismiss();
			mCallback.onCancel();
		} else if (button.getText().toString().equals("确认")) {
			// The length is taken before mPassword is set to null, so the callback gets the
			// original digit count.
			String encryptData = NativeJni.encrypt(mPassword);
			mCallback
					.onPasswordEncryptFinish(encryptData, mPassword.length());
			mPassword = null;
			dismiss();
		} else if (button.getText().toString().equals("删除")) {
			// On the first delete after re-entering, before any digit, the six placeholder points
			// are cleared. mPassword is still empty, so nothing is removed from it.
			if (mIsFirst && mChangePwd) {
				setPwdPoint(0);
				mIsFirst = false;
			} else if (mPassword.length() > 0) {
				// Example: "123" becomes "12", and points 0 and 1 stay visible.
				mPassword = mPassword.substring(0, mPassword.length() - 1);
				setPwdPoint(mPassword.length());
			}
		} else {
			// A seventh digit is ignored once all six boxes are filled.
			if (mPassword.length() < mIvPwdPoint.length) {
				mPassword += button.getText().toString();
				setPwdPoint(mPassword.length());
				// Any digit ends the first-delete rule, so later deletes remove digits normally.
				mIsFirst = false;
			}
		}
	}

	private void setPwdPoint(int length) {
		// Example: with length 4, points 0 to 3 are shown and points 4 and 5 are hidden.
		for (int i = 0; i < mIvPwdPoint.length; i++) {
			if (i < length) {
				mIvPwdPoint[i].setVisibility(View.VISIBLE);
			} else {
				mIvPwdPoint[i].setVisibility(View.INVISIBLE);
			}
		}
		// The last key index is confirm in both layouts, so confirm is enabled exactly when the
		// sixth point is visible, that is when length is at least 6.
		if (mIvPwdPoint[mIvPwdPoint.length - 1].getVisibility() == View.VISIBLE) {
			mBtnPwdKey[mBtnPwdKey.length - 1].setEnabled(true);
		} else {
			mBtnPwdKey[mBtnPwdKey.length - 1].setEnabled(false);
		}
	}

	/** 设置锁图标 */
	public void setLock(int resId) {
		// Like the other setters, this only takes effect if called before the dialog is first
		// shown, because initView reads it during onCreate.
		mLockResId = resId;
	}

	/** 设置背景 */
	public void setBg(int topResId, int bottomResId) {
		// Either id may stay -1, in which case that half gets its built-in gradient background.
		mTopBgResId = topResId;
		mBottomBgResId = bottomResId;
	}

	/** 设置按键的背景色 */
	public void setKeySelector(int numberKeySelectorResId,
			int delKeySelectorResId, int okKeySelectorResId) {
		// Each id left at -1 falls back to the built-in gray or blue selector for that key type.
		mNumberKeySelectorResId = numberKeySelectorResId;
		mDelKeySelectorResId = delKeySelectorResId;
		mOkKeySelectorResId = okKeySelectorResId;
	}

	/** 设置按键的字体颜色 */
	public void setKeyColorSelector(int numberKeyColorSelectorResId,
			int delKeyColorSelectorResId, int okKeyColorSelectorResId) {
		// With -1, digits and delete use the gray text selector and confirm uses plain white.
		mNumberKeyColorSelectorResId = numberKeyColorSelectorResId;
		mDelKeyColorSelectorResId = delKeyColorSelectorResId;
		mOkKeyColorSelectorResId = okKeyColorSelectorResId;
	}

	/**
	 * 设置密码输入框背景
	 * 
	 * @param passwordEmptyResId
	 *            输入框空白处背景
	 * @param passwordInputResId
	 *            输入框填充点背景
	 */
	public void setPwdBg(int passwordEmptyResId, int passwordInputResId) {
		// The empty id is a box background and the input id is the image of its point. Either id
		// may stay -1 to use the drawn default.
		mPwdResId = passwordEmptyResId;
		mPwdInputResId = passwordInputResId;
	}

	/** 设置叉子按钮状态 */
	public void setCloseSelectorBg(int closeSelectorResId) {
		// With -1, the close icon is built from embedded PNG bytes, which requires an Activity
		// context.
		mCloseSelectorResId = closeSelectorResId;
	}

	/** 设置加密完成后的回调 */
	public void setPasswordCallback(OnPasswordCallback onPasswordCallback) {
		// onCancel is called on both the close button and cancel. onPasswordEncryptFinish is
		// called on confirm.
		mCallback = onPasswordCallback;
	}

	/**
	 * 创建对话框上半部分属性
	 * 
	 * @return LayerDrawable
	 */
	private LayerDrawable createDialogBGTop() {
		GradientDrawable[] mBg = new GradientDrawable[2];
		mBg[0] = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
				0xffb3b3c3, 0xffa2a2b2 });
		mBg[0].setShape(GradientDrawable.RECTANGLE);
		mBg[0].setGradientRadius(RADIUS);
		mBg[0].setCornerRadii(RADII_ROUND_TOP);

		mBg[1] = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
				0xfffafafa, 0xffededef });
		mBg[1].setShape(GradientDrawable.RECTANGLE);
		mBg[1].setGradientRadius(RADIUS);
		mBg[1].setCornerRadii(RADII_ROUND_TOP);

		LayerDrawable layerList = new LayerDrawable(mBg);
		// Layer 1 is inset 1 px on the left, top and right but not at the bottom, so layer 0 shows
		// as a border on three sides only.
		layerList.setLayerInset(1, 1, 1, 1, 0);
		return layerList;
	}

	/**
	 * 创建对话框下半部分属性
	 * 
	 * @return LayerDrawable
	 */
	private LayerDrawable createDialogBGBottom() {
		GradientDrawable[] mBg = new GradientDrawable[2];
		mBg[0] = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
				0xff747384, 0xff5a596c });
		mBg[0].setShape(GradientDrawable.RECTANGLE);
		mBg[0].setGradientRadius(RADIUS);
		mBg[0].setCornerRadii(RADII_ROUND_BOTTOM);

		mBg[1] = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
				0xff9f9eab, 0xff9f9eab });
		mBg[1].setShape(GradientDrawable.RECTANGLE);
		mBg[1].setGradientRadius(RADIUS);
		mBg[1].setCornerRadii(RADII_ROUND_BOTTOM);

		LayerDrawable layerList = new LayerDrawable(mBg);
		// Here the inset covers all four sides, so the border surrounds the whole bottom half.
		layerList.setLayerInset(1, 1, 1, 1, 1);
		return layerList;
	}

	/**
	 * 创建关闭按钮selector器
	 * 
	 * @param mActivity
	 * @return StateListDrawable
	 */
	@SuppressWarnings("deprecation")
	private StateListDrawable createCloseIcon(Activity mActivity) {
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The target density comes from the real display metrics that the Activity reports.
		options.inTargetDensity = dm.densityDpi;
		BitmapDrawable normal = new BitmapDrawable(
				BitmapFactory.decodeByteArray(PngCloseNormal.PNG, 0,
						PngCloseNormal.PNG.length, options));
		BitmapDrawable press = new BitmapDrawable(
				BitmapFactory.decodeByteArray(PngClosePress.PNG, 0,
						PngClosePress.PNG.length, options));
		StateListDrawable buttonSelector = new StateListDrawable();
		// StateListDrawable uses the first state that matches, so pressed is added before enabled.
		// Otherwise an enabled, pressed button would show the normal image.
		buttonSelector.addState(new int[] { android.R.attr.state_pressed },
				press);
		buttonSelector.addState(new int[] { android.R.attr.state_enabled },
				normal);
		return buttonSelector;
	}

	/**
	 * 创建密码输入框背景
	 * 
	 * @return LayerDrawable
	 */
	private LayerDrawable createInputBoxBG() {
		GradientDrawable[] mBg = new GradientDrawable[3];
		mBg[0] = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
				0xffb3b3c3, 0xffa2a2b2 });
		mBg[0].setShape(GradientDrawable.RECTANGLE);
		mBg[0].setGradientRadius(RADIUS);
		mBg[0].setCornerRadii(RADII_ROUND);

		mBg[1] = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
				0xffdedee2, 0xfff5f5f6 });
		mBg[1].setShape(GradientDrawable.RECTANGLE);
		mBg[1].setGradientRadius(RADIUS);
		mBg[1].setCornerRadii(RADII_ROUND);

		mBg[2] = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
				0xffffffff, 0xffffffff });
		mBg[2].setShape(GradientDrawable.RECTANGLE);
		mBg[2].setGradientRadius(RADIUS);
		mBg[2].setCornerRadii(RADII_ROUND);

		LayerDrawable normalLayerList = new LayerDrawable(mBg);
		// Three layers: a 1 px border, an inner shade, and a white face inset 3, 6, 3 and 3 px.
		// The larger top inset lets the shade show as a darker top edge.
		normalLayerList.setLayerInset(1, 1, 1, 1, 1);
		normalLayerList.setLayerInset(2, 3, 6, 3, 3);
		return normalLayerList;
	}

	/**
	 * 创建黑点
	 * 
	 * @return GradientDrawable
	 */
	private GradientDrawable createBlackPoint() {
		GradientDrawable point = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
				0xFF444444, 0xFF444444 });
		// A solid oval of one color, sized by its 15dp ImageView.
		point.setShape(GradientDrawable.OVAL);
		return point;
	}

	/**
	 * 创建按钮背景色
	 * 
	 * @param colors
	 *            颜色列表（普通、按下、不可用）
	 * @param buttonState
	 *            按钮状态（普通、按下、不可用）
	 * @return LayerDrawable
	 */
	private static LayerDrawable createButtonBG(int[][] colors, int buttonState) {
		GradientDrawable[] mBg = new GradientDrawable[3];
		// Example: BTN_PRESS = 3 draws colors[0] as the border, colors[3] as the middle layer and
		// colors[4] as the face. Each row supplies the gradient stops for one layer.
		mBg[0] = new GradientDrawable(Orientation.TOP_BOTTOM, colors[0]);
		mBg[0].setShape(GradientDrawable.RECTANGLE);
		mBg[0].setGradientRadius(RADIUS);
		mBg[0].setCornerRadii(RADII_ROUND);

		mBg[1] = new GradientDrawable(Orientation.TOP_BOTTOM,
				colors[buttonState]);
		mBg[1].setShape(GradientDrawable.RECTANGLE);
		mBg[1].setGradientRadius(RADIUS);
		mBg[1].setCornerRadii(RADII_ROUND);

		mBg[2] = new GradientDrawable(Orientation.TOP_BOTTOM,
				colors[buttonState + 1]);
		mBg[2].setShape(GradientDrawable.RECTANGLE);
		mBg[2].setGradientRadius(RADIUS);
		mBg[2].setCornerRadii(RADII_ROUND);

		LayerDrawable normalLayerList = new LayerDrawable(mBg);
		// The face is inset 2, 4, 2 and 3 px, which leaves a thicker band of the middle layer at
		// the top.
		normalLayerList.setLayerInset(1, 1, 1, 1, 1);
		normalLayerList.setLayerInset(2, 2, 4, 2, 3);
		return normalLayerList;
	}

	/**
	 * 创建灰色字体选择器
	 * 
	 * @return ColorStateList
	 */
	private static ColorStateList createGrayButtonTextSelector() {
		// Pressed text is white. Enabled and disabled text share one color.
		return new ColorStateList(new int[][] { new int[] {
				android.R.attr.state_pressed }, new int[] {
				android.R.attr.state_enabled }, new int[] { -android.R.attr.state_enabled } },
				new int[] { Color.WHITE, 0xff747384, 0xff747384 });
	}

	/**
	 * 创建按钮背景选择器
	 * 
	 * @return StateListDrawable
	 */
	private static StateListDrawable createGrayButtonSelector() {
		StateListDrawable buttonSelector = new StateListDrawable();
		buttonSelector.addState(new int[] { android.R.attr.state_pressed },
				createButtonBG(grayColor, BTN_PRESS));
		buttonSelector.addState(new int[] { android.R.attr.state_enabled },
				createButtonBG(grayColor, BTN_NORMAL));
		buttonSelector.addState(new int[] { -android.R.attr.state_enabled },
				createButtonBG(grayColor, BTN_DISABLE));
		return buttonSelector;
	}

	/**
	 * 创建确认按钮背景选择器
	 * 
	 * @return StateListDrawable
	 */
	private static StateListDrawable createBlueButtonSelector() {
		StateListDrawable buttonSelector = new StateListDrawable();
		buttonSelector.addState(new int[] { android.R.attr.state_pressed },
				createButtonBG(blueColor, BTN_PRESS));
		buttonSelector.addState(new int[] { android.R.attr.state_enabled },
				createButtonBG(blueColor, BTN_NORMAL));
		// blueColor has only rows 0 to 4, while BTN_DISABLE needs rows 5 and 6, so the disabled
		// confirm key uses the gray table.
		buttonSelector.addState(new int[] { -android.R.attr.state_enabled },
				createButtonBG(grayColor, BTN_DISABLE));
		return buttonSelector;
	}

	/** 密码加密完成回调接口 */
	public interface OnPasswordCallback {
		/**
		 * @param encryptData
		 *            加密后的密码
		 * @param pwdLength
		 *            原始密码长度
		 */
		public void onPasswordEncryptFinish(String encryptData, int pwdLength);

		/** 点击关闭回调 */
		public void onCancel();
	}
}
