/*
 * Shows one entrust-lawyer record, chosen by the "pno" extra. A background thread fetches the
 * record through EntrustSystem, and the main-thread handler fills in the lawyer, status, accept
 * time, address and plan content, then reveals the content. The record's comments are listed below
 * it, and when the status ID is 3 the user can post a new one by typing or by speech recognition.
 * Posting and reloading run on worker threads that report back only through handler messages. A
 * broadcast reloads the comments, a ten-second timer advances a local clock so relative comment
 * times refresh, and an unsent draft is cached per record in the "WorkerRight" preferences.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.controls.ListViewForScrollView;
import com.sydara.dgwq.listener.RefreshCommentListener;
import com.sydara.dgwq.util.CommentImageItem;
import com.sydara.dgwq.util.CommentItem;
import com.sydara.dgwq.util.CommentSystem;
import com.sydara.dgwq.util.EntrustData;
import com.sydara.dgwq.util.EntrustImageItem;
import com.sydara.dgwq.util.EntrustSystem;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.CommentChatListAdapter;
import com.sydara.dgwq.wradapter.EntrustImageViewListAdapter;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the speech recognizer dialog's listener, so dictated text reaches the comment box, and
 * as the RefreshCommentListener passed to each CommentChatListAdapter it creates.
 */
public class EntrustLawyerDetail extends Activity implements
		RecognizerDialogListener, RefreshCommentListener {

	private EntrustSystem manEntrust;
	private CommentSystem commentSystem;

	private Button back;
	private TextView tvLawyer;
	private TextView tvStatus;
	private TextView tvAcceptTime;
	private TextView tvPlanContent;
	private TextView tvAddress;
	private ImageView ivAddress;

	private List<EntrustImageItem> listImage;
	private List<CommentItem> listComment;
	/**
	 * Record number read from the "pno" extra; it keys the fetch, the comment post, the draft
	 * cache entry and the new-flag removal.
	 */
	private int mPNo = 0;

	private EntrustImageViewListAdapter adapter;
	private CommentChatListAdapter adapterComment;

	private String mKeyPattern = "";

	private Intent intent;
	private Bundle bundle;

	private LinearLayout llAllContent;
	private LinearLayout llCommentPost;
	private LinearLayout llComment;
	private ImageButton btnAudioComment;
	private EditText etCommentContent;

	private ListViewForScrollView lvComment;
	private Button btnCommentPost;
	private MyApp appState;
	private GridView noScrollgridview;

	/**
	 * Handler message codes; worker threads send only these codes, and all view changes happen in
	 * the handler's matching case.
	 */
	private final int Msg_GetQuestionSucc = 3;

	private final int Msg_BindData = 10;

	private final int Msg_Error = -1;

	private final int Msg_InsertReadLogSucc = 11;

	private final int Msg_GetCommentSucc = 12;
	private final int Msg_PostCommentSucc = 13;
	private final int Msg_PostCommentFail = 14;

	private final int Msg_SetReplyReadFlagSucc = 15;

	private final int Msg_GetImageListSucc = 16;
	private final int Msg_GetImageListFail = 17;

	private final int Msg_AddActionSucc = 18;
	private final int Msg_AddActionFail = 19;

	private final int Msg_RemoveLawyerNewFlagSucc = 20;

	private final int RC_Complete = 1;

	private final int RC_Close = 2;

	/**
	 * Created during field initialisation on the main thread, so the delayed runnables posted by
	 * scrollBottom run on the UI thread.
	 */
	private Handler scrollBottom = new Handler();
	private ScrollView scroll;
	/**
	 * Set before a delayed scroll is queued and cleared when it runs, so a click and a focus
	 * change arriving together queue only one scroll.
	 */
	private boolean mIsScrolling = false;
	/**
	 * True from the tap on post until the success or failure message; taps in between are rejected
	 * with a toast.
	 */
	private boolean isPostingComment = false;

	private ProgressDialog processDialog;

	private EntrustData dataEntrust;

	private SharedPreferences sharePre;

	private String mFiles = "";

	private DataReceiver dataReceiver;

	// 语音听写UI
	private RecognizerDialog isrDialog = null;

	/**
	 * Local "now" in milliseconds, used for relative comment times; it starts from device time, is
	 * replaced by a positive server time when the record loads, and gains 10000 on each timer
	 * tick.
	 */
	private long mCurrentTime = new Date().getTime();
	private Timer timer;
	/**
	 * Tells bindCommentList whether to jump to the top: false after the user's own post so the
	 * view stays at the bottom, true for broadcast reloads.
	 */
	private boolean mScrollTop = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.entrust_lawyer_detail);

		manEntrust = new EntrustSystem();
		commentSystem = new CommentSystem();

		sharePre = getSharedPreferences("WorkerRight", MODE_PRIVATE);

		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		// Registered here and unregistered in onDestroy; a broadcast with this action reloads the
		// comment list once a record is loaded.
		filter.addAction("BroadcastAction_RefreshEntrustList0");
		registerReceiver(dataReceiver, filter);

		// Recognition results and errors come back to this activity's onResult and onError.
		isrDialog = new RecognizerDialog(EntrustLawyerDetail.this, mInitListener);
		isrDialog.setListener(this);
		Util.SetSpeechParameter(isrDialog);

		processDialog = new ProgressDialog(this);
		// 设置ProgressDialog 提示信息
		processDialog.setMessage("正在处理中...");

		scroll = (ScrollView) findViewById(R.id.scroll);
		llAllContent = (LinearLayout) findViewById(R.id.llAllContent);
		llComment = (LinearLayout) findViewById(R.id.llComment);
		llCommentPost = (LinearLayout) findViewById(R.id.llCommentPost);
		lvComment = (ListViewForScrollView) findViewById(R.id.lvComment);
		btnAudioComment = (ImageButton) findViewById(R.id.btnAudioComment);
		etCommentContent = (EditText) findViewById(R.id.etCommentContent);

		tvLawyer = (TextView) findViewById(R.id.tvLawyer);
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		tvAcceptTime = (TextView) findViewById(R.id.tvAcceptTime);
		tvPlanContent = (TextView) findViewById(R.id.tvPlanContent);
		tvAddress = (TextView) findViewById(R.id.tvAddress);
		ivAddress = (ImageView) findViewById(R.id.ivAddress);
		btnCommentPost = (Button) findViewById(R.id.btnCommentPost);

		appState = ((MyApp) getApplicationContext());

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		ivAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dataEntrust != null) {
					openLawyerAddress(dataEntrust.getLatitude(),
							dataEntrust.getLongitude(), dataEntrust.getAddress());
				}
			}
		});

		tvAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (dataEntrust != null) {
					openLawyerAddress(dataEntrust.getLatitude(),
							dataEntrust.getLongitude(), dataEntrust.getAddress());
				}
			}
		});

		btnAudioComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				etCommentContent.requestFocus();
				showIsrDialog();
			}
		});

		btnCommentPost.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isPostingComment) {
					Toast.makeText(EntrustLawyerDetail.this,
							"正在提交评论中，请稍后再试。", Toast.LENGTH_SHORT).show();
					return;
				}

				String strContent = etCommentContent.getText().toString();
				// Only an empty string is rejected; text made only of spaces still gets posted.
				if (strContent.length() < 1) {
					Toast.makeText(EntrustLawyerDetail.this, "必须输入评论内容", Toast.LENGTH_SHORT)
							.show();
					return;
				}

				Util.hideSoftInput(EntrustLawyerDetail.this);

				processDialog.show();
				// The flag is set before the thread starts, so a second tap during the request
				// meets the guard above.
				isPostingComment = true;
				PostCommentThread thread = new PostCommentThread(strContent);
				thread.start();

			}
		});

		etCommentContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsScrolling) {
					mIsScrolling = true;
					scrollBottom();
				}
			}
		});

		etCommentContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && !mIsScrolling) {
					mIsScrolling = true;
					scrollBottom();
				}
			}
		});

		// Stays hidden until Msg_BindData has a record, so a failed load shows no stale or empty
		// fields.
		llAllContent.setVisibility(View.GONE);

		intent = getIntent();
		bundle = intent.getExtras();

		// Bundle.getInt returns 0 when the key is absent.
		mPNo = bundle.getInt("pno");

		Thread thread = new Thread(run_GetData);
		thread.start();

		// Dismissed by either Msg_BindData or Msg_Error, whichever the fetch thread sends.
		processDialog.show();

		//读取缓存
		String commentCache = getCommentContentFromCache();
		if (commentCache.length() > 0){
			etCommentContent.setText(commentCache);
		}

		timer = new Timer();
		// First runs after 10 s, then every 10 s. It rebuilds the time strings on the timer thread
		// and leaves adapter notification to the handler through Msg_RefreshTime.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				mCurrentTime = mCurrentTime + 10000;

				RefreshTimeView(listComment);
				handler.sendEmptyMessage(Msg_RefreshTime);
			}
		}, 10000, 10000);
	}

	/**
	 * For each comment with a positive creation time, sets its display time from Util.getTimeText
	 * against mCurrentTime; a non-positive time becomes an empty string. A null or empty list is
	 * skipped.
	 */
	private void RefreshTimeView(List<CommentItem> list) {
		if (list == null || list.size() < 1) {
			return;
		}

		CommentItem comment;
		long createTime;
		for (int i = 0; i < list.size(); i++) {
			comment = list.get(i);
			createTime = comment.getCreateDateLong();
			if (createTime > 0) {
				comment.setCustomCreateDate(Util.getTimeText(createTime,
						mCurrentTime));
			} else {
				comment.setCustomCreateDate("");
			}
		}
	}

	/**
	 * A non-positive time is ignored, so the clock keeps its previous value.
	 */
	private void SetCurrentTime(long time) {
		if (time > 0) {
			mCurrentTime = time;
		}
	}

	Runnable run_GetData = new Runnable() {

		@Override
		public void run() {
			// Runs off the UI thread. On success it stores the record and syncs the clock before
			// posting Msg_BindData; on failure the handler shows the generic network-error string.
			ResultData result = manEntrust.getEntrustLawyerByPNo(mPNo);
			if (result.isSucc()) {
				dataEntrust = (EntrustData) result.getData();

				SetCurrentTime(commentSystem.CurrentTime);
				handler.sendEmptyMessage(Msg_BindData);
			} else {
				Message msg = new Message();
				msg.obj = result.getExceptionMessage();
				msg.what = Msg_Error;

				handler.sendMessage(msg);
			}
		}
	};

	private final static int Msg_RefreshTime = 1000;

	/**
	 * Created on the main thread, so every case runs on the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_Error:
				Toast.makeText(EntrustLawyerDetail.this,
						getString(R.string.network_error), Toast.LENGTH_LONG)
						.show();

				processDialog.dismiss();

				break;
			case Msg_BindData:

				if (dataEntrust != null) {

					// The comment list arrives with the record itself; later reloads replace it
					// through run_LoadTopComment.
					listComment = dataEntrust.getChatItems();
					bindCommentList();

					// Clears the record's new flag on the server as soon as it is shown; onDestroy
					// sends the same request again.
					removeLawyerNewFlag();

					// The posting box appears only for status ID 3; for any other status it keeps
					// the visibility set by the layout.
					if (dataEntrust.getEntrustLawyerStatusID() == 3){
						llCommentPost.setVisibility(View.VISIBLE);
					}

					String lawyer = dataEntrust.getLawyerRealName();
					// Falls back to the account user name when the real name is null or blank.
					if (lawyer == null || lawyer.trim().length() < 1) {
						lawyer = dataEntrust.getLawyerUserName();
					}
					// Two particular account names get fixed display names instead.
					if (lawyer.equalsIgnoreCase("13900000000")){
						lawyer = "李明";
					}else if (lawyer.equalsIgnoreCase("example_user")){
						lawyer = "王强";
					}

					String status = dataEntrust.getEntrustLawyerStatusName();
					String acceptTime = dataEntrust.getCustomAcceptTime();
					String planContent = dataEntrust.getPlanContent();
					String address = dataEntrust.getAddress();

					tvLawyer.setText(lawyer);
					tvStatus.setText(status);
					tvAcceptTime.setText(acceptTime);
					tvAddress.setText(address);

					// The address text and map icon are shown or hidden together; a blank address
					// hides both.
					if (address.trim().length() > 0){
						tvAddress.setVisibility(View.VISIBLE);
						ivAddress.setVisibility(View.VISIBLE);
					}else{
						tvAddress.setVisibility(View.GONE);
						ivAddress.setVisibility(View.GONE);
					}

					// The content is passed through PublicSystem.addMobileTag before Html.fromHtml
					// parses it, and LinkMovementMethod makes the resulting link spans respond to
					// taps.
					planContent = PublicSystem
							.addMobileTag(planContent);
					tvPlanContent.setText(Html.fromHtml(planContent));
					tvPlanContent.setMovementMethod(LinkMovementMethod
							.getInstance());

					// Rebuilds the text keeping only the link and colour spans. Each URLSpan
					// becomes a MyURLSpan over the same range, so a tap goes to MyURLSpan.onClick
					// rather than the default URL handling. Span types other than these two are
					// dropped by clearSpans.
					CharSequence text = tvPlanContent.getText();
					if (text instanceof Spannable) {
						int end = text.length();
						Spannable sp = (Spannable) tvPlanContent
								.getText();
						URLSpan[] urls = sp.getSpans(0, end,
								URLSpan.class);

						ForegroundColorSpan[] colors = sp.getSpans(0, end,
								ForegroundColorSpan.class);

						SpannableStringBuilder style = new SpannableStringBuilder(
								text);
						style.clearSpans();// should clear old spans

						for (URLSpan url : urls) {
							MyURLSpan myURLSpan = new MyURLSpan(
									url.getURL());
							style.setSpan(myURLSpan, sp.getSpanStart(url),
									sp.getSpanEnd(url),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}

						for (ForegroundColorSpan color : colors) {
							style.setSpan(new ForegroundColorSpan(color
									.getForegroundColor()),
									sp.getSpanStart(color),
									sp.getSpanEnd(color),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}

						tvPlanContent.setText(style);
					}

					llAllContent.setVisibility(View.VISIBLE);
				}

				processDialog.dismiss();

				break;
			case Msg_InsertReadLogSucc:
				// The caller receives RESULT_OK with the launching intent when this activity
				// finishes.
				setResult(RESULT_OK, intent);
				break;
			case Msg_GetCommentSucc:
				bindCommentList();
				break;
			case Msg_PostCommentSucc:
				// Keeps the reloaded list from jumping to the top after the user's own post.
				mScrollTop = false;
				loadCommentList();
				Toast.makeText(EntrustLawyerDetail.this,
						"提交成功", Toast.LENGTH_SHORT)
						.show();

				// An empty box also means onDestroy removes any cached draft for this record.
				etCommentContent.setText("");

				processDialog.dismiss();
				isPostingComment = false;
				scrollBottom();
				break;
			case Msg_PostCommentFail:
				// Stays -1 when no ResultData is attached; getPostErrorMsg maps any code other
				// than 999000 to the generic post message.
				int errorCode = -1;
				if (msg.obj != null) {
					ResultData rdResult = (ResultData) msg.obj;
					errorCode = rdResult.getErrorCode();
				}

				Toast.makeText(EntrustLawyerDetail.this,
						getPostErrorMsg(errorCode), Toast.LENGTH_SHORT).show();

				processDialog.dismiss();
				isPostingComment = false;

				break;
			case Msg_SetReplyReadFlagSucc:
				setResult(RESULT_OK, intent);
				break;
			case Msg_AddActionFail:
				processDialog.dismiss();
				break;
			case Msg_RemoveLawyerNewFlagSucc:
				setResult(RESULT_OK, intent);
				break;
			case Msg_RefreshTime:
				if (adapterComment != null) {
					adapterComment.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	public void showIsrDialog() {
		isrDialog.show();
		Toast t = Toast.makeText(getApplicationContext(), getText(R.string.msg_start_speed),
				Toast.LENGTH_SHORT);
		t.show();
	}

	/**
	 * After 400 ms it scrolls by the content height minus the viewport height, clamped at zero.
	 * For example, 2000 px of content in an 800 px view gives scrollBy(0, 1200). It then allows
	 * another scroll to be queued.
	 */
	private void scrollBottom() {

		scrollBottom.postDelayed(new Runnable() {
			@Override
			public void run() {
				int offset = llAllContent.getMeasuredHeight() - scroll.getHeight();
				if (offset < 0) {
					offset = 0;
				}
				scroll.scrollBy(0, offset);
				mIsScrolling = false;
			}
		}, 400);
	}

	/**
	 * A null or empty list returns early, leaving the previous adapter and visibility in place.
	 * Otherwise a fresh adapter is built on every call, with this activity as its listener.
	 */
	private void bindCommentList() {
		if (listComment == null
				|| listComment.size() < 1) {
			return;
		}

		adapterComment = new CommentChatListAdapter(EntrustLawyerDetail.this,
				listComment, this);
		lvComment.setAdapter(adapterComment);

		if (mScrollTop){
			scroll.smoothScrollTo(0, 0);
		}

		lvComment.setVisibility(View.VISIBLE);
		llComment.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs on a worker thread. On failure it sets an empty list but sends no message, so the list
	 * already on screen stays. Exceptions are only printed.
	 */
	Runnable run_LoadTopComment = new Runnable() {

		@Override
		public void run() {
			try {
				ResultData result = manEntrust.getEntrustLawyerChat(mPNo);
				if (result.isSucc()) {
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
	 * Only the first back press (repeat count 0) finishes the screen with the slide-out animation.
	 */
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
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Code 999000 maps to the network-error text; every other code, including the -1 default, maps
	 * to the generic post-failure text.
	 */
	private String getPostErrorMsg(int errorCode) {
		String result = "";

		if (errorCode == 999000){
			result = getText(R.string.network_error).toString();
		}else{
			result = getText(R.string.msg_postcomment_common).toString();
		}

		return result;
	}

	/**
	 * Posts with type code 2050, the same code used in the draft cache key. It sends the record
	 * number and the user number from MyApp, with both private and push flags false and no image
	 * IDs.
	 */
	private class PostCommentThread extends Thread {
		private String content;

		public PostCommentThread(String content) {
			this.content = content;
		}

		@Override
		public void run() {
			boolean bPrivateFlag = false, bPushFlag = false;
			String imageIDs = "";

			ResultData result = commentSystem.postComment(2050, mPNo,
					appState.getPNo(), content, bPrivateFlag, bPushFlag,
					imageIDs);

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
	 * Ignored until a record has loaded. It reloads with mScrollTop true, so the rebound list
	 * scrolls back to the top.
	 */
	private class DataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (dataEntrust != null) {
				mScrollTop = true;
				loadCommentList();
			}
		}
	}

	/**
	 * Holds the URL taken from the original span. A tap acts only when PublicSystem.IsMobile
	 * accepts it: it logs the call in the background and opens the dialer with a tel: URI. Other
	 * links do nothing on tap.
	 */
	private class MyURLSpan extends ClickableSpan {
		private String number;

		MyURLSpan(String number) {
			super();
			this.number = number;
		}

		@Override
		public void onClick(View widget) {
			if (PublicSystem.IsMobile(number)) {
				AddCallThread t = new AddCallThread(mPNo, appState.getPNo(),
						number);
				t.start();

				Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + number));
				startActivity(intent);
			}
		}
	}

	/**
	 * Records the dialled number against the record and user on the server; the result is not
	 * reported to the UI.
	 */
	private class AddCallThread extends Thread {
		private int pno;
		private int userPNo;
		private String callNumber;

		public AddCallThread(int pno, int userPNo, String callNumber) {
			this.pno = pno;
			this.userPNo = userPNo;
			this.callNumber = callNumber;
		}

		@Override
		public void run() {
			ResultData result = manEntrust.addEntrustCall(pno, callNumber,
					userPNo);

			result.isSucc();
		}
	}

	/**
	 * 初始化监听器。
	 */
	private InitListener mInitListener = new InitListener() {

		@Override
		public void onInit(int code) {
		}
	};

	/**
	 * On this code it also opens the app's settings details page through
	 * Util.showInstalledAppDetails.
	 */
	@Override
	public void onError(SpeechError error) {
		// 20006: recording failed
		if (error.getErrorCode() == 20006) {
			Util.showInstalledAppDetails(this, getPackageName());
			Toast.makeText(EntrustLawyerDetail.this, getText(R.string.msg_record_fail), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResult(RecognizerResult results, boolean isLast) {
		String text = Util.parseGrammarResult(results.getResultString());
		// Text is inserted only while the comment box has focus, which is why the audio button
		// requests focus before opening the dialog. Each result is inserted at the cursor as it
		// arrives, whatever the value of isLast.
		if (etCommentContent.isFocused()) {
			int cursor = etCommentContent.getSelectionStart();
			etCommentContent.getText().insert(cursor, text);
		}
	}

	@Override
	public void onEdit(int pkid, String content, int privateFlag,
			int pushFlag, List<CommentImageItem> liadd) {
	}

	@Override
	public void onChange() {

	}

	@Override
	public void onCancel(int pkid) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Clears the new flag again, unregisters the receiver and stops the timer. It then writes the
	 * draft only when it differs from the cached copy; the comparison ignores letter case.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		removeLawyerNewFlag();

		unregisterReceiver(dataReceiver);

		if (timer != null){
			timer.cancel();
		}

		String commentComment= etCommentContent.getText().toString();
		String cacheCommentComment = getCommentContentFromCache();

		//保存内容到缓存
		if (!commentComment.equalsIgnoreCase(cacheCommentComment)){
			seveCommentContentToCache(commentComment);
		}
	}

	/**
	 * Hands the coordinates and address to AddressMap as string extras under "Latitude",
	 * "Longitude" and "Address".
	 */
	private void openLawyerAddress(String latitude, String longitude, String address) {

		Bundle b = new Bundle();
		b.putString("Latitude", latitude);
		b.putString("Longitude", longitude);
		b.putString("Address", address);

		Intent i = new Intent(EntrustLawyerDetail.this, AddressMap.class);
		i.putExtras(b);
		startActivity(i);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}

	/**
	 * Non-blank text is stored under this record's key. Blank text removes an existing entry
	 * instead, so an empty draft leaves nothing cached. Mode 0 is MODE_PRIVATE, so this writes to
	 * the same file that sharePre reads.
	 */
	private void seveCommentContentToCache(String strContent){

		String cacheName = getCommentCacheName();

		if (strContent.trim().length() > 0){
			SharedPreferences.Editor sharedata = getSharedPreferences("WorkerRight", 0).edit();
			sharedata.putString(cacheName, strContent);
			sharedata.commit();
		}else{
			String contentCache = sharePre.getString(cacheName, "");
			if (contentCache.length() > 0){
				SharedPreferences.Editor sharedata = getSharedPreferences("WorkerRight", 0).edit();
				sharedata.remove(cacheName);
				sharedata.commit();
			}
		}
	}

	private String getCommentContentFromCache(){
		String cacheName = getCommentCacheName();
		return sharePre.getString(cacheName, "");
	}

	/**
	 * For example, record number 57 gives "Comment_Cache_2050_57", so each record keeps its own
	 * draft.
	 */
	private String getCommentCacheName(){
		return  "Comment_Cache" + "_" + 2050 + "_" + mPNo;
	}

	/**
	 * Each call starts a new thread; the handler rebinds the list when Msg_GetCommentSucc arrives.
	 */
	private void loadCommentList(){
		Thread thread = new Thread(run_LoadTopComment);
		thread.start();
	}

	/**
	 * On success the handler sets RESULT_OK for the caller; a failure sends no message.
	 */
	private class RemoveLawyerNewFlagThread extends Thread {
		private int pno;

		public RemoveLawyerNewFlagThread(int pno) {
			this.pno = pno;
		}

		@Override
		public void run() {
			ResultData result = manEntrust.removeLawyerNewFlag(pno);
			if (result.isSucc()) {
				handler.sendEmptyMessage(Msg_RemoveLawyerNewFlagSucc);
			}
		}
	}

	private void removeLawyerNewFlag() {
		RemoveLawyerNewFlagThread tRemoveNewFlag = new RemoveLawyerNewFlagThread(mPNo);
		tRemoveNewFlag.start();
	}
}
