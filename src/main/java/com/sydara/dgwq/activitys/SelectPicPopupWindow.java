/*
 * Shows a sheet pinned to the bottom of the screen that lets the user take a photo or pick images,
 * then hands the chosen path string back to the caller. onCreate reads the limit and the
 * already-chosen paths from the launching intent. onClick either starts the camera through
 * takePhoto or opens ImageSelect with those same extras. Both child activities report to
 * onActivityResult, which copies the path string onto the launching intent, sets RESULT_OK only
 * for a usable result, and always finishes. mPhotoPath survives recreation through
 * onSaveInstanceState, so the camera result can still find its file.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.sydara.dgwq.R;
import com.sydara.dgwq.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 从底部弹出的选图窗口：拍照、从相册选择（打开 ImageSelect）或取消。
 * 传入 MaxSelectCount（最多张数）和 images（已选图片的路径，可不传）；选好后以 RESULT_OK 返回
 * photo_path：图片路径，多张时以 "||" 连接（从相册选择时含已传入的图片，每个路径后都带 "||"）。
 */
public class SelectPicPopupWindow extends Activity implements OnClickListener {
	private final int RC_Take_Photo = 1; // 拍照
	private final int RC_Pick_Photo = 2; // 从相册选择
	private Button btn_take_photo, btn_pick_photo, btn_cancel;
	/**
	 * The launching intent is reused as the result intent, so every extra the caller sent comes
	 * back alongside photo_path.
	 */
	private Intent intent;
	private Bundle bundle;
	/**
	 * Default limit, used when no extras arrive or MaxSelectCount is absent.
	 */
	private int mMaxSelectCount = 8;
	private List<String> images = new ArrayList<String>();
	private String mPhotoPath = ""; // 拍照保存的文件

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the target file when the activity was recreated while the camera was open.
		// Without it, the RC_Take_Photo branch would see an empty path and return nothing.
		if (savedInstanceState != null && savedInstanceState.getString("mPhotoPath") != null) {
			mPhotoPath = savedInstanceState.getString("mPhotoPath");
		}
		setContentView(R.layout.item_popupwindows);

		// A full-width window only as tall as its content, anchored to the bottom, gives the popup
		// look.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.BOTTOM);
		// 点窗口外面关闭
		setFinishOnTouchOutside(true);

		intent = getIntent();
		bundle = intent.getExtras();
		if (bundle != null) {
			mMaxSelectCount = bundle.getInt("MaxSelectCount", 8);
			List<String> list = (List<String>) (List<?>) bundle.getParcelableArrayList("images");
			if (list != null) {
				// 复制一份，选图界面会往里加
				images.addAll(list);
			}
		}

		btn_take_photo = (Button) this.findViewById(R.id.btn_take_photo);
		btn_pick_photo = (Button) this.findViewById(R.id.btn_pick_photo);
		btn_cancel = (Button) this.findViewById(R.id.btn_cancel);

		btn_take_photo.setOnClickListener(this);
		btn_pick_photo.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			takePhoto();
			break;
		case R.id.btn_pick_photo:
			Intent intentSelect = new Intent(SelectPicPopupWindow.this, ImageSelect.class);
			Bundle b = new Bundle();
			b.putInt("MaxSelectCount", mMaxSelectCount);
			// The field was created as an ArrayList, so this cast holds.
			b.putParcelableArrayList("images", (ArrayList) images);
			intentSelect.putExtras(b);
			startActivityForResult(intentSelect, RC_Pick_Photo);
			overridePendingTransition(R.anim.right2left, R.anim.hold);
			break;
		case R.id.btn_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	private void takePhoto() {
		// With no external storage there is nowhere to write the camera output, so only a toast is
		// shown and the sheet stays open.
		if (!Util.existSDCard()) {
			Toast.makeText(this, "没有SD卡，无法拍照", Toast.LENGTH_SHORT).show();
			return;
		}
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/sydara/dgwq/photo/";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The millisecond timestamp gives each shot its own file, IMG_<millis>.jpg.
		File file = new File(path + "IMG_" + System.currentTimeMillis() + ".jpg");
		// Stored before the camera starts, because the result is read back from this file rather
		// than from the returned intent.
		mPhotoPath = file.getAbsolutePath();
		Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(intentCamera, RC_Take_Photo);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mPhotoPath", mPhotoPath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RC_Take_Photo:
			// A photo counts only if the camera reported OK and the file exists with a non-zero
			// size. Otherwise no result is set, and the caller receives the default canceled
			// result.
			if (resultCode == RESULT_OK && mPhotoPath.length() > 0) {
				File file = new File(mPhotoPath);
				if (file.exists() && file.length() > 0) {
					intent.putExtra("photo_path", mPhotoPath);
					setResult(RESULT_OK, intent);
				}
			}
			// Finishes whatever the outcome, so one attempt closes the sheet.
			finish();
			break;
		case RC_Pick_Photo:
			if (resultCode == RESULT_OK && data != null) {
				// ImageSelect 返回的 selectfile 形如 "a.jpg||b.jpg||"
				String paths = data.getStringExtra("selectfile");
				// An empty or missing selection is treated like a cancel: no result is set.
				if (paths != null && paths.length() > 0) {
					intent.putExtra("photo_path", paths);
					setResult(RESULT_OK, intent);
				}
			}
			finish();
			break;
		default:
			break;
		}
	}
}
