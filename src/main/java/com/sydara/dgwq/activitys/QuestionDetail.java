package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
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
import com.sydara.dgwq.controls.ListViewForScrollView;
import com.sydara.dgwq.listener.RefreshCommentListener;
import com.sydara.dgwq.tool.Bimp;
import com.sydara.dgwq.tool.BitmapTool;
import com.sydara.dgwq.util.CommentImageItem;
import com.sydara.dgwq.util.CommentItem;
import com.sydara.dgwq.util.CommentSystem;
import com.sydara.dgwq.util.FavoriteSystem;
import com.sydara.dgwq.util.ImageUploadItem;
import com.sydara.dgwq.util.QuestionAllData;
import com.sydara.dgwq.util.QuestionData;
import com.sydara.dgwq.util.QuestionImageItem;
import com.sydara.dgwq.util.QuestionSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveToHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.CommentListAdapter;
import com.sydara.dgwq.wradapter.ImageSelectResultAdapter;
import com.sydara.dgwq.wradapter.QuestionImageViewListAdapter;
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

/**
 * 查看一个提问（数据类型 1007）：问题的标题、内容、图片，律师的回复，以及跟帖。可以跟帖（文字、语音、
 * 图片、私信），收藏/取消收藏，查看相关问题；提问人自己可以在允许的时间内修改或撤消问题、打赏回复的律师、
 * 委托律师；律师（isLawyer）打开尚未回复、非只看（isOnlyView=false）的问题时，提交的内容作为回复。
 * extras：id（必需）、dataType（默认 1007）、KeyPattern、mainTitle、isOnlyView、isMy、allowSaveHistory、
 * isLawyer。
 * 返回 RESULT_OK，extras 为打开时的 extras 加上：cacheflag（是否有未提交的跟帖草稿）、statusid（新状态，
 * -1 为未变）、delete（已撤消）、title/content（修改后的标题和内容，未修改为空）、isUnFavorite（已取消收藏）
 * 以及 id、dataType。
 */
public class QuestionDetail extends Activity implements RefreshCommentListener,
		RecognizerDialogListener {
	/**
	 * Message codes posted by the worker threads to the handler; they only need to be distinct
	 * from each other.
	 */
	private final int Msg_BindData = 10;
	private final int Msg_Error = -1;
	private final int Msg_GetCommentSucc = 12;
	private final int Msg_PostCommentSucc = 13;
	private final int Msg_PostCommentFail = 14;
	private final int Msg_ReplySucc = 15;
	private final int Msg_ReplyFail = 16;
	private final int MSG_ViewFavorite = 3;
	private final int MSG_Favorite = 4;
	private final int MSG_UnFavorite = 5;
	private final int MSG_RewardFlag = 6;
	private final int MSG_CANCEL_SUCC = 60;
	private final int MSG_CANCEL_FAIL = 61;
	private final int MSG_EDIT_SUCC = 62;
	private final int MSG_EDIT_FAIL = 63;
	private final int MSG_ImageLoadComplete = 80;
	private final int MSG_ImageLoadZoomFail = 81;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private final int RC_Login = 1;
	private final int RC_Upload_Image = 5;
	private final int RC_View_Image = 6;
	private final int RC_Edit = 7;
	private final int RC_Reward = 8;

	/**
	 * Supplies the logged-in user's number via getPNo(); the code treats a value below 1 as not
	 * logged in.
	 */
	private MyApp appState;
	private Intent intent;
	/**
	 * The opening intent's extras. back() adds the outcome keys to this same bundle, so the result
	 * always echoes what the screen was opened with.
	 */
	private Bundle bundle;
	/**
	 * The "WorkerRight" preferences, from which the unsent comment draft is read.
	 */
	private SharedPreferences sharePre;
	/**
	 * Shown before most background jobs and dismissed at the end of handleMessage, but only for
	 * cases that break. Cases that return leave it as it is.
	 */
	private ProgressDialog processDialog;
	private QuestionSystem questionSystem;
	private CommentSystem commentSystem;
	private FavoriteSystem manFavorite;
	private ToolSystem manTool;

	private Button back;
	private TextView main_title, tv_title, tv_sub_title, tv_post_date, tv_content;
	private TextView tvOpRemark, tvEdit, tvCancel;
	private TextView tv_reply_sub_title, tv_reply_date, tv_reply_content, tv_reply_contact;
	private TextView tvRewardLawyer, txtPrivate;
	private LinearLayout llAllContent, llOp, llReplyAll, llRewardLawyer, llRelation,
			llCommentPost, llPrivate, llFavorite, llUnFavorite;
	private ImageView imgPrivate, ivCommentImage;
	private Button btnEntrust, btnCommentPost;
	private ImageButton btnAudioComment;
	private EditText etCommentContent;
	private ScrollView scroll;
	private GridView noScrollgridview, gvComment;
	private ListViewForScrollView lvComment;

	/**
	 * Question id from the "id" extra; it is 0 when the extra is missing, and it is also the key
	 * of the draft cache.
	 */
	private int mPNo = 0;
	private int dataType = 1007;
	private String mKeyPattern = "";
	private boolean mIsOnlyView = true;
	private boolean mIsMy = false;
	private boolean mAllowSaveHistory = false;
	private boolean mIsLawyer = false;

	private QuestionData questionData;
	private List<QuestionImageItem> listImage;
	private List<CommentItem> listComment;
	private QuestionImageViewListAdapter adapterImage;
	private CommentListAdapter adapterComment;
	/**
	 * Seconds after the last action during which the poster may edit or withdraw; it is 60 until
	 * the server data replaces it.
	 */
	private int mAllowModifySeconds = 60;
	/**
	 * The "now" used for the edit window. It starts as the local clock and is replaced by the
	 * server time after each successful fetch.
	 */
	private long mCurrentTime = (new Date()).getTime();

	/** What the caller gets back; see the class comment. */
	private int mResultStatusID = -1;
	/**
	 * Empty strings mean the question was not re-posted through the editor.
	 */
	private String mResultTitle = "", mResultContent = "";
	/**
	 * mFavoriteFlag is the last known server state. doFavorite and doUnFavorite hold the result of
	 * the last add or remove call, written by the worker and read in the handler. mUnFavorited is
	 * reported back to the caller.
	 */
	private boolean mFavoriteFlag = false, doFavorite = false,
			doUnFavorite = false, mUnFavorited = false;
	/**
	 * Whether the lawyer has been tipped; it only changes the label of the tip row.
	 */
	private boolean mRewardFlag = false;

	// 跟帖
	public List<ImageUploadItem> data_list;
	/**
	 * Shares data_list with the grid, so adding to the list and notifying the adapter is enough to
	 * redraw it.
	 */
	private ImageSelectResultAdapter adapterCommentImage;
	/**
	 * Path list kept parallel to data_list: the original path for new picks, the cache path for
	 * images of an edited comment. It is handed to the picker and viewer, and the viewer's kept
	 * list is matched against getFileName.
	 */
	private List<String> drr = new ArrayList<String>();
	private final int maxImageCount = 4;
	/**
	 * Set before a post or reply thread starts and cleared by the handler on success or failure;
	 * while set, postComment refuses a second send.
	 */
	private boolean isPostingComment = false;
	/**
	 * Start time in milliseconds of the last new comment, used for the 10-second spacing. It is
	 * set even if that post later fails.
	 */
	private long mLastPostCommentTime = 0;
	/**
	 * When nonzero, the box is editing the comment with this id, and the next post updates it
	 * instead of adding.
	 */
	private int mEditPKID = 0;
	/**
	 * Taken from onEdit and passed back unchanged when the comment is updated.
	 */
	private int mPushFlag = 0;
	private boolean isPrivateComment = false;
	private List<CommentImageItem> listCommentImage;
	private RecognizerDialog isrDialog = null;
	/**
	 * Used only to delay the scroll in scrollBottom.
	 */
	private Handler scrollBottom = new Handler();

	/**
	 * The views and adapterCommentImage must exist before readExtras runs, because readExtras
	 * writes main_title and the comment box and calls clearCommentImage.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.question_detail);
		appState = (MyApp) getApplicationContext();
		sharePre = getSharedPreferences("WorkerRight", Context.MODE_PRIVATE);
		questionSystem = new QuestionSystem();
		commentSystem = new CommentSystem();
		manFavorite = new FavoriteSystem();
		manTool = new ToolSystem();
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");
		// Wrapped as synchronized because the image loader threads append to it while the grid
		// adapter reads it.
		data_list = Collections.synchronizedList(new ArrayList<ImageUploadItem>());
		isrDialog = new RecognizerDialog(this, mInitListener);
		isrDialog.setListener(this);
		Util.SetSpeechParameter(isrDialog);

		back = (Button) findViewById(R.id.back);
		main_title = (TextView) findViewById(R.id.main_title);
		scroll = (ScrollView) findViewById(R.id.scroll);
		llAllContent = (LinearLayout) findViewById(R.id.llAllContent);
		tv_title = (TextView) findViewById(R.id.path);
		tv_sub_title = (TextView) findViewById(R.id.tv_sub_title);
		tv_post_date = (TextView) findViewById(R.id.tv_post_date);
		tv_content = (TextView) findViewById(R.id.tv_data_content);
		noScrollgridview = (GridView) findViewById(R.id.noScrollgridview);
		// A transparent selector removes the pressed highlight from the image grid.
		noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		llOp = (LinearLayout) findViewById(R.id.llOp);
		tvOpRemark = (TextView) findViewById(R.id.tvOpRemark);
		tvEdit = (TextView) findViewById(R.id.tvEdit);
		tvCancel = (TextView) findViewById(R.id.tvCancel);
		llReplyAll = (LinearLayout) findViewById(R.id.llReplyAll);
		tv_reply_sub_title = (TextView) findViewById(R.id.tv_reply_sub_title);
		tv_reply_date = (TextView) findViewById(R.id.tv_reply_date);
		tv_reply_content = (TextView) findViewById(R.id.tv_reply_data_content);
		tv_reply_contact = (TextView) findViewById(R.id.tv_reply_contact);
		llRewardLawyer = (LinearLayout) findViewById(R.id.llRewardLawyer);
		tvRewardLawyer = (TextView) findViewById(R.id.tvRewardLawyer);
		btnEntrust = (Button) findViewById(R.id.btnEntrust);
		llRelation = (LinearLayout) findViewById(R.id.llRelation);
		lvComment = (ListViewForScrollView) findViewById(R.id.lvComment);
		llCommentPost = (LinearLayout) findViewById(R.id.llCommentPost);
		etCommentContent = (EditText) findViewById(R.id.etCommentContent);
		btnAudioComment = (ImageButton) findViewById(R.id.btnAudioComment);
		ivCommentImage = (ImageView) findViewById(R.id.ivCommentImage);
		btnCommentPost = (Button) findViewById(R.id.btnCommentPost);
		gvComment = (GridView) findViewById(R.id.gvComment);
		gvComment.setSelector(new ColorDrawable(Color.TRANSPARENT));
		llPrivate = (LinearLayout) findViewById(R.id.llPrivate);
		imgPrivate = (ImageView) findViewById(R.id.imgPrivate);
		txtPrivate = (TextView) findViewById(R.id.txtPrivate);
		llFavorite = (LinearLayout) findViewById(R.id.llFavorite);
		llUnFavorite = (LinearLayout) findViewById(R.id.llUnFavorite);

		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});

		adapterCommentImage = new ImageSelectResultAdapter(this, data_list);
		adapterCommentImage.setMaxCount(maxImageCount);
		gvComment.setAdapter(adapterCommentImage);
		gvComment.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cell after the last image is the "add" cell.
				if (position == data_list.size()) {
					openLoadImage();
				} else {
					// Tapping an existing image opens the viewer in edit mode with the whole path
					// list. The viewer's kept list returns under "drr" and is handled at
					// RC_View_Image.
					Intent intent = new Intent(QuestionDetail.this, ImageResultList.class);
					Bundle b = new Bundle();
					b.putInt("ID", position);
					b.putBoolean("onlyView", false);
					b.putParcelableArrayList("drr", (ArrayList) drr);
					intent.putExtras(b);
					startActivityForResult(intent, RC_View_Image);
				}
			}
		});
		ivCommentImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openLoadImage();
			}
		});
		// The box is focused first because onResult inserts recognized text only into a focused
		// box.
		btnAudioComment.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				etCommentContent.requestFocus();
				showIsrDialog();
			}
		});
		llPrivate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				isPrivateComment = !isPrivateComment;
				setPrivateView();
			}
		});
		btnCommentPost.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				postComment();
			}
		});
		// Gaining focus scrolls the content down so the box stays in view.
		etCommentContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					scrollBottom();
			}
		});

		llFavorite.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Favorites need a login; startIfLoggedIn otherwise opens Login, whose result
				// re-checks the favorite state.
				startIfLoggedIn(run_Favorite);
			}
		});
		llUnFavorite.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startIfLoggedIn(run_UnFavorite);
			}
		});

		tvEdit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (questionData == null)
					return;
				// A question already in edit mode (a draft) goes straight to the editor.
				if (questionData.getStatusID() == QuestionSystem.StatusID_QuestionEdit) {
					openQuestionUpdate();
				} else {
					// Any other status first asks the server to set the question to edit status;
					// MSG_EDIT_SUCC then opens the editor.
					processDialog.show();
					Thread t = new Thread(run_StartEdit);
					t.start();
				}
			}
		});
		tvCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cancelQuestion();
			}
		});
		llRewardLawyer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (questionData == null)
					return;
				// The tip screen gets the question and the replying lawyer; a RESULT_OK from it
				// triggers a re-read of the tip flag.
				Intent iReward = new Intent(QuestionDetail.this, RewardLawyer.class);
				Bundle b = new Bundle();
				b.putInt("QuestionPNo", mPNo);
				b.putInt("LawyerPNo", questionData.getReplyUserID());
				b.putString("LawyerName", questionData.getReplyUserName());
				b.putString("QuestionTitle", questionData.getTitle());
				iReward.putExtras(b);
				startActivityForResult(iReward, RC_Reward);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		btnEntrust.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (questionData == null)
					return;
				// Entrusting returns no result, so nothing on this screen is refreshed afterwards.
				Intent iEntrust = new Intent(QuestionDetail.this, EntrustEdit.class);
				Bundle b = new Bundle();
				b.putInt("questionPNo", mPNo);
				b.putString("questionTitle", questionData.getTitle());
				iEntrust.putExtras(b);
				startActivity(iEntrust);
				overridePendingTransition(R.anim.bottom2top, R.anim.hold);
			}
		});
		llRelation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent iRelation = new Intent(QuestionDetail.this, QuestionRelationList.class);
				Bundle b = new Bundle();
				b.putInt("id", mPNo);
				iRelation.putExtras(b);
				startActivity(iRelation);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		// onNewIntent uses the same readExtras and loadQuestion pair when a new question arrives.
		readExtras(getIntent());
		loadQuestion();
	}

	/**
	 * Only "id" is required: the push receiver and MainTab pass nothing else.
	 */
	private void readExtras(Intent i) {
		// Kept so that back() can return the same intent with the outcome added.
		intent = i;
		bundle = intent.getExtras();
		if (bundle == null) {
			// With no extras at all, an empty bundle makes every read fall back to its default, so
			// mPNo becomes 0.
			bundle = new Bundle();
		}
		mPNo = bundle.getInt("id");
		dataType = bundle.getInt("dataType", 1007);
		mKeyPattern = bundle.getString("KeyPattern");
		if (mKeyPattern == null)
			mKeyPattern = "";
		mIsOnlyView = bundle.getBoolean("isOnlyView", false);
		mIsMy = bundle.getBoolean("isMy", false);
		mAllowSaveHistory = bundle.getBoolean("allowSaveHistory", false);
		mIsLawyer = bundle.getBoolean("isLawyer", false);
		String strMainTitle = bundle.getString("mainTitle");
		if (strMainTitle != null && strMainTitle.length() > 0) {
			main_title.setText(strMainTitle);
		} else {
			main_title.setText("查看提问");
		}
		// The outcome fields are reset so that a question arriving through onNewIntent does not
		// report the previous question's result.
		mResultStatusID = -1;
		mResultTitle = "";
		mResultContent = "";
		mUnFavorited = false;
		mEditPKID = 0;
		isPrivateComment = false;
		// The box is reset, then filled with the draft saved for this id, or left empty when there
		// is none.
		setPrivateView();
		clearCommentImage();
		etCommentContent.setText(getCommentContentFromCache());
	}

	private void loadQuestion() {
		// The trace key joins the type and the id, for example "1007_42" for question 42.
		TraceSystem.addTrace(this, dataType + "_" + mPNo);
		// The content stays hidden until bindQuestion has filled it, which keeps an older question
		// from showing during the reload.
		llAllContent.setVisibility(View.GONE);
		processDialog.show();
		Thread thread = new Thread(run_GetData);
		thread.start();
		// The favorite check needs a user number; without a login, the "add" button is shown
		// directly.
		if (appState.getPNo() >= 1) {
			Thread tCheck = new Thread(run_CheckFavorite);
			tCheck.start();
		} else {
			SetFavoriteView(false);
		}
	}

	/**
	 * The push receiver starts this screen with SINGLE_TOP, so a second push for another question
	 * arrives here instead of in a new screen.
	 */
	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// The draft must be saved before readExtras changes mPNo; otherwise the text would be
		// filed under the new question's id.
		saveCommentToCache();
		setIntent(newIntent);
		readExtras(newIntent);
		loadQuestion();
	}

	Runnable run_GetData = new Runnable() {
		public void run() {
			// A single call returns the question, its images, its comments and the edit window.
			ResultData data = questionSystem.getQuestionAll(mPNo, appState.getPNo());
			if (data.isSucc()) {
				// On the worker thread only the fields are set; the views are filled by
				// bindQuestion when the handler receives Msg_BindData.
				bindAllData((QuestionAllData) data.getData());
				SetCurrentTime(questionSystem.CurrentTime);
				if (mAllowSaveHistory) {
					// The raw XML is stored so the fallback branch below can show it when a later
					// fetch fails.
					SaveToHistoryThread t = new SaveToHistoryThread(mPNo, dataType,
							data.getXml(), QuestionDetail.this);
					t.start();
				}
				handler.sendEmptyMessage(Msg_BindData);
			} else {
				// A saved copy is shown when the network fails (obj = true marks it as history).
				if (mAllowSaveHistory) {
					String xml = manTool.getHistory(mPNo, dataType, QuestionDetail.this);
					if (xml != null && xml.length() > 0) {
						QuestionAllData allData = questionSystem.readQuestionAllDataXML(xml);
						if (allData != null && allData.getQuestionData() != null) {
							bindAllData(allData);
							Message msg = new Message();
							msg.obj = true;
							msg.what = Msg_BindData;
							handler.sendMessage(msg);
							return;
						}
					}
				}
				// The exception text is attached, but the handler shows only the generic network
				// message.
				Message msg = new Message();
				msg.obj = data.getExceptionMessage();
				msg.what = Msg_Error;
				handler.sendMessage(msg);
			}
		}
	};

	private void bindAllData(QuestionAllData allData) {
		questionData = allData.getQuestionData();
		listImage = allData.getImageList();
		listComment = allData.getCommentList();
		mAllowModifySeconds = allData.getAllowModifySeconds_Question();
	}

	private void SetCurrentTime(long time) {
		// Only positive server times replace the local clock.
		if (time > 0) {
			mCurrentTime = time;
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_BindData:
				bindQuestion();
				// obj true marks a copy restored from history. A message sent with
				// sendEmptyMessage has obj null and shows no notice.
				if (msg.obj != null && (Boolean) msg.obj) {
					Toast.makeText(QuestionDetail.this, getString(R.string.history_msg),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case Msg_Error:
				Toast.makeText(QuestionDetail.this, getString(R.string.network_error),
						Toast.LENGTH_LONG).show();
				break;
			// Comment refreshes show no dialog, so returning leaves nothing to dismiss.
			case Msg_GetCommentSucc:
				bindCommentList();
				return;
			case Msg_PostCommentSucc: {
				Toast.makeText(QuestionDetail.this, "提交成功", Toast.LENGTH_SHORT).show();
				// Clearing the text and then calling saveCommentToCache removes the draft key,
				// because empty text deletes it.
				etCommentContent.setText("");
				mEditPKID = 0;
				clearCommentImage();
				saveCommentToCache();
				isPostingComment = false;
				Thread tRefresh = new Thread(run_LoadComment);
				tRefresh.start();
			}
				break;
			case Msg_PostCommentFail: {
				// A failure with no ResultData falls back to -1, which gets the generic
				// post-failure text.
				int errorCode = -1;
				if (msg.obj != null) {
					errorCode = ((ResultData) msg.obj).getErrorCode();
				}
				Toast.makeText(QuestionDetail.this, getPostErrorMsg(errorCode),
						Toast.LENGTH_SHORT).show();
				isPostingComment = false;
			}
				break;
			case Msg_ReplySucc:
				Toast.makeText(QuestionDetail.this, "回复成功", Toast.LENGTH_SHORT).show();
				etCommentContent.setText("");
				saveCommentToCache();
				isPostingComment = false;
				// loadQuestion shows the dialog again, and the fetch's Msg_BindData dismisses it,
				// so this case returns instead of breaking.
				loadQuestion();
				return;
			case Msg_ReplyFail: {
				int errorCode = -1;
				if (msg.obj != null) {
					errorCode = ((ResultData) msg.obj).getErrorCode();
				}
				Toast.makeText(QuestionDetail.this, getReplyErrorMsg(errorCode),
						Toast.LENGTH_SHORT).show();
				isPostingComment = false;
				// Someone else replied meanwhile: show that reply.
				if (errorCode == QuestionSystem.ErrorCode_Reply_Replyed) {
					loadQuestion();
					return;
				}
			}
				break;
			case MSG_ViewFavorite:
				SetFavoriteView(mFavoriteFlag);
				return;
			// These cases return, since the favorite jobs never show the dialog.
			case MSG_Favorite:
				if (doFavorite) {
					mFavoriteFlag = true;
					mUnFavorited = false;
					SetFavoriteView(true);
					Toast.makeText(QuestionDetail.this, "收藏成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(QuestionDetail.this, "收藏失败", Toast.LENGTH_SHORT).show();
				}
				return;
			case MSG_UnFavorite:
				if (doUnFavorite) {
					mFavoriteFlag = false;
					mUnFavorited = true;
					SetFavoriteView(false);
					Toast.makeText(QuestionDetail.this, "取消收藏成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(QuestionDetail.this, "取消收藏失败", Toast.LENGTH_SHORT).show();
				}
				return;
			case MSG_RewardFlag:
				setRewardView();
				return;
			case MSG_CANCEL_SUCC:
				Toast.makeText(QuestionDetail.this, "撤消成功", Toast.LENGTH_SHORT).show();
				processDialog.dismiss();
				// The "delete" flag is set in the result bundle before back() returns it to the
				// caller.
				bundle.putBoolean("delete", true);
				back();
				return;
			case MSG_CANCEL_FAIL:
				// run_Cancel always attaches its ResultData to this message, which this cast
				// relies on.
				Toast.makeText(QuestionDetail.this,
						"撤消失败。" + getOpErrorMessage(((ResultData) msg.obj).getErrorCode()),
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_EDIT_SUCC:
				// The question is now a draft on the server, whatever the editor returns.
				mResultStatusID = QuestionSystem.StatusID_QuestionEdit;
				questionData.setStatusID(QuestionSystem.StatusID_QuestionEdit);
				setOpView();
				openQuestionUpdate();
				break;
			case MSG_EDIT_FAIL:
				Toast.makeText(QuestionDetail.this,
						"设置问题为编辑状态失败。" + getOpErrorMessage(((ResultData) msg.obj).getErrorCode()),
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_ImageLoadComplete:
				// The grid is resized first, and then the adapter redraws it from data_list.
				setImageListVisible();
				adapterCommentImage.notifyDataSetChanged();
				break;
			case MSG_ImageLoadZoomFail:
				Toast.makeText(QuestionDetail.this, "成生图片缩略图失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			// Reached only by cases that break.
			processDialog.dismiss();
		}
	};

	private void bindQuestion() {
		if (questionData == null)
			return;
		// A caller that did not say whether this is the user's own question (push, MainTab) still
		// gets the owner's functions when the poster is the logged-in user.
		int userPNo = appState.getPNo();
		if (userPNo > 0 && questionData.getPostUserID() == userPNo) {
			mIsMy = true;
		}
		// With a KeyPattern the fields are treated as HTML, as in DataContent.
		if (mKeyPattern.length() < 1) {
			tv_title.setText(questionData.getTitle());
			tv_content.setText(questionData.getContent());
		} else {
			tv_title.setText(Html.fromHtml(questionData.getTitle()));
			tv_content.setText(Html.fromHtml(questionData.getContent().replace("\n", "<br/>")));
		}
		// Area and source are joined by two spaces; for example area "A" with source "B" gives "A
		// B", and when both are empty the line is hidden.
		String subTitle = "";
		if (questionData.getAreaName().length() > 0)
			subTitle = questionData.getAreaName();
		if (questionData.getSourceTypeText().length() > 0)
			subTitle = subTitle + (subTitle.length() > 0 ? "  " : "") + questionData.getSourceTypeText();
		tv_sub_title.setText(subTitle);
		tv_sub_title.setVisibility(subTitle.length() > 0 ? View.VISIBLE : View.GONE);
		tv_post_date.setText(questionData.getPostTime());

		bindImageList();

		String replyContent = questionData.getReplyContent();
		if (replyContent != null && replyContent.trim().length() > 0) {
			String lawyer = questionData.getReplyUserName();
			tv_reply_sub_title.setText("律师回复" + (lawyer.length() > 0 ? "：" + lawyer : ""));
			tv_reply_date.setText(questionData.getReplyTime());
			tv_reply_content.setText(replyContent);
			// Each present field adds a label and two spaces; trim drops the trailing spaces when
			// Email is missing. With only a mobile, the line reads "手机：…".
			String contact = "";
			if (questionData.getReplyUserMobile().length() > 0)
				contact = contact + "手机：" + questionData.getReplyUserMobile() + "  ";
			if (questionData.getReplyUserPhone().length() > 0)
				contact = contact + "电话：" + questionData.getReplyUserPhone() + "  ";
			if (questionData.getReplyUserEmail().length() > 0)
				contact = contact + "Email：" + questionData.getReplyUserEmail();
			tv_reply_contact.setText(contact.trim());
			tv_reply_contact.setVisibility(contact.length() > 0 ? View.VISIBLE : View.GONE);
			llReplyAll.setVisibility(View.VISIBLE);
		} else {
			llReplyAll.setVisibility(View.GONE);
		}

		// The tip flag arrives as text; only "1", in any case, counts as tipped.
		mRewardFlag = "1".equalsIgnoreCase(questionData.getRewardLawyerFlag());
		setRewardView();
		btnEntrust.setVisibility(mIsMy ? View.VISIBLE : View.GONE);
		setOpView();

		// The comment list is drawn before the box is set, and the box's visibility depends on
		// reply mode.
		bindCommentList();
		// "1" in CloseComment means no more follow-ups, except for a lawyer's first reply.
		if ("1".equals(questionData.getCloseComment()) && !isReplyMode()) {
			llCommentPost.setVisibility(View.GONE);
		} else {
			llCommentPost.setVisibility(View.VISIBLE);
		}
		// In reply mode the private toggle is hidden, and the text goes out through ReplyThread.
		if (isReplyMode()) {
			etCommentContent.setHint("输入回复内容");
			btnCommentPost.setText("回复");
			llPrivate.setVisibility(View.GONE);
		} else {
			etCommentContent.setHint("输入跟帖内容");
			btnCommentPost.setText("跟帖");
			llPrivate.setVisibility(View.VISIBLE);
		}
		llAllContent.setVisibility(View.VISIBLE);
	}

	/**
	 * A lawyer who opened the question to answer it (not only to view) while it has no reply.
	 */
	private boolean isReplyMode() {
		// A reply made only of spaces counts as no reply.
		return mIsLawyer && !mIsOnlyView && questionData != null
				&& questionData.getReplyContent().trim().length() < 1;
	}

	/**
	 * The owner may edit or withdraw a question with status 1 for AllowModifySeconds after its
	 * last action (as the question lists count it), and a draft (status 2) at any time.
	 */
	private void setOpView() {
		if (!mIsMy || questionData == null) {
			llOp.setVisibility(View.GONE);
			return;
		}
		// For example, with a window of 60 and 45000 ms since the last action, sec is 45 and the
		// panel shows. At 61000 ms, sec is 61 and it hides. Integer division makes 60999 ms count
		// as 60.
		int statusID = questionData.getStatusID();
		boolean allow = false;
		if (statusID == QuestionSystem.StatusID_QuestionAllowModify) {
			long last = questionData.getLastActionTimeLong();
			long sec = (mCurrentTime - last) / 1000;
			// A last-action time of 0 or less is treated as inside the window.
			allow = (last <= 0) || (sec <= mAllowModifySeconds);
			if (allow) {
				tvOpRemark.setText("提交后" + mAllowModifySeconds + "秒内可修改或撤消");
			}
		} else if (statusID == QuestionSystem.StatusID_QuestionEdit) {
			allow = true;
			tvOpRemark.setText("问题正在编辑中，尚未提交");
		}
		// This is recomputed only on bind and after MSG_EDIT_SUCC, not as time passes.
		if (allow) {
			tvEdit.setText(Html.fromHtml("<u>" + getText(R.string.button_edit) + "</u>"));
			tvCancel.setText(Html.fromHtml("<u>" + getText(R.string.button_goback) + "</u>"));
			llOp.setVisibility(View.VISIBLE);
		} else {
			llOp.setVisibility(View.GONE);
		}
	}

	/**
	 * The owner of an answered question can tip the lawyer who replied.
	 */
	private void setRewardView() {
		if (mIsMy && questionData != null && questionData.getReplyUserID() > 0) {
			// The row appears only once there is a replying lawyer, and its label follows
			// mRewardFlag.
			tvRewardLawyer.setText(mRewardFlag ? "已打赏律师" : "打赏律师");
			llRewardLawyer.setVisibility(View.VISIBLE);
		} else {
			llRewardLawyer.setVisibility(View.GONE);
		}
	}

	private void bindImageList() {
		if (listImage == null || listImage.size() < 1) {
			noScrollgridview.setVisibility(View.GONE);
			return;
		}
		// A new adapter is built on every bind, so a reload shows the new image list.
		adapterImage = new QuestionImageViewListAdapter(this, listImage);
		noScrollgridview.setAdapter(adapterImage);
		noScrollgridview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(QuestionDetail.this, ImageViewList.class);
				Bundle b = new Bundle();
				b.putInt("ID", position);
				b.putString("files", getFiles());
				intent.putExtras(b);
				startActivity(intent);
			}
		});
		// Four cells a row, 72dp each: 5 images give 2 rows.
		int lineHeight = Util.dip2px(this, 72f);
		ViewGroup.LayoutParams params = noScrollgridview.getLayoutParams();
		int itemCount = listImage.size();
		int temp = itemCount % 4;
		// Full rows need no extra row: 8 images give exactly 2.
		params.height = lineHeight * ((temp == 0) ? (itemCount / 4) : (itemCount / 4 + 1));
		noScrollgridview.setLayoutParams(params);
		noScrollgridview.setVisibility(View.VISIBLE);
	}

	/**
	 * The full-size files the grid adapter saves, each followed by "||".
	 */
	private String getFiles() {
		// Two images with ids 7 and 9 and extension ".jpg" give
		// "<path>QuestionImage_7.jpg||<path>QuestionImage_9.jpg||", with a trailing separator.
		String files = "";
		if (listImage == null)
			return files;
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/sydara/dgwq/cache/";
		for (QuestionImageItem item : listImage) {
			files = files + path + "QuestionImage_" + item.getAttachmentID() + item.getExtension() + "||";
		}
		return files;
	}

	private void bindCommentList() {
		if (listComment != null && listComment.size() >= 1) {
			// The activity is passed as the listener, so the adapter's edit, cancel and change
			// events reach onEdit, onCancel and onChange.
			adapterComment = new CommentListAdapter(this, listComment, this);
			adapterComment.setShowLawyerFlag(true);
			adapterComment.setShowAskFlag(true);
			adapterComment.setShowArgee(false);
			lvComment.setAdapter(adapterComment);
			lvComment.setVisibility(View.VISIBLE);
		} else {
			lvComment.setVisibility(View.GONE);
		}
	}

	Runnable run_LoadComment = new Runnable() {
		public void run() {
			// On failure nothing is posted, and the current list stays on screen.
			ResultData result = commentSystem.getCommentByDestPNo(dataType, mPNo,
					appState.getPNo(), 1);
			if (result.isSucc()) {
				listComment = (List<CommentItem>) result.getData();
				handler.sendEmptyMessage(Msg_GetCommentSucc);
			}
		}
	};

	// ---------------------------------- 跟帖 / 回复 ----------------------------------

	private void postComment() {
		// The checks run in order: login, a send already in progress, empty text, then a choice
		// between reply, edit and new comment.
		if (appState.getPNo() < 1) {
			if (isReplyMode()) {
				Toast.makeText(QuestionDetail.this, "必须登录才能回复问题", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(QuestionDetail.this, getText(R.string.msg_comment_nologin),
						Toast.LENGTH_SHORT).show();
			}
			openLogin();
			return;
		}
		if (isPostingComment) {
			Toast.makeText(QuestionDetail.this, "正在提交中，请稍候。(跟帖已缓存)",
					Toast.LENGTH_SHORT).show();
			return;
		}
		String strContent = etCommentContent.getText().toString().trim();
		if (strContent.length() < 1) {
			Toast.makeText(QuestionDetail.this, "必须输入内容", Toast.LENGTH_SHORT).show();
			return;
		}
		Util.hideSoftInput(QuestionDetail.this);
		// The draft is saved before sending, so the text survives a failed post. The in-progress
		// toast relies on this.
		saveCommentToCache();
		// A reply sends only the text: attached images and the 10-second spacing do not apply.
		if (isReplyMode()) {
			processDialog.show();
			isPostingComment = true;
			ReplyThread t = new ReplyThread(strContent);
			t.start();
			return;
		}
		String[] files = getCommentFiles();
		// Without this check, more files than allowed would go to the server; in that case nothing
		// is sent and the box is kept.
		if (files.length > maxImageCount) {
			Toast.makeText(QuestionDetail.this,
					String.format(getText(R.string.msg_max_upload).toString(), maxImageCount),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Edits skip the spacing check and do not update mLastPostCommentTime.
		if (mEditPKID > 0) {
			processDialog.show();
			isPostingComment = true;
			UpdateCommentThread t = new UpdateCommentThread(mEditPKID, strContent, files);
			t.start();
		} else if (System.currentTimeMillis() - mLastPostCommentTime < 10 * 1000) {
			// New comments are spaced at least 10 seconds apart; edits are not.
			Toast.makeText(QuestionDetail.this, getText(R.string.msg_more_fast_post),
					Toast.LENGTH_SHORT).show();
		} else {
			processDialog.show();
			isPostingComment = true;
			// The time is taken when the send starts. A post at t is followed by a refusal at t+7
			// s and by acceptance at t+10 s.
			mLastPostCommentTime = System.currentTimeMillis();
			AddCommentThread t = new AddCommentThread(strContent, files);
			t.start();
		}
	}

	private class AddCommentThread extends Thread {
		private String content;
		private String[] files;

		public AddCommentThread(String content, String[] files) {
			this.content = content;
			this.files = files;
		}

		public void run() {
			// isPrivateComment is read when the thread runs, not when the button was pressed.
			ResultData result = commentSystem.addComment(dataType, mPNo,
					appState.getPNo(), content, isPrivateComment, false, files);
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
			// The private state goes to the server as 1 or 0; the push flag is the one onEdit
			// received.
			int privateFlag = isPrivateComment ? 1 : 0;
			ResultData result = commentSystem.updateComment(pkid,
					appState.getPNo(), content, privateFlag, mPushFlag, files);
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

	private class ReplyThread extends Thread {
		private String content;

		public ReplyThread(String content) {
			this.content = content;
		}

		public void run() {
			// The reply carries only the user, the question and the text.
			ResultData result = questionSystem.replyQuestion(appState.getPNo(), mPNo, content);
			if (result.isSucc()) {
				handler.sendEmptyMessage(Msg_ReplySucc);
			} else {
				Message msg = new Message();
				msg.what = Msg_ReplyFail;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Images already on the server send their original name, new ones their zoomed copy.
	 */
	private String[] getCommentFiles() {
		// The files follow the order of data_list; an empty box gives an empty array.
		ArrayList<String> lFile = new ArrayList<String>();
		for (ImageUploadItem item : data_list) {
			if (item.getUploadResultID() > 0) {
				lFile.add(item.getFileName());
			} else {
				lFile.add(item.getZoomFileName());
			}
		}
		String[] strings = new String[lFile.size()];
		lFile.toArray(strings);
		return strings;
	}

	private String getPostErrorMsg(int errorCode) {
		if (errorCode == 999000) {
			return getText(R.string.network_error).toString();
		} else if (errorCode == CommentSystem.ErrorCode_Post_Fast) {
			return getText(R.string.msg_more_fast_post).toString();
		}
		// Every code not handled above gets the common post-failure text.
		return getText(R.string.msg_postcomment_common).toString();
	}

	private String getReplyErrorMsg(int errorCode) {
		if (errorCode == 999000) {
			return getText(R.string.network_error).toString();
		} else if (errorCode == QuestionSystem.ErrorCode_Reply_Replyed) {
			return "该问题已有律师回复";
		} else if (errorCode == QuestionSystem.ErrorCode_Reply_NoLawyer) {
			return "只有律师才能回复问题";
		} else if (errorCode == QuestionSystem.ErrorCode_Reply_NoQuestion) {
			return "问题不存在或已被撤消";
		}
		// Unknown codes get a generic "retry" text.
		return "回复失败，请重试";
	}

	private String getOpErrorMessage(int errorCode) {
		if (errorCode == QuestionSystem.ErrorCode_NotAllowOperate) {
			return "不允许做此操作";
		} else if (errorCode == QuestionSystem.ErrorCode_DataNotExist) {
			return "数据不存在";
		} else if (errorCode == QuestionSystem.ErrorCode_OperateFail) {
			return "操作异常";
		}
		// For unknown codes the toast simply ends after the "failed." prefix.
		return "";
	}

	private void setPrivateView() {
		imgPrivate.setBackgroundResource(isPrivateComment ? R.drawable.check_selected
				: R.drawable.check_normal);
	}

	@Override
	public void onChange() {
		// The adapter changed its own data, so only a redraw is needed.
		if (adapterComment != null)
			adapterComment.notifyDataSetChanged();
	}

	/**
	 * The comment adapter put one of the user's own comments into edit mode: the box takes its
	 * text, flags and images, and the next post updates it.
	 */
	@Override
	public void onEdit(int pkid, String content, int privateFlag, int pushFlag,
			List<CommentImageItem> lImage) {
		// The images are cleared before the loader starts, so the box holds only this comment's
		// images.
		mEditPKID = pkid;
		etCommentContent.setText(content);
		etCommentContent.requestFocus();
		isPrivateComment = (privateFlag == 1);
		setPrivateView();
		mPushFlag = pushFlag;
		clearCommentImage();
		listCommentImage = lImage;
		GetCommentImageListThread t = new GetCommentImageListThread();
		t.start();
	}

	@Override
	public void onCancel(int pkid) {
		// Only cancelling the comment currently in the box clears it and its draft; cancelling
		// another comment just redraws the list.
		if (mEditPKID == pkid) {
			mEditPKID = 0;
			etCommentContent.setText("");
			saveCommentToCache();
			clearCommentImage();
		}
		if (adapterComment != null) {
			adapterComment.notifyDataSetChanged();
		}
	}

	/**
	 * Puts the images of the comment being edited into the box, downloading the ones not cached.
	 */
	private class GetCommentImageListThread extends Thread {
		public void run() {
			if (listCommentImage != null) {
				String path = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/sydara/dgwq/cache/";
				ToolSystem tool = new ToolSystem();
				for (CommentImageItem item : listCommentImage) {
					// A cached copy is looked for under "CommentImage_" plus the attachment id and
					// extension, and is downloaded only when missing.
					String fileName = "CommentImage_" + item.getAttachmentID() + item.getExtension();
					String file = path + fileName;
					if (!new File(file).exists()) {
						long t = System.currentTimeMillis();
						// The signature covers the user number, the comment id and the timestamp;
						// the same timestamp goes into "ran", so the two match.
						String[] signArgs = { String.valueOf(item.getPno()),
								String.valueOf(item.getCommentPKID()), String.valueOf(t) };
						String url = "https://api.sample-service.example/V1/Download/CommentImage.ashx?ran="
								+ t + "&pno=" + item.getPno() + "&commentid=" + item.getCommentPKID()
								+ "&access_token=" + appState.getAccessToken() + "&sign="
								+ tool.GetSN(signArgs);
						// A failed download skips that image, and the rest still load.
						if (!BitmapTool.downloadBitmap(url, fileName))
							continue;
					}
					ImageUploadItem uploadItem = new ImageUploadItem();
					uploadItem.setFileName(file);
					uploadItem.setZoomFileName(file);
					// The upload id is set to the attachment id, which makes getCommentFiles send
					// the cache path as an image already on the server.
					uploadItem.setUploadResultID(item.getAttachmentID());
					uploadItem.setStatus(1);
					uploadItem.setBmp(BitmapTool.getLoacalBitmap(file));
					data_list.add(uploadItem);
					// The cache path goes into drr, so the viewer's kept list can be matched
					// against getFileName.
					drr.add(file);
				}
			}
			// This is posted even when there are no images, and it dismisses the dialog.
			handler.sendEmptyMessage(MSG_ImageLoadComplete);
		}
	}

	private void openLoadImage() {
		// At four images only the limit toast shows; the picker is not opened.
		if (drr.size() >= maxImageCount) {
			Toast.makeText(QuestionDetail.this,
					String.format(getText(R.string.msg_max_upload).toString(), maxImageCount),
					Toast.LENGTH_SHORT).show();
		} else {
			Intent intentPic = new Intent(QuestionDetail.this, SelectPicPopupWindow.class);
			Bundle b = new Bundle();
			// The picker gets the limit and the current paths, and returns its choice under
			// "photo_path".
			b.putInt("MaxSelectCount", maxImageCount);
			b.putParcelableArrayList("images", (ArrayList) drr);
			intentPic.putExtras(b);
			startActivityForResult(intentPic, RC_Upload_Image);
		}
	}

	private void clearCommentImage() {
		// Both lists are cleared together to keep them parallel.
		drr.clear();
		data_list.clear();
		adapterCommentImage.notifyDataSetChanged();
		gvComment.setVisibility(View.GONE);
	}

	private void setImageListVisible() {
		if (data_list.size() > 0) {
			gvComment.setVisibility(View.VISIBLE);
			int lineHeight = Util.dip2px(this, 72f);
			ViewGroup.LayoutParams params = gvComment.getLayoutParams();
			// Below the limit, one extra cell is counted for the "add" cell. 2 images give 3 cells
			// and 1 row; 4 images give 4 cells, no add cell, and 1 row.
			int itemCount = (data_list.size() < maxImageCount) ? data_list.size() + 1
					: data_list.size();
			int temp = itemCount % 4;
			params.height = lineHeight * ((temp == 0) ? (itemCount / 4) : (itemCount / 4 + 1));
			gvComment.setLayoutParams(params);
		} else {
			gvComment.setVisibility(View.GONE);
		}
	}

	private class LoadImageThread extends Thread {
		private String paths;

		public LoadImageThread(String paths) {
			this.paths = paths;
		}

		public void run() {
			if (paths != null && paths.length() > 0) {
				// Paths arrive joined by "||"; empty pieces and files already in the box are
				// skipped.
				String[] aPath = paths.split("\\|\\|");
				for (String imagePath : aPath) {
					if (imagePath.length() < 1)
						continue;
					boolean exist = false;
					for (ImageUploadItem item : data_list) {
						// The original path is compared without case, so picking the same file
						// again adds nothing.
						if (item.getFileName().equalsIgnoreCase(imagePath)) {
							exist = true;
							break;
						}
					}
					if (exist)
						continue;
					String newFile = zoomImage(imagePath);
					// A failed zoom posts a toast message and moves on to the next path.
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
			handler.sendEmptyMessage(MSG_ImageLoadComplete);
		}
	}

	private String zoomImage(String fileName) {
		try {
			Bitmap bmp = Bimp.revitionImageSize(fileName);
			if (bmp == null) {
				return "";
			}
			// The copy is named by the current milliseconds plus the original extension; for
			// example, "photo.jpg" at 123456 becomes "123456.jpg" in the cache folder.
			String onlyFileName = System.currentTimeMillis() + "";
			String extName = Util.getExtensionName(fileName);
			if (extName.length() > 0) {
				onlyFileName += "." + extName;
			}
			String path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/sydara/dgwq/cache/";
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
		// The empty string is the failure value that LoadImageThread checks for.
		return "";
	}

	/**
	 * The unsent text is kept under "Comment_Cache_<id>", the key the question lists test for
	 * their draft mark.
	 */
	private void saveCommentToCache() {
		String content = etCommentContent.getText().toString();
		// This writes to the same "WorkerRight" file that sharePre reads, so
		// getCommentContentFromCache sees the change.
		SharedPreferences.Editor sharedata = getSharedPreferences("WorkerRight", 0).edit();
		// Text made only of spaces removes the key rather than storing it.
		if (content.trim().length() > 0) {
			sharedata.putString("Comment_Cache_" + mPNo, content);
		} else {
			sharedata.remove("Comment_Cache_" + mPNo);
		}
		// commit writes before returning, so back() can read the result immediately after.
		sharedata.commit();
	}

	private String getCommentContentFromCache() {
		// Returns an empty string when no draft is stored for this id.
		return sharePre.getString("Comment_Cache_" + mPNo, "");
	}

	public void showIsrDialog() {
		isrDialog.show();
		Toast.makeText(getApplicationContext(), getText(R.string.msg_start_speed),
				Toast.LENGTH_SHORT).show();
	}

	private InitListener mInitListener = new InitListener() {
		public void onInit(int code) {
		}
	};

	@Override
	public void onError(SpeechError error) {
		// Only error 20006 is handled: it opens this app's details screen and shows the
		// recording-failed message. Other errors are ignored.
		if (error.getErrorCode() == 20006) {
			Util.showInstalledAppDetails(QuestionDetail.this, getPackageName());
			Toast.makeText(QuestionDetail.this, getText(R.string.msg_record_fail),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResult(RecognizerResult results, boolean isLast) {
		// Each result is inserted at the cursor, and isLast is not used. When the box has lost
		// focus, the text is dropped.
		String text = Util.parseGrammarResult(results.getResultString());
		if (etCommentContent.isFocused()) {
			int cursor = etCommentContent.getSelectionStart();
			etCommentContent.getText().insert(cursor, text);
		}
	}

	private void scrollBottom() {
		scrollBottom.postDelayed(new Runnable() {
			public void run() {
				// The offset is the content height beyond the visible height, clamped to 0. The
				// 400 ms delay lets the measurement happen after the focus change.
				int offset = llAllContent.getMeasuredHeight() - scroll.getHeight();
				if (offset < 0) {
					offset = 0;
				}
				scroll.scrollBy(0, offset);
			}
		}, 400);
	}

	// ---------------------------------- 收藏 ----------------------------------

	private void SetFavoriteView(boolean isInFavorite) {
		// Exactly one of the two buttons is visible at any time.
		llFavorite.setVisibility(isInFavorite ? View.GONE : View.VISIBLE);
		llUnFavorite.setVisibility(isInFavorite ? View.VISIBLE : View.GONE);
	}

	Runnable run_CheckFavorite = new Runnable() {
		public void run() {
			// The worker only stores the flag; the handler applies it to the buttons.
			mFavoriteFlag = manFavorite.isInFavorite(appState.getPNo(), dataType, mPNo);
			handler.sendEmptyMessage(MSG_ViewFavorite);
		}
	};

	Runnable run_Favorite = new Runnable() {
		public void run() {
			// The device's ANDROID_ID is sent along with the user number.
			String deviceID = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
			doFavorite = manFavorite.addToFavorite(appState.getPNo(), deviceID, dataType, mPNo);
			handler.sendEmptyMessage(MSG_Favorite);
		}
	};

	Runnable run_UnFavorite = new Runnable() {
		public void run() {
			doUnFavorite = manFavorite.deleteFavoriteByUserPNo(appState.getPNo(), dataType, mPNo);
			handler.sendEmptyMessage(MSG_UnFavorite);
		}
	};

	// ---------------------------------- 提问人操作 ----------------------------------

	private void openQuestionUpdate() {
		Intent iUpdate = new Intent(QuestionDetail.this, QuestionUpdate.class);
		Bundle b = new Bundle();
		b.putInt("id", mPNo);
		iUpdate.putExtras(b);
		// The editor's result comes back at RC_Edit, which always reloads the question.
		startActivityForResult(iUpdate, RC_Edit);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}

	Runnable run_StartEdit = new Runnable() {
		public void run() {
			ResultData rd = questionSystem.startEditQuestion(mPNo, appState.getPNo());
			// There are three outcomes: a true result opens the editor, a false result shows the
			// operation error, and a failed call shows the network message.
			if (rd.isSucc()) {
				if ((Boolean) rd.getData()) {
					handler.sendEmptyMessage(MSG_EDIT_SUCC);
				} else {
					Message msg = new Message();
					msg.what = MSG_EDIT_FAIL;
					msg.obj = rd;
					handler.sendMessage(msg);
				}
			} else {
				handler.sendEmptyMessage(Msg_Error);
			}
		}
	};

	private void cancelQuestion() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The withdraw request starts only from the positive button; "再看看" just closes the
			// dialog.
			builder.setMessage("确定要撤消此问题吗？")
					.setTitle("提示")
					.setPositiveButton("撤消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							processDialog.show();
							Thread t = new Thread(run_Cancel);
							t.start();
						}
					})
					.setNegativeButton("再看看", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	Runnable run_Cancel = new Runnable() {
		public void run() {
			ResultData rd = questionSystem.cancelQuestion(mPNo, appState.getPNo());
			// The outcomes follow the same three-way pattern as run_StartEdit, with success
			// leading to back().
			if (rd.isSucc()) {
				if ((Boolean) rd.getData()) {
					handler.sendEmptyMessage(MSG_CANCEL_SUCC);
				} else {
					Message msg = new Message();
					msg.what = MSG_CANCEL_FAIL;
					msg.obj = rd;
					handler.sendMessage(msg);
				}
			} else {
				handler.sendEmptyMessage(Msg_Error);
			}
		}
	};

	Runnable run_RewardFlag = new Runnable() {
		public void run() {
			ResultData rd = questionSystem.getRewardLawyerFlag(mPNo);
			// On failure nothing is posted, and the label keeps its old text.
			if (rd.isSucc()) {
				mRewardFlag = (Boolean) rd.getData();
				handler.sendEmptyMessage(MSG_RewardFlag);
			}
		}
	};

	/** Runs the job on a new thread for a logged-in user; otherwise says so and opens Login. */
	private void startIfLoggedIn(Runnable job) {
		if (appState.getPNo() < 1) {
			Toast.makeText(QuestionDetail.this, "必须登录后才能操作", Toast.LENGTH_SHORT).show();
			openLogin();
		} else {
			new Thread(job).start();
		}
	}

	private void openLogin() {
		Intent iLogin = new Intent(QuestionDetail.this, Login.class);
		// The question is not reloaded after login, so the owner check in bindQuestion waits for
		// the next load.
		startActivityForResult(iLogin, RC_Login);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_Login) {
			// After a successful login, the favorite buttons are corrected for the new user.
			if (resultCode == RESULT_OK && appState.getPNo() >= 1) {
				Thread tCheck = new Thread(run_CheckFavorite);
				tCheck.start();
			}
		} else if (requestCode == RC_Edit) {
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				// The editor posted the question again: pass its new status and text back.
				Bundle b = data.getExtras();
				// When the editor omits "statusid", the previous value is kept, for example the
				// edit status set by MSG_EDIT_SUCC.
				mResultStatusID = b.getInt("statusid", mResultStatusID);
				mResultTitle = b.getString("title", "");
				mResultContent = b.getString("content", "");
			}
			// The reload runs whatever the editor returned, so the shown status is current.
			loadQuestion();
		} else if (requestCode == RC_Reward) {
			// RESULT_OK means a payment order was made; the flag is read again.
			if (resultCode == RESULT_OK) {
				Thread t = new Thread(run_RewardFlag);
				t.start();
			}
		} else if (requestCode == RC_Upload_Image) {
			if (resultCode == RESULT_OK && data != null) {
				// The paths are scaled on a worker, and MSG_ImageLoadComplete dismisses the
				// dialog.
				String paths = data.getStringExtra("photo_path");
				processDialog.show();
				LoadImageThread tLoad = new LoadImageThread(paths);
				tLoad.start();
			}
		} else if (requestCode == RC_View_Image) {
			if (resultCode == RESULT_OK && data != null) {
				List<String> kept = (ArrayList) data.getExtras().getParcelableArrayList("drr");
				if (kept == null)
					return;
				// The viewer's kept list replaces drr. For example, with A, B and C in the box and
				// A and C kept, B is removed from data_list.
				drr = kept;
				// Images the viewer dropped are removed from the box.
				List<ImageUploadItem> lDel = new ArrayList<ImageUploadItem>();
				for (ImageUploadItem item : data_list) {
					boolean finded = false;
					for (String f : drr) {
						if (f.equalsIgnoreCase(item.getFileName())) {
							finded = true;
						}
					}
					if (!finded)
						lDel.add(item);
				}
				if (lDel.size() > 0) {
					data_list.removeAll(lDel);
				}
				setImageListVisible();
				adapterCommentImage.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands the caller the outcome (see the class comment) and closes. RESULT_OK always carries
	 * extras, since the lists read them without a null check.
	 */
	private void back() {
		// The draft is saved first, so cacheflag below reflects the current text of the box.
		saveCommentToCache();
		bundle.putInt("id", mPNo);
		bundle.putInt("dataType", dataType);
		bundle.putBoolean("cacheflag", getCommentContentFromCache().trim().length() > 0);
		bundle.putInt("statusid", mResultStatusID);
		bundle.putString("title", mResultTitle);
		bundle.putString("content", mResultContent);
		bundle.putBoolean("isUnFavorite", mUnFavorited);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(0, R.anim.left2right);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of the back key closes the screen; repeats fall through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return true;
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
		// The statistics hooks are paired with onPause.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
