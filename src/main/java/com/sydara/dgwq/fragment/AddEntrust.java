/*
 * Collects an entrust request (name, area, text and photos) and posts it from a background thread,
 * with the result returned to the UI through a Handler. The form is restored from and saved to the
 * "WorkerRight" SharedPreferences, so a draft survives between visits; its photo list is stored
 * there as JSON. Photos live in two parallel lists, data_list with ImageUploadItem records and drr
 * with their original paths, and adding, deleting or reloading photos updates both. Voice input
 * fills whichever field has focus, so each microphone button focuses its field before opening the
 * recognizer dialog.
 */
package com.sydara.dgwq.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.AskLawyerMain;
import com.sydara.dgwq.activitys.ImageResultList;
import com.sydara.dgwq.activitys.Login;
import com.sydara.dgwq.activitys.SelectPicPopupWindow;
import com.sydara.dgwq.listener.ListActionListener;
import com.sydara.dgwq.tool.Bimp;
import com.sydara.dgwq.tool.BitmapTool;
import com.sydara.dgwq.util.EntrustSystem;
import com.sydara.dgwq.util.ImageUploadItem;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.RefreshListener;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.UserSystem;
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
 * Serves as the recognizer dialog's listener for speech results and errors, and receives photo
 * deletions through ListActionListener.onDelete.
 */
public class AddEntrust extends Fragment implements RecognizerDialogListener,
		ListActionListener {
	private FragmentActivity mActivity;

	private MyApp appState;
	private SharedPreferences sharePre;
	private UserSystem manUser = new UserSystem();
	/**
	 * User number read from MyApp; a value below 1 is treated as not logged in.
	 */
	private int userPNo = 0;
	private String mContent = "";
	private String mNickname = "";
	private RefreshListener mListener;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int RC_Login = 1;
	private final int RC_Confirm = 2;
	private final int RC_Speed_Title = 3;
	private final int RC_Speed_Content = 4;
	private final int RC_Upload_Image = 5;
	private final int RC_View_Image = 6;
	/**
	 * Message.what values that PostThread sends to handler.
	 */
	private final int Msg_PostFail = 0;
	private final int Msg_PostSucc = 1;

	/**
	 * RC_Ask has the same value as RC_Confirm, so a result with request code 2 passes through both
	 * the RC_Confirm block and the RC_Ask branch of onActivityResult.
	 */
	private final int RC_Ask = 2;
	private LinearLayout llAllContent, llEdit;
	/**
	 * Raised in addEntrust and cleared by either post message, so postEntrust refuses a second
	 * submit while one is still running.
	 */
	private boolean isPosting = false;
	private ImageView ivImage;
	private ProgressBar pbLocation;
	private ImageButton btnAudioName, btnAudioArea;
	private Button btn_post, btn_image;
	private EditText etName, etArea;
	private EditText content; // 内容输入框
	private GridView noScrollgridview;
	private ImageButton btnAudioContent; // 语音输入--内容

	private Intent intent;
	private ImageUploadItem mCurrentItem;
	private ImageSelectResultAdapter adapter;
	/**
	 * Static, and replaced by a new synchronized list on every onCreate; LoadImageThread adds to
	 * it off the UI thread while the adapter reads it.
	 */
	public static List<ImageUploadItem> data_list;

	private Bundle bundle;
	private RecognizerDialog isrDialog = null;
	private ProgressDialog processDialog;
	private int mQuestionPNo = 0;
	private String mQuestionTitle = "";
	private int mAreaID = 0;
	private String mAreaName = "";
	private String mRealName = "";
	/**
	 * Photo limit: openLoadImage refuses once drr reaches it, and setImageListVisible stops
	 * counting the extra add cell at this size.
	 */
	private int maxImageCount = 8;
	private static final int MSG_ImageLoadComplete = 9;
	private static final int MSG_ImageLoadZoomFail = 10;
	private static final int MSG_ImageLoadExist = 11;

	/**
	 * Original paths of the chosen photos, in the same order as data_list; handed to the picker
	 * and the viewer as the current selection.
	 */
	List<String> drr = new ArrayList<String>();
	/**
	 * Created without a Looper, so it runs on the thread that built the fragment; both worker
	 * threads report back only through it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_PostFail:
				isPosting = false;
				// -1 marks a failure with no ResultData and falls through to the common message in
				// getPostErrorMsg.
				int errorCode = -1;
				if (msg.obj != null) {
					ResultData rdResult = (ResultData) msg.obj;
					errorCode = rdResult.getErrorCode();
				}
				Toast.makeText(mActivity, getPostErrorMsg(errorCode),
						Toast.LENGTH_SHORT).show();

				break;
			case Msg_PostSucc:
				Toast.makeText(mActivity, "提交成功。律师跟进后，系统将会提醒您。您可在“我的委托”中查看委托结果",
						Toast.LENGTH_LONG).show();
				isPosting = false;
				// Reads the content text before the fields are cleared below, so the listener gets
				// what was posted.
				if (mListener != null)
					mListener.onPostQuestion("",content.getText().toString());
				etName.setText("");
				etArea.setText("");
				content.setText("");
				// The form, both photo lists and the cached draft are all reset, so the next visit
				// starts from an empty draft.
				mQuestionPNo = -1;
				mQuestionTitle = "";
				mAreaID = -1;
				mAreaName = "";
				// Both lists are emptied; setImageListVisible then sees size 0 and hides the grid.
				data_list.clear();
				drr.clear();
				setImageListVisible();
				saveEntrustCache("", mQuestionPNo, mQuestionTitle, mAreaID,
						mAreaName, "");
				break;
			case MSG_ImageLoadComplete:
				setImageListVisible();
				adapter.notifyDataSetChanged();
				processDialog.dismiss();
				break;
			case MSG_ImageLoadZoomFail:
				Toast.makeText(mActivity, "成生图片缩略图失败", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
			// Runs after every case, so each message closes the progress dialog, even those that
			// show nothing.
			processDialog.dismiss();
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// An activity that does not implement RefreshListener leaves mListener null, which the
			// success path checks before calling it.
			mListener = (RefreshListener) activity;
		} catch (ClassCastException e) {
		}
	}

	public AddEntrust() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = getActivity();
		// The static list is rebuilt here, before onCreateView hands it to the adapter.
		data_list = Collections
				.synchronizedList(new ArrayList<ImageUploadItem>());
		// 语音输入
		isrDialog = new RecognizerDialog(mActivity, mInitListener);
		isrDialog.setListener(this);
		Util.SetSpeechParameter(isrDialog);
		appState = ((MyApp) mActivity.getApplicationContext());
		sharePre = mActivity.getSharedPreferences("WorkerRight",
				Context.MODE_PRIVATE);

		// This dialog is replaced by the one created in onCreateView.
		processDialog = new ProgressDialog(getActivity());
		processDialog.setMessage("正在处理中...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_add_entrust,
				container, false);
		getArguments();
		llAllContent = (LinearLayout) rootView.findViewById(R.id.llAllContent);
		llEdit = (LinearLayout) rootView.findViewById(R.id.llEdit);
		ivImage = (ImageView) rootView.findViewById(R.id.ivImage);
		btnAudioName = (ImageButton) rootView.findViewById(R.id.btnAudioName);
		btnAudioArea = (ImageButton) rootView.findViewById(R.id.btnAudioArea);
		etName = (EditText) rootView.findViewById(R.id.etName);
		etArea = (EditText) rootView.findViewById(R.id.etArea);

		noScrollgridview = (GridView) rootView
				.findViewById(R.id.noScrollgridview);
		noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The adapter holds data_list itself, so list changes show only after
		// notifyDataSetChanged.
		adapter = new ImageSelectResultAdapter(mActivity, data_list);
		adapter.setMaxCount(maxImageCount);
		noScrollgridview.setAdapter(adapter);
		noScrollgridview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// A position equal to the photo count is the cell after the last photo and
						// opens the picker; any other position opens ImageResultList at that index
						// with drr.
						if (position == data_list.size()) {
							openLoadImage();
						} else {
							Intent intent = new Intent(mActivity,
									ImageResultList.class);
							Bundle b = new Bundle();
							b.putInt("ID", position);
							b.putBoolean("onlyView", false);
							b.putParcelableArrayList("drr",
									(ArrayList) drr);
							intent.putExtras(b);
							startActivityForResult(intent, RC_View_Image);
						}
					}
				});
		processDialog = new ProgressDialog(mActivity);
		processDialog.setMessage("正在处理中...");
		userPNo = appState.getPNo();
		btn_post = (Button) rootView.findViewById(R.id.btn_post);
		btn_image = (Button) rootView.findViewById(R.id.btn_image);
		content = (EditText) rootView.findViewById(R.id.content);
		btnAudioContent = (ImageButton) rootView
				.findViewById(R.id.btnAudioContent);

		// 载入缓存
		mContent = sharePre.getString("Entrust_Content", "");
		mQuestionPNo = sharePre.getInt("Entrust_Relation_QuestionPNo", 0);
		mQuestionTitle = sharePre.getString("Entrust_Relation_QuestionTitle",
				"");

		mAreaID = sharePre.getInt("Entrust_AreaID", 0);
		mAreaName = sharePre.getString("Entrust_AreaName", "");
		mRealName = sharePre.getString("Entrust_RealName", "");

		// A blank cached area falls back to the address held in MyApp.
		if(mAreaName.trim().length()<1)
		{
			mAreaName = appState.getLocationAddress();
		}
		if(mRealName.trim().length()<1)
		{
		}
		
		content.setText(mContent);
		etArea.setText(mAreaName);
		etName.setText(mRealName);
		// bindImageList runs only after the adapter and grid exist, because it refreshes both.
		String imageList = sharePre.getString("Entrust_Image", "");
		bindImageList(imageList);

		btnAudioContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				content.requestFocus();
				showIsrDialog();
			}
		});
		btnAudioName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etName.requestFocus();
				showIsrDialog();
			}
		});
		btnAudioArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etArea.requestFocus();
				showIsrDialog();
			}
		});
		btn_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLoadImage();
			}
		});
		ivImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLoadImage();
			}
		});

		btn_post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postEntrust();
			}
		});
		userPNo = appState.getPNo();
		// Only warns here; the Login screen is opened from postEntrust when the user tries to
		// submit.
		if (userPNo < 1) {
			Toast.makeText(mActivity,
					getText(R.string.msg_entrust_no_login), Toast.LENGTH_SHORT)
					.show();
		}
		return rootView;
	}

	/**
	 * Checks name, area and content in that order and stops at the first blank one with a toast.
	 * Then a user number below 1 opens Login, a post still running is refused, and otherwise
	 * addEntrust starts the upload.
	 */
	private void postEntrust() {
		Util.hideSoftInput(mActivity);
		mNickname = etName.getText().toString().trim();
		if (mNickname.length() < 1) {
			Toast.makeText(mActivity, "必须输入姓名", Toast.LENGTH_SHORT).show();
			return;
		}

		mAreaName = etArea.getText().toString().trim();
		if (mAreaName.length() < 1) {
			Toast.makeText(mActivity, "必须输入地区", Toast.LENGTH_SHORT).show();
			return;
		}

		mContent = content.getText().toString().trim();
		if (mContent.length() < 1) {
			Toast.makeText(mActivity, "必须输入委托内容", Toast.LENGTH_SHORT).show();
			return;
		}
		userPNo = appState.getPNo();
		if (userPNo < 1) {
			Toast.makeText(mActivity,
					getText(R.string.msg_entrust_no_login), Toast.LENGTH_SHORT)
					.show();
			intent = new Intent(mActivity, Login.class);
			startActivityForResult(intent, RC_Login);
		} else {
			if (isPosting) {
				Toast.makeText(mActivity, "正在处理之前的提交，请稍后再提交",
						Toast.LENGTH_SHORT).show();
			} else {
				addEntrust();
			}
		}
	}

	/**
	 * The progress dialog and isPosting are both undone by handler once PostThread reports; the
	 * content is passed through PublicSystem.ConvertHtmlChar before sending.
	 */
	private void addEntrust() {
		processDialog.show();
		isPosting = true;
		String[] files = getUploadFiles();
		PostThread threadPost = new PostThread(
				PublicSystem.ConvertHtmlChar(mContent), files, mAreaName,
				mNickname);
		threadPost.start();
	}

	/**
	 * Returns an empty array when there are no photos, so the post then carries no files.
	 */
	private String[] getUploadFiles() {
		ArrayList<String> lFile = new ArrayList<String>();
		if (data_list != null && data_list.size() > 0) {
			for (ImageUploadItem item : data_list) {
				// 上传成功是使用原图,上传失败取压缩图
				if (item.getUploadResultID() > 0)
					lFile.add(item.getFileName());
				else
					lFile.add(item.getZoomFileName());
			}
		}
		String[] strings = new String[lFile.size()];
		lFile.toArray(strings);
		return strings;
	}

	/**
	 * Copies the form values at the moment of posting, so edits made while it runs do not change
	 * what is sent.
	 */
	private class PostThread extends Thread {
		private String content;
		private String[] files;
		private String areaName;
		private String nickName;

		public PostThread(String content, String[] files, String areaName,
				String nickName) {
			this.content = content;
			this.files = files;
			this.areaName = areaName;
			this.nickName = nickName;
		}

		public void run() {
			EntrustSystem man = new EntrustSystem();
			// The area ID comes from the "AREA_ID" preference, not from the cached Entrust_AreaID
			// or mAreaID.
			int areaId = sharePre.getInt("AREA_ID", 0);
			ResultData result = man.postEntrust(appState.getPNo(), areaId,
					content, files, areaName, nickName);

			// Success sends an empty message; failure attaches the ResultData so the handler can
			// choose an error text from its code.
			if (result.isSucc()) {
				handler.sendEmptyMessage(Msg_PostSucc);
			} else {
				Message msg = new Message();
				msg.what = Msg_PostFail;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Callers focus the target field first, because onResult inserts into whichever field has
	 * focus.
	 */
	public void showIsrDialog() {
		isrDialog.show();
		Toast t = Toast.makeText(mActivity,
				getText(R.string.msg_start_speed), Toast.LENGTH_SHORT);
		t.show();
	}

	/**
	 * At the limit only the max-upload message, formatted with maxImageCount, is shown; otherwise
	 * the picker receives the limit and the current drr paths.
	 */
	private void openLoadImage() {
		if (drr.size() >= maxImageCount) {
			Toast.makeText(mActivity,
					String.format(mActivity
							.getText(R.string.msg_max_upload).toString(),
							maxImageCount), Toast.LENGTH_SHORT).show();
		} else {
			Intent intentPic = new Intent(mActivity,
					SelectPicPopupWindow.class);
			Bundle b = new Bundle();

			b.putInt("MaxSelectCount", maxImageCount);
			b.putParcelableArrayList("images", (ArrayList) drr);
			intentPic.putExtras(b);
			startActivityForResult(intentPic, RC_Upload_Image);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is null until onCreateView has run; refreshing here picks up list changes
		// made while the fragment was paused.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		StatService.onResume(this);

	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A resultCode of -1 equals Activity.RESULT_OK in every branch below.
		if (requestCode == RC_Confirm) {
			if (resultCode == -1) {
				data_list = Collections
						.synchronizedList(new ArrayList<ImageUploadItem>());
				saveEntrustCache("", mQuestionPNo, mQuestionTitle, mAreaID,
						mAreaName, etArea.getText().toString());
				mActivity.setResult(Activity.RESULT_OK, this.intent);
				mActivity.finish();
			}
			isPosting = false;
		}
		if (requestCode == RC_Speed_Content) {
			if (resultCode == -1 && data != null) {
				ArrayList<String> text = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// Appends the first recognition result to the end of the content text.
				content.setText(content.getText() + text.get(0));
			}
		} else if (requestCode == RC_Upload_Image) {

			if (resultCode == -1 && data != null) {
				// The picker returns all chosen paths in one string joined by "||", which
				// LoadImageThread splits.
				String paths = data.getStringExtra("photo_path");
				processDialog.show();
				new LoadImageThread(paths).start();
			}
		} else if (requestCode == RC_Ask) {
			if (resultCode == -1) {
				String typeName;
				int typeID;
				bundle = data.getExtras();
				if (bundle != null) {
					typeName = bundle.getString("typeName");
					typeID = bundle.getInt("typeID");
					Intent iAsk = new Intent(mActivity, AskLawyerMain.class);
					Bundle b = new Bundle();
					b.putInt("typeID", typeID);
					b.putString("typeName", typeName);
					iAsk.putExtras(b);
					startActivity(iAsk);
				}
			}
		} else if (requestCode == RC_View_Image) {
			if (resultCode == -1 && data != null) {
				// The viewer returns the paths still kept; each data_list item whose path is
				// missing from it, compared case-insensitively, is removed. Example: data_list
				// holds a.jpg and b.jpg and the viewer returns [a.jpg], so b.jpg is removed.
				drr = (ArrayList) data.getExtras().getParcelableArrayList("drr");
				if (drr != null) {
					if (data_list.size() > 0) {
						List<ImageUploadItem> lDel = new ArrayList<ImageUploadItem>();
						boolean finded;
						String fileName;

						for (ImageUploadItem item : data_list) {
							fileName = item.getFileName();
							finded = false;
							for (String s : drr) {
								if (s.equalsIgnoreCase(fileName)) {
									finded = true;
								}
							}
							if (!finded) {
								lDel.add(item);
							}
						}
						if (lDel.size() > 0) {
							data_list.removeAll(lDel);
							setImageListVisible();
						}
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

		}
	}

	/**
	 * Turns picked paths into ImageUploadItem records with a reduced copy and thumbnail bitmap,
	 * off the UI thread.
	 */
	private class LoadImageThread extends Thread {
		private String paths;

		public LoadImageThread(String paths) {
			this.paths = paths;
		}

		public void run() {
			// A null or empty string returns at once, without posting any message.
			if (paths == null || paths.length() < 1)
				return;
			String[] aPath = paths.split("\\|\\|");
			String imagePath = "";
			boolean exist;

			for (int i = 0; i < aPath.length; i++) {
				imagePath = aPath[i];
				if (imagePath.length() >= 1) {
					exist = false;
					// 检测图片是否重复
					for (ImageUploadItem item : data_list) {
						if (item.getFileName().equalsIgnoreCase(imagePath)) {
							exist = true;
							break;
						}
					}
					if (!exist) {
						String newFile = zoomImage(imagePath);
						// A failed reduction posts a toast message and leaves that photo out of
						// both lists.
						if (newFile.length() < 1)// 图片压缩失败
							handler.sendEmptyMessage(MSG_ImageLoadZoomFail);
						else {
							ImageUploadItem newItem = new ImageUploadItem();
							newItem.setFileName(imagePath);
							newItem.setZoomFileName(newFile);
							Bitmap bmp = BitmapTool.getLoacalBitmap(newFile);
							newItem.setBmp(bmp);
							data_list.add(newItem);
							drr.add(imagePath);
						}
					}
				}
			}
			// Sent once after the whole batch; the handler then resizes the grid, refreshes the
			// adapter and dismisses the dialog.
			handler.sendEmptyMessage(MSG_ImageLoadComplete);
		}
	}

	/**
	 * Writes a reduced copy of the photo into the cache folder on external storage and returns its
	 * path, or "" if saving fails or an OutOfMemoryError or IOException occurs. The name is the
	 * current millisecond count plus the original extension, so "photo.jpg" saved at count t
	 * becomes "<storage>/sydara/dgwq/cache/t.jpg".
	 */
	private String zoomImage(String fileName) {
		String newFileName = "";
		Bitmap bmp;
		try {
			bmp = Bimp.revitionImageSize(fileName);
			newFileName = System.currentTimeMillis() + "";
			String extName = Util.getExtensionName(fileName);
			if (extName.length() > 0)
				newFileName = newFileName + "." + extName;
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/sydara/dgwq/cache/";
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			newFileName = path + newFileName;
			if(!BitmapTool.saveBitmap(bmp, newFileName))
			{
				newFileName = "";
			}
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			newFileName = "";
		} catch (IOException exio) {
			exio.printStackTrace();
			newFileName = "";
		}
		return newFileName;
	}

	/**
	 * Codes 999000, 1 and 2 each get their own string resource; every other code, including -1,
	 * gets the common message.
	 */
	private String getPostErrorMsg(int errorCode) {
		String result;
		if (errorCode == 999000)
			result = getText(R.string.msg_postquestion_networkerror).toString();
		else if (errorCode == 1)
			result = getText(R.string.msg_postquestion_fast).toString();
		else if (errorCode == 2)
			result = getText(R.string.msg_postquestion_noscore).toString();
		else
			result = getText(R.string.msg_postquestion_common).toString();
		return result;
	}

	/**
	 * Passed to the RecognizerDialog constructor; its init code is ignored.
	 */
	private InitListener mInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Asks for confirmation and finishes the activity only on the positive button.
	 */
	protected void dialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage("确定要退出委托律师窗口吗？").setTitle("提示")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mActivity.finish();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create().show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onError(SpeechError error) {
		// Only error code 20006 is handled: it opens this app's details screen in system settings
		// and shows the record-fail message; other errors are ignored.
		if (error.getErrorCode() == 20006) {
			Util.showInstalledAppDetails(mActivity, mActivity.getPackageName());
			Toast t = Toast.makeText(mActivity,
					getText(R.string.msg_record_fail), Toast.LENGTH_LONG);
			t.show();
		}
	}

	@Override
	public void onResult(RecognizerResult results, boolean isLast) {
		// The parsed text is inserted at the cursor of the focused field; if none of the three has
		// focus it is dropped.
		String text = Util.parseGrammarResult(results.getResultString());
		if (content.isFocused()) {
			int cursor = content.getSelectionStart();
			content.getText().insert(cursor, text);
		} else if (etName.isFocused()) {
			int cursor = etName.getSelectionStart();
			etName.getText().insert(cursor, text);
		} else if (etArea.isFocused()) {
			int cursor = etArea.getSelectionStart();
			etArea.getText().insert(cursor, text);
		}
	}

	/*
	 * 与 <code>ListActionListener</code> 接口配合使用,删除图片用
	 * 
	 * @param obj 删除的数据,为图片在列表中的位置
	 * 
	 * @see
	 * com.sydara.dgwq.listener.ListActionListener#onDelete(java.lang.Object)
	 */
	@Override
	public void onDelete(Object obj) {
		if (obj != null) {
			// obj is the item's position in data_list. The item is removed from data_list and its
			// path from drr.
			int pos = (Integer) obj;
			// Removes the item from data_list and its path from drr, then updates the button label
			// and the grid height.
			mCurrentItem = data_list.get(pos);
			data_list.remove(mCurrentItem);
			drr.remove(mCurrentItem.getFileName());
			mCurrentItem = null;
			setUploadImageButtonText();
			setImageListVisible();
		}
	}

	/**
	 * Shows the photo count after the label when there is at least one, for example three photos
	 * give the label followed by "(3)".
	 */
	private void setUploadImageButtonText() {
		btn_image
				.setText(getText(R.string.button_upload_image)
						+ ((data_list.size() > 0) ? ("("
								+ String.valueOf(data_list.size()) + ")") : ""));
	}

	/**
	 * @Title: saveEntrustCache
	 * @Description: 保存委托缓存
	 */
	public void saveEntrustCache() {
		// Saves whatever is currently on screen, along with the in-memory question and area IDs.
		saveEntrustCache(content.getText().toString(), mQuestionPNo,
				mQuestionTitle, mAreaID, etArea.getText().toString(),
				etName.getText().toString());
	}

	/**
	 * @Title: saveEntrustCache
	 * @Description: 保存委托缓存
	 * @param content
	 *            内容
	 * @param relationQuestionPNo
	 *            相关问题ID
	 * @param relationQuestionTitle
	 *            相关问题标题
	 * @param areaID
	 *            区域ID
	 * @param areaName
	 *            区域名称
	 * @param realName
	 *            真实姓名
	 */
	private void saveEntrustCache(String content, int relationQuestionPNo,
			String relationQuestionTitle, int areaID, String areaName,
			String realName) {
		// Writes to the same "WorkerRight" preferences that onCreateView reads the draft from.
		SharedPreferences.Editor sharedata = mActivity.getSharedPreferences(
				"WorkerRight", Context.MODE_PRIVATE).edit();
		sharedata.putInt("Entrust_UserPNo", appState.getPNo()); // 用户ID
		sharedata.putString("Entrust_Content", content); // 内容
		sharedata.putInt("Entrust_Relation_QuestionPNo", relationQuestionPNo); // 相关问题
		sharedata.putString("Entrust_Relation_QuestionTitle",
				relationQuestionTitle); // 相关问题标题
		sharedata.putInt("Entrust_AreaID", areaID); // 区域ID
		sharedata.putString("Entrust_AreaName", areaName); // 区域名称
		sharedata.putString("Entrust_RealName", realName); // 真实姓名
		// Stays empty when there are no photos, and bindImageList treats an empty string as "no
		// photos".
		String strList = "";

		try {
			JSONObject jsonObject = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			JSONObject jitem;

			// Each photo becomes {"filename", "status", "resultid", "zoomfilename"} inside an
			// "items" array, the same shape bindImageList parses.
			for (ImageUploadItem item : data_list) {
				jitem = new JSONObject();
				jitem.put("filename", item.getFileName());
				jitem.put("status", item.getStatus());
				jitem.put("resultid", item.getUploadResultID());
				jitem.put("zoomfilename", item.getZoomFileName());
				jsonArray.put(jitem);
			}
			if (jsonArray.length() > 0) {
				jsonObject.put("items", jsonArray);
				strList = jsonObject.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sharedata.putString("Entrust_Image", strList); // 保存上传过文件列表
		// commit writes synchronously, so the draft is on disk before this method returns.
		sharedata.commit(); // 提交即时保存（立即保存）。
	}

	/**
	 * Rebuilds both photo lists from the JSON saved by saveEntrustCache; a parse error leaves only
	 * the entries read before it.
	 */
	private void bindImageList(String josn) {
		data_list.clear();
		drr.clear();
		if (josn == null || josn.trim().length() < 1)
			return;
		try {
			JSONObject root = new JSONObject(josn);
			JSONArray array = root.getJSONArray("items");
			JSONObject item;
			ImageUploadItem image;

			for (int index = 0; index < array.length(); index++) {
				item = array.getJSONObject(index);
				image = new ImageUploadItem();
				String fileName = item.getString("filename");
				String zoomfileName = item.getString("zoomfilename");
				image.setFileName(fileName);
				image.setZoomFileName(zoomfileName);
				image.setStatus(item.getInt("status"));
				image.setUploadResultID(item.getInt("resultid"));
				image.setBmp(BitmapTool.getLoacalBitmap(zoomfileName));

				File f = new File(fileName);
				File fz = new File(zoomfileName);
				// Entries whose original or reduced file no longer exists are dropped, keeping
				// data_list and drr aligned with the files on disk.
				if (f.exists() && fz.exists()) {
					data_list.add(image);
					drr.add(fileName); // 结果文件列表,支持内存列表与硬盘列表同步
				}

			}
			adapter.notifyDataSetChanged();
			setImageListVisible();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the grid height to whole rows of four cells, each 72 dip tall, counting one add cell
	 * while below the limit. Example: 3 photos give 4 cells and one row; 5 photos give 6 cells and
	 * two rows; 8 photos give 8 cells and two rows.
	 */
	private void setImageListVisible() {
		if (data_list.size() > 0) {
			noScrollgridview.setVisibility(View.VISIBLE);
			int lineHeight = Util.dip2px(mActivity, 72); // 72为网格的高度
			ViewGroup.LayoutParams params = noScrollgridview.getLayoutParams();
			int i = data_list.size() < maxImageCount ? data_list.size() + 1
					: data_list.size();
			int temp = i % 4; // 网格是四个作一行
			params.height = temp == 0 ? (i / 4) * lineHeight
					: (i / 4 + 1) * lineHeight;
			noScrollgridview.setLayoutParams(params);
		} else {
			noScrollgridview.setVisibility(View.GONE);
		}
	}
}
