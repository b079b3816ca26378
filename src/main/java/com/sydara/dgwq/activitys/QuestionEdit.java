/*
 * An Android activity that edits a question draft with a title, content typed or spoken, and up to
 * maxImageCount images, and can send it on to be posted. The draft lives in shared preferences: it
 * is loaded in onCreate, and saveQuestionCache rewrites it on close, after image changes and
 * before posting. Sub-activities for login, the picker, the viewer and the confirm screen report
 * back through onActivityResult by request code. Picked paths are scaled to a cache copy on
 * LoadImageThread, and the handler then refreshes the grid on the UI thread. data_list and drr are
 * kept parallel: one ImageUploadItem and one original path for each image.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.tool.Bimp;
import com.sydara.dgwq.tool.BitmapTool;
import com.sydara.dgwq.util.ImageUploadItem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.ImageSelectResultAdapter;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提问编辑窗口（从底部弹出）：编辑提问的标题、内容（可语音输入）和图片，并可直接提交。
 * 草稿保存在 "WorkerRight" 的 Question_Title、Question_Content、Question_Image 中，关闭时保存，
 * 提交成功后清空，并以 RESULT_OK 返回。
 * extras：source（"title"、"content"、"upload"、"post"，打开后先做的事）、openSpeech（是否立即语音输入）。
 */
public class QuestionEdit extends Activity implements RecognizerDialogListener {
	/**
	 * Each item holds the original path, the scaled copy's path, its bitmap, a status and an
	 * upload result id; this list is what gets serialized into Question_Image.
	 */
	public List<ImageUploadItem> data_list;
	private ImageSelectResultAdapter adapter;
	private GridView noScrollgridview;
	private EditText title, content;
	private ImageButton btnAudio, btnAudioContent;
	private Button back, btn_image, btn_post;
	private ImageView ivImage;
	private MyApp appState;
	private SharedPreferences sharePre;
	private ProgressDialog processDialog;
	private RecognizerDialog isrDialog = null;
	/**
	 * Kept so that the same launching intent is handed back with RESULT_OK after a successful
	 * post.
	 */
	private Intent intent;
	private Bundle bundle;
	private int userPNo = 0;
	private String mTitle = "", mContent = "";
	/**
	 * Set just before the confirm screen opens and cleared only when its result comes back, so a
	 * second tap cannot open a second confirm screen.
	 */
	private boolean isPosting = false;
	/**
	 * Original paths in the order they were added. The picker and viewer receive this list, and
	 * after the viewer returns it is the reference for which data_list items survive.
	 */
	private List<String> drr = new ArrayList<String>();
	/**
	 * The same limit drives openLoadImage's check, the picker's MaxSelectCount, the adapter, and
	 * whether the grid counts an extra "add" cell.
	 */
	private int maxImageCount = 8;
	/**
	 * These only need to be distinct; onActivityResult branches on them.
	 */
	private final int RC_Login = 1, RC_Confirm = 2, RC_Upload_Image = 5,
			RC_View_Image = 6;
	/**
	 * What values LoadImageThread posts to the handler.
	 */
	private final int MSG_ImageLoadComplete = 9, MSG_ImageLoadZoomFail = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.question_edit);
		TraceSystem.addTrace(this, "");
		appState = (MyApp) getApplicationContext();
		sharePre = getSharedPreferences("WorkerRight", 0);
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("正在处理中...");
		// Synchronized because LoadImageThread adds items from a worker thread while the grid
		// reads the list on the UI thread.
		data_list = Collections.synchronizedList(new ArrayList<ImageUploadItem>());
		// Created once; recognition results come back through this activity's onResult because it
		// implements the listener.
		isrDialog = new RecognizerDialog(this, mInitListener);
		isrDialog.setListener(this);
		Util.SetSpeechParameter(isrDialog);

		title = (EditText) findViewById(R.id.subject);
		content = (EditText) findViewById(R.id.content);
		btnAudio = (ImageButton) findViewById(R.id.btnAudio);
		btnAudioContent = (ImageButton) findViewById(R.id.btnAudioContent);
		btn_image = (Button) findViewById(R.id.btn_image);
		btn_post = (Button) findViewById(R.id.btn_post);
		ivImage = (ImageView) findViewById(R.id.ivImage);
		back = (Button) findViewById(R.id.back);

		noScrollgridview = (GridView) findViewById(R.id.noScrollgridview);
		noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The adapter holds the same data_list reference, so list changes appear after
		// notifyDataSetChanged.
		adapter = new ImageSelectResultAdapter(this, data_list);
		adapter.setMaxCount(maxImageCount);
		noScrollgridview.setAdapter(adapter);
		noScrollgridview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The cell after the last image is the "add" cell.
				if (arg2 == data_list.size()) {
					openLoadImage();
				} else {
					// Tapping an existing image opens the viewer at that index with all of drr;
					// deletions made there come back under RC_View_Image.
					Intent intent = new Intent(QuestionEdit.this, ImageResultList.class);
					Bundle b = new Bundle();
					b.putInt("ID", arg2);
					b.putBoolean("onlyView", false);
					b.putParcelableArrayList("drr", (ArrayList) drr);
					intent.putExtras(b);
					startActivityForResult(intent, RC_View_Image);
				}
			}
		});

		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		btnAudio.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Focus is what onResult uses to pick the field that receives the spoken text.
				title.requestFocus();
				showIsrDialog();
			}
		});
		btnAudioContent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				content.requestFocus();
				showIsrDialog();
			}
		});
		btn_image.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openLoadImage();
			}
		});
		ivImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openLoadImage();
			}
		});
		btn_post.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				postQuestion();
			}
		});

		// The draft is the same one PostQuestion shows, so both screens read the same keys.
		mTitle = sharePre.getString("Question_Title", "");
		mContent = sharePre.getString("Question_Content", "");
		title.setText(mTitle);
		content.setText(mContent);
		// Runs after the adapter and grid are set up, because bindImageList refreshes both.
		bindImageList(sharePre.getString("Question_Image", ""));

		intent = getIntent();
		bundle = intent.getExtras();
		// The extras are handled after the draft is loaded, so "post" validates the restored text.
		if (bundle != null) {
			String source = bundle.getString("source");
			if (source != null) {
				if (source.equalsIgnoreCase("title")) {
					title.requestFocus();
					title.setSelection(title.length());
				} else if (source.equalsIgnoreCase("content")) {
					content.requestFocus();
					content.setSelection(content.length());
				} else if (source.equalsIgnoreCase("upload")) {
					Util.hideSoftInput(QuestionEdit.this);
					openLoadImage();
				} else if (source.equalsIgnoreCase("post")) {
					postQuestion();
				}
			}
			// Independent of source; with source "title" the spoken text goes into the title
			// because it has focus.
			if (bundle.getBoolean("openSpeech"))
				showIsrDialog();
		}
	}

	/**
	 * The toast only prompts the user; the text lands in whichever field has focus when the result
	 * arrives.
	 */
	public void showIsrDialog() {
		isrDialog.show();
		Toast t = Toast.makeText(getApplicationContext(),
				getText(R.string.msg_start_speed), Toast.LENGTH_SHORT);
		t.show();
	}

	private void openLoadImage() {
		// The count comes from drr; with 8 images already chosen the toast reports the limit 8 and
		// the picker is not opened.
		if (drr.size() >= maxImageCount) {
			Toast.makeText(QuestionEdit.this, String.format(getText(R.string.msg_max_upload).toString(), maxImageCount),
					Toast.LENGTH_SHORT).show();
		} else {
			Intent intentPic = new Intent(QuestionEdit.this, SelectPicPopupWindow.class);
			Bundle b = new Bundle();
			b.putInt("MaxSelectCount", maxImageCount);
			// The picker receives the current selection; its result arrives as a "photo_path"
			// string.
			b.putParcelableArrayList("images", (ArrayList) drr);
			intentPic.putExtras(b);
			startActivityForResult(intentPic, RC_Upload_Image);
		}
	}

	/**
	 * Checks title, content and login in that order; the draft is saved before the confirm screen
	 * opens, so a cancelled or failed post keeps it.
	 */
	private void postQuestion() {
		Util.hideSoftInput(QuestionEdit.this);
		mTitle = title.getText().toString().trim();
		if (mTitle.length() < 1) {
			title.requestFocus();
			Toast.makeText(QuestionEdit.this, "必须输入标题", Toast.LENGTH_SHORT).show();
			return;
		}
		mContent = content.getText().toString().trim();
		if (mContent.length() < 1) {
			content.requestFocus();
			Toast.makeText(QuestionEdit.this, "必须输入内容", Toast.LENGTH_SHORT).show();
			return;
		}
		// A PNo below 1 means no login. The draft is saved and Login opens. A successful login
		// only refreshes userPNo, so the user has to tap post again.
		userPNo = appState.getPNo();
		if (userPNo < 1) {
			Toast.makeText(QuestionEdit.this, "必须登录才能提问，问题已缓存", Toast.LENGTH_SHORT).show();
			// Saves the untrimmed text so the draft keeps exactly what was typed, while the
			// confirm screen gets the trimmed values.
			saveQuestionCache(title.getText().toString(), content.getText().toString());
			Intent iLogin = new Intent(QuestionEdit.this, Login.class);
			startActivityForResult(iLogin, RC_Login);
			return;
		}
		if (isPosting) {
			Toast.makeText(QuestionEdit.this, "正在处理之前的提交，请稍后再提交", Toast.LENGTH_SHORT).show();
			return;
		}
		isPosting = true;
		saveQuestionCache(title.getText().toString(), content.getText().toString());
		Intent iConfirm = new Intent(QuestionEdit.this, QuestionPostConfirm.class);
		Bundle b = new Bundle();
		// id 0, confirmType 1 and questionTypeID -1 are fixed values for the confirm screen.
		b.putInt("id", 0);
		b.putString("title", mTitle);
		b.putString("content", mContent);
		b.putInt("confirmType", 1);
		b.putInt("userPNo", userPNo);
		b.putInt("questionTypeID", -1);
		// The upload list follows data_list order, one path per image.
		b.putParcelableArrayList("images", (ArrayList) getUploadFiles());
		iConfirm.putExtras(b);
		startActivityForResult(iConfirm, RC_Confirm);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}

	/**
	 * Images already on the server send their original name, new ones their zoomed copy.
	 */
	private List<String> getUploadFiles() {
		List<String> files = new ArrayList<String>();
		for (ImageUploadItem item : data_list) {
			if (item.getUploadResultID() > 0) {
				files.add(item.getFileName());
			} else {
				files.add(item.getZoomFileName());
			}
		}
		return files;
	}

	/**
	 * Saves the draft and slides the window down.
	 */
	private void close() {
		Util.hideSoftInput(QuestionEdit.this);
		saveQuestionCache(title.getText().toString(), content.getText().toString());
		// finish comes before overridePendingTransition so that the slide-down replaces the
		// default exit animation.
		finish();
		overridePendingTransition(0, R.anim.top2bottom);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat-count check means holding the key saves and finishes once. Unlike close, this
		// path does not hide the keyboard.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			saveQuestionCache(title.getText().toString(), content.getText().toString());
			finish();
			overridePendingTransition(0, R.anim.top2bottom);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the grid whenever the activity returns from any sub-activity.
		if (adapter != null)
			adapter.notifyDataSetChanged();
		// Paired with StatService.onPause for page statistics.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A login result only updates userPNo; no post is started.
		if (requestCode == RC_Login) {
			if (resultCode == RESULT_OK) {
				userPNo = appState.getPNo();
			}
		} else if (requestCode == RC_Confirm) {
			if (resultCode == RESULT_OK) {
				// The question is posted: the draft is emptied so PostQuestion shows empty fields
				// when it resumes.
				data_list.clear();
				drr.clear();
				saveQuestionCache("", "");
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(0, R.anim.top2bottom);
			}
			isPosting = false;
		} else if (requestCode == RC_Upload_Image) {
			// The progress dialog stays up until the handler gets a message from the thread.
			if (resultCode == RESULT_OK && data != null) {
				String paths = data.getStringExtra("photo_path");
				processDialog.show();
				LoadImageThread tLoad = new LoadImageThread(paths);
				tLoad.start();
			}
		} else if (requestCode == RC_View_Image) {
			if (resultCode == RESULT_OK && data != null) {
				// The viewer returns the remaining paths. A null list resets drr to empty and
				// returns without touching data_list or the draft.
				drr = (ArrayList) data.getExtras().getParcelableArrayList("drr");
				if (drr == null) {
					drr = new ArrayList<String>();
					return;
				}
				// Items whose file is no longer listed were deleted in the viewer.
				if (data_list.size() > 0) {
					List<ImageUploadItem> lDel = new ArrayList<ImageUploadItem>();
					for (ImageUploadItem item : data_list) {
						String fileName = item.getFileName();
						boolean finded = false;
						for (String f : drr) {
							// Compared without case, the same as LoadImageThread's duplicate
							// check.
							if (f.equalsIgnoreCase(fileName)) {
								finded = true;
							}
						}
						if (!finded)
							lDel.add(item);
					}
					if (lDel.size() > 0) {
						data_list.removeAll(lDel);
						// The grid height is recomputed only when something was removed.
						setImageListVisible();
					}
				}
				adapter.notifyDataSetChanged();
				// Saves so that deletions made in the viewer survive into the stored draft.
				saveQuestionCache(title.getText().toString(), content.getText().toString());
			}
		}
	}

	/**
	 * Created on the UI thread, so handleMessage runs there even though LoadImageThread sends the
	 * messages. Every message dismisses the progress dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ImageLoadComplete:
				setImageListVisible();
				adapter.notifyDataSetChanged();
				saveQuestionCache(title.getText().toString(), content.getText().toString());
				break;
			case MSG_ImageLoadZoomFail:
				Toast.makeText(QuestionEdit.this, "成生图片缩略图失败", Toast.LENGTH_SHORT).show();
				break;
			}
			processDialog.dismiss();
		}
	};

	/**
	 * Scales picked images off the UI thread and appends them to data_list and drr.
	 */
	private class LoadImageThread extends Thread {
		private String paths;

		public LoadImageThread(String paths) {
			this.paths = paths;
		}

		public void run() {
			// An empty result still sends the completion message so the progress dialog is
			// dismissed.
			if (paths == null || paths.length() < 1) {
				handler.sendEmptyMessage(MSG_ImageLoadComplete);
				return;
			}
			// Paths arrive joined by "||"; empty pieces are skipped.
			String[] aPath = paths.split("\\|\\|");
			for (String imagePath : aPath) {
				if (imagePath.length() >= 1) {
					// An image already in data_list, matched by original path without case, is
					// skipped and gets no new scaled copy.
					boolean exist = false;
					for (ImageUploadItem item : data_list) {
						if (item.getFileName().equalsIgnoreCase(imagePath)) {
							exist = true;
							break;
						}
					}
					if (!exist) {
						String newFile = zoomImage(imagePath);
						// A failed scale shows the failure toast and skips only that path; the
						// rest still load.
						if (newFile.length() < 1) {
							handler.sendEmptyMessage(MSG_ImageLoadZoomFail);
							continue;
						}
						ImageUploadItem newItem = new ImageUploadItem();
						newItem.setFileName(imagePath);
						newItem.setZoomFileName(newFile);
						newItem.setBmp(BitmapTool.getLoacalBitmap(newFile));
						// Adding to both lists together keeps them parallel.
						data_list.add(newItem);
						drr.add(imagePath);
					}
				}
			}
			// Sent once after all paths, so the grid and draft update a single time.
			handler.sendEmptyMessage(MSG_ImageLoadComplete);
		}
	}

	/**
	 * Saves a scaled copy as "<millis>.<ext>" in the cache folder; "" when it fails.
	 */
	private String zoomImage(String fileName) {
		String s = "";
		try {
			Bitmap bp = Bimp.revitionImageSize(fileName);
			// A null bitmap from Bimp.revitionImageSize ends the call with "".
			if (bp == null)
				return "";
			String onlyFileName = System.currentTimeMillis() + "";
			String extName = Util.getExtensionName(fileName);
			if (extName.length() > 0)
				onlyFileName = onlyFileName + "." + extName;
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/appdev/dgwq/cache/";
			File file = new File(path);
			if (!file.exists()) {
				// Creates the cache folder, and any missing parent folders, the first time.
				file.mkdirs();
			}
			s = path + onlyFileName;
			if (!BitmapTool.saveBitmap(bp, s)) {
				s = "";
			}
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			s = "";
		} catch (IOException exio) {
			exio.printStackTrace();
			s = "";
		}
		return s;
	}

	/**
	 * Writes title, content and the image list (JSON, the same form AddQuestion keeps) under the
	 * Question_* keys.
	 */
	private void saveQuestionCache(String title, String content) {
		// Uses the same preferences file that onCreate reads.
		SharedPreferences.Editor sharedata = getSharedPreferences("WorkerRight", 0).edit();
		sharedata.putString("Question_Title", title);
		sharedata.putString("Question_Content", content);
		String strList = "";
		JSONObject jsonObject = new JSONObject();
		try {
			JSONArray jsonArray = new JSONArray();
			JSONObject jitem;
			for (ImageUploadItem item : data_list) {
				jitem = new JSONObject();
				jitem.put("filename", item.getFileName());
				jitem.put("status", item.getStatus());
				jitem.put("resultid", item.getUploadResultID());
				jitem.put("zoomfilename", item.getZoomFileName());
				jsonArray.put(jitem);
			}
			// With no images an empty string is stored instead of an empty JSON object, and
			// bindImageList treats that as nothing to restore.
			if (jsonArray.length() > 0) {
				jsonObject.put("items", jsonArray);
				strList = jsonObject.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sharedata.putString("Question_Image", strList);
		// commit writes synchronously, so the draft is on disk before any finish that follows.
		sharedata.commit();
	}

	/**
	 * Restores the saved images; an image whose original or zoomed file is gone is dropped.
	 */
	private void bindImageList(String josn) {
		// Only drr is cleared; data_list is appended to, which relies on the single call from
		// onCreate while it is still empty.
		drr.clear();
		if (josn == null || josn.trim().length() < 1)
			return;
		try {
			JSONObject jsonObject = new JSONObject(josn);
			// A missing "items" key throws and is caught, so nothing is restored.
			JSONArray array = jsonObject.getJSONArray("items");
			JSONObject item;
			for (int index = 0; index < array.length(); index++) {
				item = array.getJSONObject(index);
				String fileName = item.getString("filename");
				String zoomfileName = item.getString("zoomfilename");
				File f = new File(fileName);
				File fz = new File(zoomfileName);
				if (f.exists() && fz.exists()) {
					ImageUploadItem image = new ImageUploadItem();
					image.setFileName(fileName);
					image.setZoomFileName(zoomfileName);
					// Status and result id carry over, so an image uploaded earlier still sends
					// its original name in getUploadFiles.
					image.setStatus(item.getInt("status"));
					image.setUploadResultID(item.getInt("resultid"));
					image.setBmp(BitmapTool.getLoacalBitmap(zoomfileName));
					data_list.add(image);
					drr.add(fileName);
				}
			}
			// The grid is refreshed only after the whole array parses; a JSON error partway leaves
			// the earlier items in the lists but skips this refresh.
			adapter.notifyDataSetChanged();
			setImageListVisible();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Four cells a row, 72dp each; below the limit one more cell is counted for "add".
	 */
	private void setImageListVisible() {
		if (data_list.size() > 0) {
			noScrollgridview.setVisibility(View.VISIBLE);
			int lineHeight = Util.dip2px(this, 72f);
			ViewGroup.LayoutParams params = noScrollgridview.getLayoutParams();
			int itemCount = 0;
			if (data_list.size() < maxImageCount) {
				itemCount = data_list.size() + 1;
			} else
				itemCount = data_list.size();
			int temp = itemCount % 4;
			// Rounds up: a partly filled row still takes a full row height.
			params.height = (temp == 0 ? (itemCount / 4) : ((itemCount / 4) + 1))
					* lineHeight;
			noScrollgridview.setLayoutParams(params);
		} else {
			noScrollgridview.setVisibility(View.GONE);
		}
		// The upload button shows the current count, e.g. "(3)", and just its label when empty.
		btn_image.setText(getText(R.string.button_upload_image) + (data_list.size() > 0 ? "(" + data_list.size() + ")" : ""));
	}

	/**
	 * The init result code is ignored.
	 */
	private InitListener mInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
		}
	};

	@Override
	public void onError(SpeechError arg0) {
		// Only error code 20006 is handled, by opening this app's details settings and showing a
		// record-failure toast; other errors are ignored.
		if (arg0.getErrorCode() == 20006) {
			Util.showInstalledAppDetails(QuestionEdit.this, getPackageName());
			Toast.makeText(QuestionEdit.this, getText(R.string.msg_record_fail), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResult(RecognizerResult results, boolean isLast) {
		// Every callback is inserted at the cursor as it arrives, without checking isLast. If
		// neither field has focus, the text is dropped.
		String text = Util.parseGrammarResult(results.getResultString());
		if (content.isFocused()) {
			int cursor = content.getSelectionStart();
			content.getText().insert(cursor, text);
		} else if (title.isFocused()) {
			int cursor = title.getSelectionStart();
			title.getText().insert(cursor, text);
		}
	}
}
