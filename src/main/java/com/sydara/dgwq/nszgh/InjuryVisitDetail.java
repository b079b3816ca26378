/*
 * Shows one injury-visit record fetched by the number passed as the "pno" extra, and lets a
 * logged-in user post or edit comments on it with up to four attached images. onCreate wires the
 * views and starts a worker thread. Worker threads load the record, post or update comments, scale
 * picked images and download a comment's images for editing. Each reports back by sending a
 * message to the single UI-thread handler, which binds views, refreshes lists and dismisses the
 * progress dialog. The draft comment and its attached images are mirrored into the "WorkerRight"
 * preferences under keys suffixed with the record number.
 */
package com.sydara.dgwq.nszgh;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.ImageResultList;
import com.sydara.dgwq.activitys.ImageViewList;
import com.sydara.dgwq.activitys.Login;
import com.sydara.dgwq.activitys.SelectPicPopupWindow;
import com.sydara.dgwq.controls.ListViewForScrollView;
import com.sydara.dgwq.listener.RefreshCommentListener;
import com.sydara.dgwq.tool.Bimp;
import com.sydara.dgwq.tool.BitmapTool;
import com.sydara.dgwq.util.AttachmentImageItem;
import com.sydara.dgwq.util.CommentImageItem;
import com.sydara.dgwq.util.CommentItem;
import com.sydara.dgwq.util.CommentSystem;
import com.sydara.dgwq.util.ImageUploadItem;
import com.sydara.dgwq.util.InjuryVisitData;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.util.ZGHSystem;
import com.sydara.dgwq.wradapter.AttachmentImageViewListAdapter;
import com.sydara.dgwq.wradapter.CommentListAdapter;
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
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RefreshCommentListener so the comment adapter can call back onEdit and onCancel, and
 * RecognizerDialogListener so dictated speech arrives in onResult.
 */
public class InjuryVisitDetail extends Activity implements
		RefreshCommentListener, RecognizerDialogListener {
	private AttachmentImageViewListAdapter adapter;
	private List<AttachmentImageItem> listImage;
	private LinearLayout llAll;
	private LinearLayout llCommentPost;
	private TextView tvContent;
	private TextView tvName;
	private TextView tvCreateDate;// 发布时间
	private TextView tvStatusName;// 状态
	private TextView tvXb;
	private TextView tvNl;
	private TextView tvYy;
	private TextView tvCw;
	private TextView tvSj;
	private TextView tvKs;
	private TextView tvDw;
	private TextView tvZyrq;
	private ListViewForScrollView lvComment;
	private ImageView ivCommentImage;
	private GridView gvComment;
	private EditText etCommentContent;
	private ImageButton btnAudioComment;
	private Button btnCommentPost;
	private List<CommentImageItem> listCommentImage;
	private CommentListAdapter adapterComment;
	private ImageSelectResultAdapter adapterCommentImage;
	/**
	 * Wrapped with Collections.synchronizedList so each add from a worker thread and each read by
	 * the image adapter on the UI thread locks the same list; it holds the images attached to the
	 * draft comment.
	 */
	public List<ImageUploadItem> data_list;
	private ProgressDialog processDialog;
	private Intent intent;
	private Bundle bundle;
	private GridView noScrollgridview;
	private LinearLayout llImageLoading;
	private ScrollView scroll;

	private Timer timer;
	/**
	 * Record number read from the launching intent; it feeds the record query, the comment calls
	 * and every cache key.
	 */
	private int mPNo = 0;
	private String mKeyPattern = "";
	private InjuryVisitData dataInjuryVisit;
	private ZGHSystem manInjuryVisit;
	private List<CommentItem> listComment;
	/**
	 * Message codes sent to the handler below; each case in handleMessage matches one of these
	 * values.
	 */
	private final int Msg_BindData = 10;
	private final int Msg_Error = -1;
	private final int Msg_InsertReadLogSucc = 11;
	private final int Msg_GetCommentSucc = 12;
	private final int Msg_PostCommentSucc = 13;
	private final int Msg_PostCommentFail = 14;
	private final int Msg_SetReplyReadFlagSucc = 15;
	private final int Msg_GetImageListSucc = 16;
	private final int Msg_GetImageListFail = 17; 
	private final int Msg_GetLawyerSucc = 18;
	private final int Msg_GetLawyerFail = 19;
	private final int MSG_CANCEL_SUCC = 60;
	private final int MSG_CANCEL_FAIL = 61;
	private final int MSG_EDIT_SUCC = 62;
	private final int MSG_EDIT_FAIL = 63;
	private final int MSG_HideEditButton = 70;
	private final int MSG_ImageLoadComplete = 80;
	private final int MSG_ImageLoadZoomFail = 81;
	private final int MSG_ImageLoadExist = 82;
	private final static int Msg_RefreshTime = 1000;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int RC_View = 1;
	private final int RC_Upload_Image = 5;
	private final int RC_View_Image = 6;
	private MyApp appState;
	private DataReceiver dataReceiver;

	private Button back;
	private Handler scrollBottom = new Handler();
	private boolean mIsScrolling = false;
	private SharedPreferences sharePre;
	/**
	 * True from postComment until the handler receives the success or failure message, so a second
	 * tap while a request runs only shows a toast.
	 */
	private boolean isPostingComment = false;
	private String mFiles = "";
	/**
	 * Server time reported with the comment list; SetCurrentTime overwrites it only with positive
	 * values.
	 */
	private long mCurrentTime = (new Date()).getTime();
	// 语音听写对象
	private RecognizerDialog isrDialog = null;
	/**
	 * Cap on attached images, checked both before opening the picker and again before posting.
	 */
	private final int maxImageCount = 4;
	private ToolSystem tool = new ToolSystem();
	/**
	 * Paths of the draft's images, kept parallel to data_list and handed to the picker and the
	 * preview screen.
	 */
	private List<String> drr = new ArrayList<String>();
	/**
	 * Primary key of the comment being edited, or 0 for a new comment; it selects update versus
	 * add in postComment and skips the rate limit.
	 */
	private int mEditPKID = 0;
	private int mAllowModifySeconds = 60;
	private InitListener mInitListener = new InitListener() {

		@Override
		public void onInit(int code) {
		}
	};
	/**
	 * Push flag of the comment being edited, copied in onEdit and sent back unchanged by
	 * UpdateCommentThread.
	 */
	private int mPushFlag = 0;
	private boolean isPrivateComment = false;
	/**
	 * Time of the last new-comment submission, used for the ten-second rate limit on the post
	 * button.
	 */
	private long mLastPostCommentTime = 0;

	/**
	 * Builds the screen, attaches listeners, then hides the content and starts run_GetData;
	 * Msg_BindData later fills the views and shows the content again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nszgh_injuryvisit_detail);
		// The speech dialog reports to this activity through onResult and onError because of
		// setListener.
		isrDialog = new RecognizerDialog(this, mInitListener);
		isrDialog.setListener(this);
		Util.SetSpeechParameter(isrDialog);
		manInjuryVisit = new ZGHSystem();
		commentSystem = new CommentSystem();
		sharePre = getSharedPreferences("WorkerRight",
				Context.MODE_PRIVATE); 
		data_list = Collections.synchronizedList(new ArrayList<ImageUploadItem>());

		processDialog = new ProgressDialog(this);
		processDialog.setMessage("正在处理中...");

		scroll = (ScrollView) findViewById(R.id.scroll);
		llAll = (LinearLayout) findViewById(R.id.llAllContent);
		llCommentPost = (LinearLayout) findViewById(R.id.llCommentPost);
		tvContent = (TextView) findViewById(R.id.tv_data_content);
		tvCreateDate = (TextView) findViewById(R.id.tv_post_date);
		tvStatusName = (TextView) findViewById(R.id.tvStatusName);

		tvName = (TextView) findViewById(R.id.tvName);
		tvDw = (TextView) findViewById(R.id.tvDw);
		tvZyrq = (TextView) findViewById(R.id.tvZyrq);
		tvXb = (TextView) findViewById(R.id.tvXb);
		tvNl = (TextView) findViewById(R.id.tvNl);
		tvSj = (TextView) findViewById(R.id.tvSj);
		tvYy = (TextView) findViewById(R.id.tvYy);
		tvCw = (TextView) findViewById(R.id.tvCw);
		tvKs = (TextView) findViewById(R.id.tvKs);

		lvComment = (ListViewForScrollView) findViewById(R.id.lvComment);
		ivCommentImage = (ImageView) findViewById(R.id.ivCommentImage);
		gvComment = (GridView) findViewById(R.id.gvComment);
		btnCommentPost = (Button) findViewById(R.id.btnCommentPost);
		etCommentContent = (EditText) findViewById(R.id.etCommentContent);
		btnAudioComment = (ImageButton) findViewById(R.id.btnAudioComment);

		noScrollgridview = (GridView) findViewById(R.id.noScrollgridview);
		noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));

		llImageLoading = (LinearLayout) findViewById(R.id.llImageLoading);
		gvComment = (GridView) findViewById(R.id.gvComment);
		gvComment.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The image adapter shares data_list, so any change to that list needs a
		// notifyDataSetChanged call on this adapter to appear.
		adapterCommentImage = new ImageSelectResultAdapter(this, data_list);
		adapterCommentImage.setMaxCount(maxImageCount);
		ivCommentImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openLoadImage();
			}
		});
		gvComment.setAdapter(adapterCommentImage);
		gvComment.setOnItemClickListener(new OnItemClickListener() {
			// A position equal to the image count is the trailing add cell, which opens the
			// picker; any other cell opens the preview with the current paths and RC_View_Image.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 含有加号
				if (position == data_list.size()) {
					openLoadImage();
				} else {
					Intent intent = new Intent(InjuryVisitDetail.this,
							ImageResultList.class);
					Bundle b = new Bundle();
					b.putInt("ID", position);
					b.putBoolean("onlyView", false);
					b.putParcelableArrayList("drr", (ArrayList) drr);
					intent.putExtras(b);
					startActivityForResult(intent, RC_View_Image);
				}
			}
		});

		appState = (MyApp) getApplicationContext();

		// Registered here and unregistered in onDestroy; the two calls must stay paired or the
		// receiver leaks or unregister throws.
		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("BroadcastAction_RefreshInjuryVisitList0");
		registerReceiver(dataReceiver, filter);

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		btnAudioComment = (ImageButton) findViewById(R.id.btnAudioComment);
		btnAudioComment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				etCommentContent.requestFocus();
				showIsrDialog();
			}
		});
		btnCommentPost.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) { 
				// A number below 1 means no logged-in user, so the login screen is opened instead
				// of posting.
				int userPNo = appState.getPNo();
				if (userPNo < 1) {
					Toast.makeText(InjuryVisitDetail.this, "必须登录才能跟帖",
							Toast.LENGTH_SHORT).show();
					openLogin();
				} else {
					if (isPostingComment) {
						Toast.makeText(InjuryVisitDetail.this, "正在提交中，请稍候。(跟帖已缓存)",
								Toast.LENGTH_SHORT).show();
					} else {
						String strContent = etCommentContent.getText()
								.toString().trim();
						if (strContent.length() < 1) {
							Toast.makeText(InjuryVisitDetail.this, "必须输入内容",
									Toast.LENGTH_SHORT).show();
						} else {

							Util.hideSoftInput(InjuryVisitDetail.this);
							// Only new comments are rate-limited: if the last new post was at time
							// T and the button is tapped at T+4000 ms, 4000 < 10000 and the toast
							// is shown; an edit (mEditPKID above 0) always proceeds.
							if (mEditPKID < 1
									&& System.currentTimeMillis()
											- mLastPostCommentTime < 10 * 1000) {
								Toast.makeText(
										InjuryVisitDetail.this,
										getText(R.string.msg_more_fast_post),
										Toast.LENGTH_SHORT).show();
							} else {
								postComment();
							}
						}
					}
				}
			}
		});
		// Content stays hidden until Msg_BindData shows it, so no empty fields are visible while
		// loading.
		llAll.setVisibility(View.GONE);
		intent = getIntent();
		bundle = intent.getExtras();
		// getExtras is used without a null check, so this screen expects to be started with a
		// "pno" extra.
		mPNo = bundle.getInt("pno");
		TraceSystem.addTrace(this, String.valueOf(mPNo));
		// The record is loaded off the UI thread; the progress dialog shown next is dismissed by
		// the handler whichever message arrives.
		Thread thread = new Thread(run_GetData);
		thread.start();
		processDialog.show();
	}

	private void openLogin() {
		Intent intent = new Intent(this, Login.class);
		startActivity(intent); 
	}

	/**
	 * Shows the dictation dialog; recognised text is inserted by onResult only while the comment
	 * box has focus, which the audio button requests first.
	 */
	public void showIsrDialog() {
		isrDialog.show();
		Toast t = Toast.makeText(getApplicationContext(),
				getText(R.string.msg_start_speed), Toast.LENGTH_SHORT);
		t.show();
	}

	/**
	 * Ignores zero or negative times, so a response without a server time keeps the previous
	 * value.
	 */
	private void SetCurrentTime(long time) {
		if (time > 0) {
			mCurrentTime = time;
		}
	}

	/**
	 * Cancels the timer only when one was created, since the field starts as null.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(dataReceiver);
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Delayed by 400 ms so the content has been measured; the offset is content height minus
	 * viewport height, clamped to 0, e.g. 1800 - 1200 scrolls by 600, while a shorter content
	 * scrolls by 0.
	 */
	private void scrollBottom() {
		scrollBottom.postDelayed(new Runnable() {

			@Override
			public void run() {
				int offset = llAll.getMeasuredHeight() - scroll.getHeight();
				if (offset < 0) {
					offset = 0;
				}

				scroll.scrollBy(0, offset);
				mIsScrolling = false;
			}
		}, 400);

	}

	/**
	 * Replaces the adapter with a fresh one over listComment and shows the list; an empty or null
	 * list leaves the current list as is.
	 */
	private void bindCommentList() {
		if (listComment != null && listComment.size() >= 1) {
			adapterComment = new CommentListAdapter(this, listComment, this);
			adapterComment.setShowLawyerFlag(false);
			adapterComment.setShowAskFlag(false);
			adapterComment.setShowArgee(false);
			lvComment.setAdapter(adapterComment);
			lvComment.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the record's attachments in the grid and sizes it at 72 dp per row of four cells, then
	 * hides the loading indicator.
	 */
	private void bindImageList() {
		if (listImage != null && listImage.size() >= 1) {
			mFiles = getFiles();

			noScrollgridview.setVisibility(View.VISIBLE);
			adapter = new AttachmentImageViewListAdapter(this, listImage);
			noScrollgridview.setAdapter(adapter);
			noScrollgridview.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent(InjuryVisitDetail.this,
							ImageViewList.class);
					Bundle b = new Bundle();
					b.putInt("ID", position);
					b.putString("files", getFiles());
					intent.putExtras(b);
					startActivity(intent);
				}
			});

			// Rows are rounded up: 5 attachments give 5 % 4 = 1, so 5 / 4 + 1 = 2 rows, 144 dp; 8
			// give exactly 2 rows.
			int lineHeight = Util.dip2px(this, 72f);
			ViewGroup.LayoutParams params = noScrollgridview.getLayoutParams();
			int itemCount = listImage.size();
			int temp = itemCount % 4;
			params.height = lineHeight * ((temp == 0) ? (itemCount / 4)
					: (itemCount / 4 + 1));

			llImageLoading.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the path list that ImageViewList receives, each cache file path followed by "||"; for
	 * attachments 7 ".jpg" and 9 ".png" it gives
	 * ".../AttachmentImage_7.jpg||.../AttachmentImage_9.png||", and an empty list gives "".
	 */
	private String getFiles() {
		String result = "";
		if (listImage != null && listImage.size() >= 1) {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/sydara/dgwq/cache/";
			for (AttachmentImageItem item : listImage) {
				String ext = item.getExtension();
				String imageInitFile = "AttachmentImage_"
						+ item.getAttachmentID() + ext;
				result += path + imageInitFile + "||";
			}
		}
		return result;

	}

	/**
	 * Runs on its own thread and only sets dataInjuryVisit before messaging, so all view updates
	 * stay on the UI thread in the handler.
	 */
	Runnable run_GetData = new Runnable() {

		@Override
		public void run() {
			ResultData data = manInjuryVisit.getInjuryVisitByPNo(mPNo);
			if (data.isSucc()) {
				dataInjuryVisit = (InjuryVisitData) data.getData();
				handler.sendEmptyMessage(Msg_BindData);
			} else {
				Message msg = new Message();
				msg.obj = data.getExceptionMessage();
				msg.what = Msg_Error;
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * Back without key repeat finishes with the same exit animation as the back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private CommentSystem commentSystem;

	/**
	 * Reloads the first page of comments after a post; on failure listComment becomes empty but
	 * nothing is sent, so the list on screen stays.
	 */
	Runnable run_LoadTopComment = new Runnable() {

		@Override
		public void run() {
			int pageIndex = 1;
			try {
				ResultData result = commentSystem.getCommentByDestPNo(
						2060, mPNo,
						appState.getPNo(), pageIndex);
				if (result.isSucc()) {
					// The comment call exposes the server time as a field after the request, so it
					// is read only after a successful result.
					SetCurrentTime(commentSystem.CurrentTime);
					listComment = (List<CommentItem>) result.getData();
					handler.sendEmptyMessage(Msg_GetCommentSucc);
				} else {
					listComment = new ArrayList<CommentItem>();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Created as a field of the activity, so it handles messages on the UI thread; every case that
	 * breaks out of the switch falls through to the final dismiss, while cases that return skip
	 * it.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Bind data: comments and attachments come from the loaded record, and the image
			// loading indicator is shown only when there are attachments to bind.
			switch (msg.what) {
			case Msg_BindData:

				if (dataInjuryVisit != null) {
					listComment = dataInjuryVisit.getCommentList();
					bindCommentList();

					listImage = dataInjuryVisit.getImageItems();
					if (listImage != null && listImage.size() > 0) {
						llImageLoading.setVisibility(View.VISIBLE);
						bindImageList();
					} else {
						llImageLoading.setVisibility(View.GONE);
					}

					llCommentPost.setVisibility(View.VISIBLE);
					tvContent.setText(dataInjuryVisit.getInjuryDescription());
					tvCreateDate.setText(dataInjuryVisit.getCreateTime());
					tvName.setText(dataInjuryVisit.getFullName());
					tvDw.setText(dataInjuryVisit.getOrg());
					tvZyrq.setText(dataInjuryVisit.getHospitalizationDate());
					tvXb.setText(dataInjuryVisit.getSex());
					tvNl.setText(String.valueOf(dataInjuryVisit.getAge()));
					tvSj.setText(dataInjuryVisit.getMobile());
					tvYy.setText(dataInjuryVisit.getHospital());
					tvCw.setText(dataInjuryVisit.getBed());
					tvKs.setText(dataInjuryVisit.getDepartment());
					String statusName = dataInjuryVisit.getStatusName();
					tvStatusName.setText(statusName);
					llAll.setVisibility(View.VISIBLE);
				}

				processDialog.dismiss();
				break;

			case Msg_Error:
				Toast.makeText(InjuryVisitDetail.this,
						getString(R.string.network_error), Toast.LENGTH_LONG)
						.show();
				processDialog.dismiss();
				break;

			case Msg_InsertReadLogSucc:
				setResult(RESULT_OK, intent);
				break;
			case Msg_GetCommentSucc:
				bindCommentList(); 
				// Returns instead of breaking, so the progress dialog is left untouched by a
				// background comment refresh.
				return;
			case Msg_PostCommentSucc: {
				// After a successful post the first comment page is reloaded, edit state and
				// images are cleared, and the draft cache is emptied so it is not restored later.
				Thread tRefresh = new Thread(run_LoadTopComment);
				tRefresh.start();
				Toast.makeText(InjuryVisitDetail.this, "提交成功",
						Toast.LENGTH_SHORT).show();
				mEditPKID = 0;
				etCommentContent.setText("");
				clearCommentImage();
				seveCommentContentToCache("");
				isPostingComment = false;
				// Marks the launching intent's extras as commented; the intent is the one passed
				// to setResult by the read-log and reply-flag cases.
				bundle.putBoolean("commented", true);
				intent.putExtras(bundle);
			}

				break;
			case Msg_PostCommentFail: {
				// Starts at -1 so a failure without a ResultData shows the generic message; code 1
				// also triggers a comment reload.
				int errorCode = -1;
				if (msg.obj != null) {
					ResultData rdResult = (ResultData) msg.obj;
					errorCode = rdResult.getErrorCode();
				}
				if (errorCode == 1) {
					Thread tRefresh = new Thread(run_LoadTopComment);
					tRefresh.start();
				}
				Toast.makeText(InjuryVisitDetail.this, getPostErrorMsg(errorCode),
						Toast.LENGTH_SHORT).show();
				isPostingComment = false;
			}

				break;
			case Msg_SetReplyReadFlagSucc:
				setResult(RESULT_OK, intent);
				break;
			case Msg_GetImageListSucc:
				bindImageList();
				return;
			case Msg_GetImageListFail:
				Toast.makeText(InjuryVisitDetail.this, "获取图片信息失败", Toast.LENGTH_SHORT)
						.show();
				llImageLoading.setVisibility(View.GONE);
				return;
			case MSG_ImageLoadComplete: {
				setImageListVisible();
				adapterCommentImage.notifyDataSetChanged();

				seveCommentContentToCache(etCommentContent.getText()
						.toString());
			}
				break;
			case MSG_ImageLoadZoomFail:
				Toast.makeText(getApplicationContext(), "成生图片缩略图失败", Toast.LENGTH_SHORT)
						.show();
				break;
			case Msg_RefreshTime: {
				if (adapterComment != null) {
					adapterComment.notifyDataSetChanged();
				}
				break;
			}
			default:
				break;
			}
			// Reached by every case that breaks, including unknown codes.
			processDialog.dismiss();
		}
	};

	/**
	 * Picker results start LoadImageThread; preview results prune data_list to the paths the
	 * preview kept.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_View) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					bundle.getInt("pno");
				}
			}
		} else if (requestCode == RC_Upload_Image) {
			if (resultCode == RESULT_OK && data != null) {
				String paths = data.getStringExtra("photo_path");
				processDialog.show();
				// The picker returns its selection as one string of paths joined by "||", which
				// LoadImageThread splits.
				LoadImageThread tLoad = new LoadImageThread(paths);
				tLoad.start();
			}
		}

		else if (requestCode == RC_View_Image) {
			if (resultCode == RESULT_OK && data != null) {
				// The preview screen returns the paths still selected; drr is replaced by them.
				drr = (ArrayList) data.getExtras().getParcelableArrayList("drr");

				// Any draft image whose file name matches no returned path (case-insensitive) is
				// removed, then the grid is resized.
				if (data_list.size() > 0) {
					List<ImageUploadItem> lDel = new ArrayList<ImageUploadItem>();
					for (ImageUploadItem item : data_list) {
						String fileName = item.getFileName();
						boolean finded = false;

						for (String f : drr) {
							if (f.equalsIgnoreCase(fileName)) {
								finded = true;
							}
						}
						if (!finded) {
							// 不存在的删除
							lDel.add(item);
						}
					}
					if (lDel.size() > 0) {
						data_list.removeAll(lDel);
						setImageListVisible();
					}
				}

				if (adapterCommentImage != null) {
					adapterCommentImage.notifyDataSetChanged();
				}
			}
		}
	}

	private class DataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	@Override
	public void onError(SpeechError error) {

	}

	/**
	 * Parses each recognizer result into text and inserts it at the cursor, so several partial
	 * results add up in order.
	 */
	@Override
	public void onResult(RecognizerResult results, boolean isLast) {

		String text = Util.parseGrammarResult(results.getResultString());

		if (etCommentContent.isFocused()) {
			int cursor = etCommentContent.getSelectionStart();
			etCommentContent.getText().insert(cursor, text);
		}
	}

	/**
	 * Rechecks the image count, then chooses UpdateCommentThread when editing or AddCommentThread
	 * for a new comment; both report through Msg_PostCommentSucc or Msg_PostCommentFail.
	 */
	private void postComment() {
		String strContent = etCommentContent.getText().toString().trim();
		String[] files = getCommentFiles();
		if (files != null && files.length > maxImageCount) {
			Toast.makeText(InjuryVisitDetail.this,
					String.format(getText(R.string.msg_max_upload).toString(), maxImageCount), Toast.LENGTH_SHORT)
					.show();
		} else {
			if (mEditPKID > 0) {

				processDialog.show();
				isPostingComment = true;

				UpdateCommentThread thread = new UpdateCommentThread(mEditPKID,
						strContent, files);
				thread.start();
			} else {
				processDialog.show();
				isPostingComment = true;
				// Set when the request starts, not when it succeeds, so a failed new post still
				// counts for the ten-second limit.
				mLastPostCommentTime = System.currentTimeMillis();
				AddCommentThread thread = new AddCommentThread(strContent,
						files);
				thread.start();
			}
		}

	}

	/**
	 * Posts a new comment with the private flag as a boolean and the push flag always false.
	 */
	private class AddCommentThread extends Thread { 
		private String content;
		private String[] files;

		public AddCommentThread(String content, String[] files) {
			this.content = content;
			this.files = files;
		}

		public void run() {
			boolean bPushFlag = false;
			ResultData result = commentSystem.addComment(2060, mPNo,
					appState.getPNo(), content, isPrivateComment,
					bPushFlag, files);
			if (result.isSucc()) {
				handler.sendEmptyMessage(Msg_PostCommentSucc);
			} else {

				Message msg = new Message();
				msg.what = Msg_PostCommentFail;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Updates an existing comment, turning the private flag into 1 or 0 and sending back the push
	 * flag captured by onEdit.
	 */
	private class UpdateCommentThread extends Thread {
		private int pkid;
		private String content;
		private String[] files;

		public UpdateCommentThread(int pkid, String content, String[] files) {
			this.pkid = pkid;
			this.content = content;
			this.files = files;
		}

		public void run() {
			int pushFlag = mPushFlag;
			int privateFlag = 0;
			if (isPrivateComment) {
				privateFlag = 1;
			} else {
				privateFlag = 0;
			}

			ResultData result = commentSystem.updateComment(pkid,
					appState.getPNo(), content, privateFlag, pushFlag, files);
			if (result.isSucc()) {
				handler.sendEmptyMessage(Msg_PostCommentSucc);
			} else {
				Message msg = new Message();
				msg.what = Msg_PostCommentFail;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Picks one path per draft image: the original file for images that already have an upload
	 * result ID (loaded from an existing comment), otherwise the scaled copy made by zoomImage;
	 * with no images it returns an empty array.
	 */
	private String[] getCommentFiles() {
		ArrayList<String> lFile = new ArrayList<String>();
		if (data_list != null && data_list.size() > 0) {
			for (ImageUploadItem item : data_list) {
				if (item.getUploadResultID() > 0) {
					lFile.add(item.getFileName());
				} else {
					lFile.add(item.getZoomFileName());
				}

			}
		}
		String[] strings = new String[lFile.size()];
		lFile.toArray(strings);
		return strings;
	}

	@Override
	public void onChange() {

	}

	/**
	 * Called by the comment adapter when a comment is chosen for editing; it loads the text and
	 * flags into the form, then reloads that comment's images on a worker thread.
	 */
	@Override
	public void onEdit(int pkid, String content, int privateFlag, int pushFlag,
			List<CommentImageItem> lImage) {
		mEditPKID = pkid;
		etCommentContent.setText(content);
		etCommentContent.requestFocus();
		if (privateFlag == 1) {
			isPrivateComment = true;
		} else {
			isPrivateComment = false;
		}
		mPushFlag = pushFlag;

		// 加载图片
		clearCommentImage();
		// Image state is cleared first so images of a previous draft are not mixed with this
		// comment's images.
		listCommentImage = lImage;
		GetCommentImageListThread tCommentImage = new GetCommentImageListThread();
		tCommentImage.start();
	}

	/**
	 * Clears the form only when the cancelled comment is the one being edited; the adapter is
	 * refreshed in every case.
	 */
	@Override
	public void onCancel(int pkid) {
		if (mEditPKID == pkid) {
			mEditPKID = 0;
			seveCommentContentToCache("");
			etCommentContent.setText("");

			clearCommentImage();
		}  
		if (adapterComment != null) {
			adapterComment.notifyDataSetChanged();
		}
	}

	/**
	 * Starts downloads for images missing from the cache, then adds the images whose full and zoom
	 * files are already cached, and signals completion.
	 */
	private class GetCommentImageListThread extends Thread {
		public GetCommentImageListThread() {

		}

		public void run() {

			if (listCommentImage != null) {
				downloadCommentImage();

				String path = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/sydara/dgwq/cache/";

				for (CommentImageItem item : listCommentImage) {

					String ext = item.getExtension();
					String imageInitFile = "CommentImage_"
							+ item.getAttachmentID() + ext;
					String zoomFileName = "CommentImage_"
							+ item.getAttachmentID() + "_zoom" + ext;
					
					String file = path + imageInitFile;
					String fileZoom = path + zoomFileName;
					File f = new File(file);
					File fzoom = new File(fileZoom);
					// Only images with both cached files are added here; images still downloading
					// are added by their DownloadCommentImageThread once finished.
					if (f.exists() && fzoom.exists()) {
						ImageUploadItem uploadItem = new ImageUploadItem();
						uploadItem.setFileName(file);
						uploadItem.setZoomFileName(file);
						uploadItem.setUploadResultID(item.getAttachmentID());
						uploadItem.setStatus(1);
						uploadItem.setBmp(BitmapTool.getLoacalBitmap(file));
						data_list.add(uploadItem);
						drr.add(file);

					}
				}
			}

			handler.sendEmptyMessage(MSG_ImageLoadComplete);
		}
	}

	/**
	 * Skips images whose full and zoom files are both cached; for the rest it builds a signed
	 * download request and starts one thread per image.
	 */
	private void downloadCommentImage() {
		if (listCommentImage == null || listCommentImage.size() < 1) {
			return;
		}

		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/sydara/dgwq/cache/";

		for (CommentImageItem item : listCommentImage) {
			String ext = item.getExtension();
			String fileName = "CommentImage_" + item.getAttachmentID() + ext;
			String zoomFileName = "CommentImage_" + item.getAttachmentID() + "_zoom"
					+ ext;

			String file = path + fileName;
			String zoomFile = path + zoomFileName;
			File f = new File(file);
			File fzoom = new File(zoomFile);
			if (f.exists() && fzoom.exists()) {
				continue;
			}

			// The same timestamp goes into the signature and into the ran parameter, so both
			// values sent in the request match.
			long t = System.currentTimeMillis();
			String[] signArgs = { String.valueOf(item.getPno()),
					String.valueOf(item.getCommentPKID()),
					String.valueOf(t) };
			// The signature covers the image's record number, comment key and timestamp, in that
			// order.
			String sign = tool.GetSN(signArgs);

			String url = "https://api.sample-service.example/V1/Download/CommentImage.ashx?ran="
					+ t
					+ "&pno="
					+ item.getPno()
					+ "&commentid="
					+ item.getCommentPKID()
					+ "&access_token="
					+ appState.getAccessToken() + "&sign=" + sign;
			DownloadCommentImageThread tDownload = new DownloadCommentImageThread(
					fileName, zoomFileName, url, item.getAttachmentID());
			tDownload.start();
		}

		// Sends a completion message right away so the grid shows cached images without waiting
		// for downloads; each download sends its own later.
		handler.sendEmptyMessage(MSG_ImageLoadComplete);
	}

	/**
	 * Downloads one comment image and registers it with the draft once the file is present.
	 */
	private class DownloadCommentImageThread extends Thread {
		private String fileName;
		private String zoomFileName;
		private String url;
		private int attaID;

		public DownloadCommentImageThread(String fileName, String zoomFileName,
				String url, int attaID) {
			this.fileName = fileName;
			this.url = url;
			this.attaID = attaID;
			this.zoomFileName = zoomFileName;
		}

		public void run() {
			// Nothing is added or signalled when the download fails, so that image is left out of
			// the draft.
			boolean succ = BitmapTool.downloadBitmap(url, fileName);
			if (succ) {
				String path = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/sydara/dgwq/cache/";
				final String file = path + fileName;
				String zoomFile = path + zoomFileName;
				File f = new File(zoomFile);
				// The zoom file is a plain copy of the download, created only if missing, so the
				// cache check in downloadCommentImage finds both files on the next edit.
				if (!f.exists()) {
					Util.copyFile(file, zoomFile);
				}

				final ImageUploadItem uploadItem = new ImageUploadItem();
				uploadItem.setFileName(file);
				uploadItem.setZoomFileName(zoomFile);
				uploadItem.setUploadResultID(attaID);
				uploadItem.setStatus(1);
				uploadItem.setBmp(BitmapTool.getLoacalBitmap(file));
				// Runs on a worker thread; drr is a plain ArrayList, so the adds are posted to
				// the UI thread, ahead of the refresh message below.
				handler.post(new Runnable() {
					@Override
					public void run() {
						data_list.add(uploadItem);
						drr.add(file);
					}
				});

				handler.sendEmptyMessage(MSG_ImageLoadComplete);
			}
		}
	}

	/**
	 * Empties both image lists together to keep them parallel, refreshes the adapter and hides the
	 * grid.
	 */
	private void clearCommentImage() {
		drr.clear();
		data_list.clear();
		adapterCommentImage.notifyDataSetChanged();
		gvComment.setVisibility(View.GONE);
	}

	/**
	 * Saves the draft to preferences: images as
	 * {"items":[{filename,status,resultid,zoomfilename}]} under "Comment_Cache_Image_2060_" plus
	 * the record number, and text with edit key and private flag under matching keys; empty values
	 * remove keys.
	 */
	private void seveCommentContentToCache(String strContent) {
		String strList = "";
		try {
			JSONObject jsonObject = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			for (ImageUploadItem item : data_list) {
				JSONObject jitem = new JSONObject();
				int statusID = item.getStatus();
				// A status of 2 is stored as -1; other status values are stored as they are.
				if (statusID == 2) {
					statusID = -1;
				}
				jitem.put("filename", item.getFileName());
				jitem.put("status", statusID);
				jitem.put("resultid", item.getUploadResultID());
				jitem.put("zoomfilename", item.getZoomFileName());

				jsonArray.put(jitem);
			}
			// With no images the JSON string stays empty, which removes the image key below
			// instead of storing an empty object.
			if (jsonArray.length() > 0) {
				jsonObject.put("items", jsonArray);
				strList = jsonObject.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		SharedPreferences.Editor sharedata = getSharedPreferences(
				"WorkerRight", Context.MODE_PRIVATE).edit();
		if (strList.trim().length() > 0) {
			sharedata.putString("Comment_Cache_Image_2060_" + mPNo, strList);
		} else {
			sharedata.remove("Comment_Cache_Image_2060_" + mPNo);
		}

		// For record 35 and text "ok" this writes "Comment_Cache_2060_35",
		// "Comment_Cache_PKID_2060_35" and "Comment_Cache_PrivateFlag_2060_35".
		if (strContent.trim().length() > 0) {
			sharedata.putString("Comment_Cache_2060_" + mPNo, strContent);
			sharedata
					.putInt("Comment_Cache_PKID_2060_" + mPNo, mEditPKID);
			sharedata.putBoolean("Comment_Cache_PrivateFlag_2060_" + mPNo,
					isPrivateComment);
		} else {
			// Keys are removed only when cached text currently exists, read through sharePre,
			// which opens the same preferences file as this editor.
			String contentCache = sharePre.getString("Comment_Cache_2060_"
					+ mPNo, "");
			if (contentCache.length() > 0) {
				sharedata.remove("Comment_Cache_2060_" + mPNo);
				sharedata.remove("Comment_Cache_PKID_2060_" + mPNo);
				sharedata.remove("Comment_Cache_PrivateFlag_2060_" + mPNo);
			}
		}
		// commit writes synchronously on the calling thread, which is the UI thread for every call
		// shown here.
		sharedata.commit();
	}

	/**
	 * Returns the cached draft text for this record, or "" when none was saved.
	 */
	private String getCommentContentFromCache() {
		return sharePre.getString("Comment_Cache_2060_" + mPNo, "");
	}

	/**
	 * Counts one extra cell for the add button while below the cap: 3 images give 4 cells, one 72
	 * dp row; 4 images give 4 cells, also one row.
	 */
	private void setImageListVisible() {
		if (data_list.size() > 0) {
			gvComment.setVisibility(View.VISIBLE);
			int lineHeight = Util.dip2px(this, 72f);
			ViewGroup.LayoutParams params = gvComment.getLayoutParams();
			int itemCount = 0;
			if (data_list.size() < maxImageCount) {
				itemCount = data_list.size() + 1;
			} else {
				itemCount = data_list.size();
			}
			int temp = itemCount % 4;
			params.height = lineHeight * ((temp == 0) ? (itemCount / 4)
					: (itemCount / 4 + 1));
			gvComment.setLayoutParams(params);
		} else {
			gvComment.setVisibility(View.GONE);
		}
	}

	/**
	 * Turns the picker's "||"-joined path string into draft images, scaling each new one and
	 * always signalling completion unless the string is null or empty.
	 */
	private class LoadImageThread extends Thread {
		private String paths;

		public LoadImageThread(String paths) {
			this.paths = paths;
		}

		public void run() {

			if (paths == null || paths.length() < 1) {

				return;
			}
			// Split on the literal "||"; empty pieces, such as after a trailing separator, are
			// skipped below.
			String[] aPath = paths.split("\\|\\|");

			for (String imagePath : aPath) {
				if (imagePath.length() >= 1) {
					boolean exist = false;
					// A path already in the draft (case-insensitive) is skipped, so picking the
					// same image twice does not add it twice.
					for (ImageUploadItem item : data_list) {

						if (item.getFileName().equalsIgnoreCase(imagePath)) {
							exist = true;
							break;
						}
					}
					if (!exist) {
						// An empty result means scaling failed; that image is skipped with a toast
						// while the rest of the list continues.
						String newFile = zoomImage(imagePath);
						if (newFile.length() < 1) {
							handler.sendEmptyMessage(MSG_ImageLoadZoomFail);
						} else {
							ImageUploadItem newItem = new ImageUploadItem();
							newItem.setFileName(imagePath);
							newItem.setZoomFileName(newFile);
							newItem.setBmp(BitmapTool.getLoacalBitmap(newFile));
							data_list.add(newItem);
							drr.add(imagePath);
						}
					}
				}
			}

			handler.sendEmptyMessage(MSG_ImageLoadComplete);
		}
	}

	/**
	 * Writes a size-reduced copy of the image into the cache directory and returns its path, or ""
	 * when decoding fails, memory runs out, an IO error occurs or saving fails.
	 */
	private String zoomImage(String fileName) {

		try {
			Bitmap bmp = Bimp.revitionImageSize(fileName);
			if (bmp == null) {
				return "";
			}

			// The copy is named by the current millisecond plus the original extension, e.g.
			// "1700000000000.jpg", with no extension when the source has none.
			String onlyFileName = System.currentTimeMillis() + "";
			String extName = Util.getExtensionName(fileName);
			if (extName.length() > 0) {
				onlyFileName += "." + extName;
			}

			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/sydara/dgwq/cache/";
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}

			String newFileName = path + onlyFileName;

			if (BitmapTool.saveBitmap(bmp, newFileName)) {

				return newFileName;
			}

		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		} catch (IOException exio) {
			exio.printStackTrace();
		}

		return "";
	}

	/**
	 * Maps the failure code from the comment server to a message: 999000 gives the network error
	 * text, 1 the posting-too-fast text, anything else the generic failure text.
	 */
	private String getPostErrorMsg(int errorCode) {
		String result = "";
		if (errorCode == 999000) {
			result = getText(R.string.network_error).toString();
		} else if (errorCode == 1) {
			result = getText(R.string.msg_more_fast_post).toString();
		} else {
			result = getText(R.string.msg_postcomment_common).toString();
		}
		return result;
	}

	/**
	 * Opens the picker with the current paths and the cap, or shows a toast when four images are
	 * already attached; results arrive in onActivityResult under RC_Upload_Image.
	 */
	private void openLoadImage() {
		if (drr.size() >= maxImageCount) {
			Toast.makeText(InjuryVisitDetail.this,
					String.format(getText(R.string.msg_max_upload).toString(), maxImageCount),
					Toast.LENGTH_SHORT).show();
		} else {
			Intent intentPic = new Intent(InjuryVisitDetail.this,
					SelectPicPopupWindow.class);
			Bundle b = new Bundle();
			b.putInt("MaxSelectCount", maxImageCount);
			b.putParcelableArrayList("images", (ArrayList) drr);
			intentPic.putExtras(b);
			startActivityForResult(intentPic, RC_Upload_Image);
		}
	}
}
