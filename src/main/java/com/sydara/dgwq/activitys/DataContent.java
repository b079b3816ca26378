/*
 * Shows one content item chosen by the "dataType" and "id" extras. The item is fetched on a
 * background thread, and when the fetch fails the code falls back to a locally saved history copy.
 * run() fills one type-specific data field and posts Msg_View to handler, which renders title and
 * body and then starts further threads for the comment count, top comments, related items and
 * comment votes. The worker Runnables and Thread subclasses write shared fields and post handler
 * messages instead of touching views. onCreate wires up favorites, comment posting and editing,
 * up/down votes, sharing, font size and speech input, and a draft comment is kept in shared
 * preferences between visits.
 */
package com.sydara.dgwq.activitys;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.controls.FontSet;
import com.sydara.dgwq.controls.ListViewForScrollView;
import com.sydara.dgwq.listener.RefreshCommentListener;
import com.sydara.dgwq.tool.BitmapManager;
import com.sydara.dgwq.tool.Type;
import com.sydara.dgwq.util.AttachmentImageItem;
import com.sydara.dgwq.util.CaseData;
import com.sydara.dgwq.util.CaseSystem;
import com.sydara.dgwq.util.CommentAttitudeData;
import com.sydara.dgwq.util.CommentImageItem;
import com.sydara.dgwq.util.CommentItem;
import com.sydara.dgwq.util.CommentSystem;
import com.sydara.dgwq.util.DataItem;
import com.sydara.dgwq.util.DataItemData;
import com.sydara.dgwq.util.DataItemSystem;
import com.sydara.dgwq.util.FavoriteSystem;
import com.sydara.dgwq.util.JobData;
import com.sydara.dgwq.util.JobSystem;
import com.sydara.dgwq.util.LawData;
import com.sydara.dgwq.util.LawSystem;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.QuestionData;
import com.sydara.dgwq.util.QuestionSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveToHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.AttachmentImageViewListAdapter;
import com.sydara.dgwq.wradapter.CommentListAdapter;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DataContent extends ContentBase implements Runnable,
		PlatformActionListener, RefreshCommentListener, RecognizerDialogListener {
	/**
	 * Message "what" codes consumed by handler.handleMessage. Each case there matches one of
	 * these, so values inside this group must stay distinct. The RC_* request codes below are a
	 * separate number space used only with startActivityForResult and onActivityResult.
	 */
	private static final int MSG_ViewAd = 100;
	private static final int Msg_View = 0;
	private static final int MSG_ViewCommentCount = 2;
	private static final int MSG_Favorite = 3;
	private static final int MSG_UnFavorite = 4;
	private static final int MSG_ViewFavorite = 5;
	private final static int MSG_ShareSucc = 111;
	private final static int MSG_ShareFail = 222;
	private static final int MSG_ShareStart = 333;
	private static final int MSG_ShareVerifyError = 444;
	private static final int MSG_CommentAttitudeSucc = 555;
	private static final int MSG_PostCommentAttitudeSucc = 556;
	/**
	 * For MSG_ImageDownloadSucc the handler expects msg.obj to hold a file name relative to
	 * getFilePath().
	 */
	private final int MSG_ImageDownloadSucc = 8;
	private final int MSG_ImageDownloadFail = 9;

	private static final int Msg_GetRelationDataItemSucc = 6;

	private static final int Msg_Error = -1;

	private final int Msg_PostCommentFail = 10;
	private final int Msg_PostCommentSucc = 11;
	private final int Msg_GetCommentSucc = 12;
	private final int RC_Ask = 2;

	private Intent intent;
	private Bundle bundle;
	private SharedPreferences sharePrefer;

	private LinearLayout llImageLoading;
	private LinearLayout bottom_menu;
	private Button btnOpenMenu;
	private ImageView line;
	private LinearLayout llOpenMenu;
	private TextView font_size_big;
	private TextView font_size_small;
	private TextView font_size_middle;
	private TextView menu_fav_text;
	private ImageView menu_fav_img;
	private TextView tvMoreComment;
	private TextView tvMoreRelation;

	private LinearLayout llFavorite;
	private LinearLayout llUnFavorite;
	/**
	 * A value below 1 is treated as "not logged in" by every favorite click handler. It is read in
	 * onCreate and re-read after a login returns in onActivityResult.
	 */
	private int nUserPNo = 0; // 用户编号
	/**
	 * Results of the last add/remove favorite calls, written by run_Favorite and run_UnFavorite
	 * and read by handler. A true doUnFavorite also makes back() and onKeyDown hand
	 * isUnFavorite=true back to the caller.
	 */
	private boolean doFavorite = false;
	private boolean doUnFavorite = false;

	private MyApp appState;
	private AttachmentImageViewListAdapter adapter;

	/**
	 * Set by run_CheckFavorite and by the MSG_Favorite and MSG_UnFavorite handlers. It decides
	 * whether menu_fav adds or removes the favorite and which request code a login started from
	 * there uses.
	 */
	private boolean mFavoriteFlag = false; // 是否已经是收藏
	/**
	 * Only the job branch (dataType 4000) assigns this. While it is empty, tapping txtAppJob does
	 * nothing.
	 */
	private String mSourceUrl = "";
	/**
	 * Body text for dataType 5000. It holds the parsed content on a fetch, or the raw history
	 * string on fallback, where an empty string means no copy exists.
	 */
	private String mConstContent = "";
	private boolean mShowTime = false;

	private CaseData caseData;
	private CaseSystem caseSystem;
	private JobData jobData;
	private JobSystem jobSystem;
	private QuestionData questionData;
	private QuestionSystem questionSystem;
	private LawData lawData;
	private LawSystem lawSystem;
	private DataItemData dataItemData;
	private DataItemSystem dataItemSystem;
	private LawData lawItemData;
	private List<AttachmentImageItem> listImage;

	private FavoriteSystem manFavorite;
	private CommentSystem commentSystem;
	private PublicSystem manPub;
	private ToolSystem manTool;
	private CommentListAdapter adapterComment;
	private List<CommentItem> listComment;
	private List<DataItem> listRelationDataItem;
	private CommentAttitudeData attitudeData;
	/**
	 * Starts from the loaded item's count, is overwritten by run_getCommentCount, and is raised by
	 * one locally after each successful post or update.
	 */
	private int commentCount;
	/**
	 * Vote awaiting a server answer: 1 for up, 2 for down, -1 before any vote. The
	 * MSG_PostCommentAttitudeSucc case reads it to know which counter to bump.
	 */
	private int mAttitude = -1;
	/**
	 * Blocks a second vote request while one is in flight. AddCommentAttitudeThread clears it in
	 * its finally block.
	 */
	private boolean mPostAttituding = false;

	private TextView comment_count_txt;
	private RelativeLayout comment_count;
	private ImageView comment_img_big;
	private EditText click_edite;
	private TextView mainTitle;
	private TextView tv_Relation;
	private LinearLayout llRelation;
	private TextView tv_title;
	private ListViewForScrollView lvComment;
	private TextView tvCommentGoodCount;
	private TextView tvCommentBadCount;
	private TextView tv_Comment;
	private TextView tv_summary;
	private TextView tv_date;
	private TextView txtAppJob;
	private TextView tvAsk;
	private ImageView more_menu_icon;
	private RelativeLayout menu_fav;
	private LinearLayout llRefresh;
	private LinearLayout llFont;
	private LinearLayout llAllContent;
	private LinearLayout llCommentPost;
	private LinearLayout llTopComment;
	private LinearLayout llComment;
	private LinearLayout llAttitude;
	private LinearLayout llCommentGood;
	private LinearLayout llCommentBad;
	private LinearLayout llImageList;
	private LinearLayout more_menu;
	private LinearLayout bottom_bar;
	private LinearLayout llResult;
	private ImageView ivCommentGood;
	private ImageView ivCommentBad;
	private ImageView ivImage;
	private ImageView ivComment;
	private ImageView share_icon;
	private ImageView back_img;
	private ImageView bar_arrow_menu;
	private Button btnCommentPost;
	private ImageButton btnAudioContent;
	private EditText etCommentContent;
	private ScrollView scroll;
	private Button back;
	private LinearLayout llAsk;

	private FontSet fontSet;
	/**
	 * Filled with the screen metrics in onCreate. fetchDrawable reads it to scale downloaded
	 * images.
	 */
	private DisplayMetrics dm = new DisplayMetrics();

	private ProgressDialog progressDialog;
	/**
	 * Copied into dataID in onCreate. Requests and intents in this class use id and dataID
	 * interchangeably.
	 */
	private int id;
	private String title;
	private String androidId;

	private GridView noScrollgridview;

	/**
	 * Both come from launch extras and default to true. mShowComment gates top-comment and
	 * attitude loading, and mShowBottomBar decides whether bottom_bar appears after loading.
	 */
	private boolean mShowBottomBar = true;
	private boolean mShowComment = true;

	/**
	 * Request codes for startActivityForResult. onActivityResult compares them in order:
	 * RC_Comment, then RC_Favorite, then RC_UnFavorite, then RC_Ask.
	 */
	private final int RC_Comment = 1;
	private final int RC_Favorite = 2;
	private final int RC_UnFavorite = 3;
	private String mDeviceID;

	private boolean mIsNews = false;
	/**
	 * An empty pattern renders title and body as plain text. A non-empty pattern makes the handler
	 * parse them as HTML with "\n" turned into "<br/>", and the pattern is also passed to each
	 * fetch call.
	 */
	private String KeyPattern = "";
	/**
	 * Target size handed to BitmapManager when the big header image of a 2001 item is loaded.
	 */
	private final int ImageWidth = 720;
	private final int ImageHeight = 260;
	/**
	 * Posts the delayed scroll in scrollBottom(). mIsScrolling stays true until that Runnable
	 * runs, so repeated taps or focus changes schedule only one scroll.
	 */
	private Handler scrollBottom = new Handler();
	private boolean mIsScrolling = false;

	private RecognizerDialog isrDialog = null;
	private int mTotalRelationDataItem = 0;

	/**
	 * Comment-posting state. isPostingComment rejects a second send while one is running.
	 * mLastPostCommentTime throttles new posts to one per 10 seconds. A positive mEditPKID means
	 * the next send updates that existing comment instead of posting a new one.
	 */
	private boolean isPostingComment = false;
	private long mLastPostCommentTime = 0l;
	private int mEditPKID = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, because Android rejects window
		// features requested after content is set.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.content);
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The device's ANDROID_ID is sent with vote requests so the server can tell devices apart,
		// including when no user is logged in.
		mDeviceID = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		manFavorite = new FavoriteSystem();
		commentSystem = new CommentSystem();
		manPub = new PublicSystem();
		// llResult must be looked up before setScreenView(), which sets its background.
		llResult = (LinearLayout) findViewById(R.id.llResult);
		setScreenView();
		appState = ((MyApp) getApplicationContext());
		appState.initShareSdk();

		// Speech recognizer dialog with this activity as its listener. Recognised text arrives in
		// onResult and failures arrive in onError(SpeechError).
		isrDialog = new RecognizerDialog(this, mInitListener);
		isrDialog.setListener(this);
		Util.SetSpeechParameter(isrDialog);

		bottom_bar = (LinearLayout) findViewById(R.id.bottom_bar);
		// Hidden until content has loaded. The Msg_View handler shows it only when mShowBottomBar
		// is true.
		bottom_bar.setVisibility(View.GONE);
		bottom_menu = (LinearLayout) findViewById(R.id.bottom_menu);
		btnOpenMenu = (Button) findViewById(R.id.btnOpenMenu);

		ivComment = (ImageView) findViewById(R.id.ivComment);

		mainTitle = (TextView) findViewById(R.id.mainTitle);
		tv_date = (TextView) findViewById(R.id.tv_date);
		tv_summary = (TextView) findViewById(R.id.tv_summary);

		ivImage = (ImageView) findViewById(R.id.ivImage);

		bar_arrow_menu = (ImageView) findViewById(R.id.bar_arrow_menu);
		llOpenMenu = (LinearLayout) findViewById(R.id.llOpenMenu);
		more_menu = (LinearLayout) findViewById(R.id.more_menu);

		scroll = (ScrollView) findViewById(R.id.scroll);
		llAttitude = (LinearLayout) findViewById(R.id.llAttitude);
		llCommentGood = (LinearLayout) findViewById(R.id.llCommentGood);
		llCommentBad = (LinearLayout) findViewById(R.id.llCommentBad);
		ivCommentGood = (ImageView) findViewById(R.id.ivCommentGood);
		tvCommentGoodCount = (TextView) findViewById(R.id.tvCommentGoodCount);
		ivCommentBad = (ImageView) findViewById(R.id.ivCommentBad);
		tvCommentBadCount = (TextView) findViewById(R.id.tvCommentBadCount);

		llTopComment = (LinearLayout) findViewById(R.id.llTopComment);
		tvMoreComment = (TextView) findViewById(R.id.tvMoreComment);
		lvComment = (ListViewForScrollView) findViewById(R.id.lvComment);

		llCommentPost = (LinearLayout) findViewById(R.id.llCommentPost);
		etCommentContent = (EditText) findViewById(R.id.etCommentContent);
		llAllContent = (LinearLayout) findViewById(R.id.llAllContent);
		tv_Comment = (TextView) findViewById(R.id.tv_Comment);

		llRelation = (LinearLayout) findViewById(R.id.llRelation);
		tv_Relation = (TextView) findViewById(R.id.tv_Relation);

		tvMoreRelation = (TextView) findViewById(R.id.tvMoreRelation);

		menu_fav_text = (TextView) findViewById(R.id.menu_fav_text);
		menu_fav_img = (ImageView) findViewById(R.id.menu_fav_img);
		llImageList = (LinearLayout) findViewById(R.id.llImageList);
		llImageLoading = (LinearLayout) findViewById(R.id.llImageLoading);
		noScrollgridview = (GridView) findViewById(R.id.noScrollgridview);
		// A transparent selector suppresses the default highlight drawn on a tapped grid cell.
		noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));

		btnAudioContent = (ImageButton) findViewById(R.id.btnAudioContent);
		btnAudioContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Focus is requested first because onResult inserts recognised text only while
				// etCommentContent has focus.
				etCommentContent.requestFocus();
				showIsrDialog();
			}
		});

		llCommentGood.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 1 means up and 2 means down. These are the same values the attitude handlers and
				// addCommentAttitude compare against.
				addCommentAttitude(1);
			}
		});
		llCommentBad.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addCommentAttitude(2);
			}
		});

		comment_count_txt = (TextView) findViewById(R.id.comment_count_txt);
		comment_count_txt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openComment();
			}
		});

		font_size_big = (TextView) findViewById(R.id.font_size_big);
		font_size_big.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Font_Size_Index_Big is index 0 of Type.int_sizes. The size is saved and applied,
				// and the menu is closed.
				saveFontSize(Font_Size_Index_Big);
				moreMenuSwitch(false);
			}
		});

		font_size_small = (TextView) findViewById(R.id.font_size_small);
		font_size_small.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveFontSize(Font_Size_Index_Small);
				moreMenuSwitch(false);
			}
		});
		font_size_middle = (TextView) findViewById(R.id.font_size_middle);
		font_size_middle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveFontSize(Font_Size_Index_Middle);
				moreMenuSwitch(false);
			}
		});

		btnCommentPost = (Button) findViewById(R.id.btnCommentPost);
		btnCommentPost.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// If no user is logged in (PNo below 1), the login screen opens with plain
				// startActivity, so nothing is posted when it returns. The draft stays in the box.
				int iUserPNo = appState.getPNo();
				if (iUserPNo < 1) {
					Toast.makeText(DataContent.this,
							getText(R.string.msg_comment_nologin),
							Toast.LENGTH_LONG).show();
					openLogin();
				} else {
					if (DataContent.this.isPostingComment) {
						Toast.makeText(DataContent.this,
								"正在提交评论中，请稍后再试。", Toast.LENGTH_SHORT)
								.show();
					} else {
						String strContent = etCommentContent.getText()
								.toString();
						// Whitespace-only input is rejected before the keyboard is hidden or any
						// thread starts.
						if (strContent.trim().length() < 1) {
							Toast.makeText(DataContent.this, "必须输入评论内容",
									Toast.LENGTH_SHORT).show();
							return;
						}
						Util.hideSoftInput(DataContent.this);
						// Edits of an existing comment skip the 10-second throttle. A new post
						// needs at least 10000 ms since mLastPostCommentTime: a post started at
						// t=0 blocks further posts until t=10000 ms. The timestamp is taken when
						// the post starts, not when it succeeds.
						if (mEditPKID > 0) {
							progressDialog.show();
							isPostingComment = true;
							UpdateCommentThread msg = new UpdateCommentThread(
									mEditPKID, strContent);
							msg.start();
						} else {
							if (System.currentTimeMillis() - mLastPostCommentTime < 10000l) {
								Toast.makeText(DataContent.this,
										getText(R.string.msg_more_fast_post),
										Toast.LENGTH_SHORT).show();
							} else {
								progressDialog.show();
								isPostingComment = true;
								mLastPostCommentTime = System
										.currentTimeMillis();
								PostCommentThread msg = new PostCommentThread(
										strContent);
								msg.start();
							}
						}
					}
				}
			}
		});
		etCommentContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the box and the resulting focus change both reach here. The mIsScrolling
				// flag lets only the first one schedule a scroll.
				if (!mIsScrolling) {
					mIsScrolling = true;
					scrollBottom();
				}
			}
		});
		etCommentContent
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							if (!mIsScrolling) {
								mIsScrolling = true;
								scrollBottom();
							}
						}
					}
				});
		tvMoreComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openComment();
			}
		});

		final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View viewBottomBar = layoutInflater.inflate(
				R.layout.content_bottom_layout, null, false);
		// Slides btnOpenMenu 50 px right and 50 px down over 500 ms. When the animation ends, the
		// listener below hides llOpenMenu and shows bottom_menu.
		final Animation at = new TranslateAnimation(0, 50, 0, 50);
		at.setDuration(500);
		at.setRepeatCount(0);
		btnOpenMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnOpenMenu.startAnimation(at);
			}
		});

		at.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				llOpenMenu.setVisibility(View.GONE);
				DataContent.this.bottom_menu.setVisibility(View.VISIBLE);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		line = (ImageView) findViewById(R.id.line);
		line.setVisibility(View.GONE);

		tvAsk = (TextView) findViewById(R.id.tvAsk);
		llAsk = (LinearLayout) findViewById(R.id.llAsk);
		llAsk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(DataContent.this, AskLawyerMain.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		tvMoreRelation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the related-items list for the current item, passing dataID under "id".
				Bundle b = new Bundle();
				b.putInt("id", dataID);
				intent = new Intent(DataContent.this, DataRelationList.class);
				intent.putExtras(b);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		llComment = (LinearLayout) findViewById(R.id.llComment);
		llComment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openComment();
			}
		});

		comment_count = (RelativeLayout) findViewById(R.id.comment_count);
		comment_count.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openComment();
			}
		});

		click_edite = (EditText) findViewById(R.id.click_edite);
		click_edite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openComment();
			}
		});

		comment_img_big = (ImageView) findViewById(R.id.comment_img_big);
		comment_img_big.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openComment();
			}
		});

		share_icon = (ImageView) findViewById(R.id.share_icon);
		share_icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sharing needs a positive id. The share base URL comes from app state, or else
				// from the "Share_URL" cache entry, which is copied back into app state when
				// found. With no URL from either source, nothing is shared.
				if (id < 1) {
					Toast.makeText(DataContent.this, "必须指定要分享的数据",
							Toast.LENGTH_SHORT).show();
				} else {

					String strProductUrl = appState.getShareUrl();
					if (strProductUrl.length() < 1) {
						if (manTool == null) {
							manTool = new ToolSystem();
						}
						strProductUrl = manTool.GetStringFromCache(
								DataContent.this, "Share_URL",
								"");
						if (strProductUrl == null
								|| strProductUrl.length() < 1) {
							Toast.makeText(DataContent.this,
									"没有取得分享URL，不能进行分享", Toast.LENGTH_SHORT)
									.show();
							return;
						} else {
							appState.setShareUrl(strProductUrl);
						}
					}
					String strAppName = getText(R.string.app_name).toString();
					// Builds the shared link by appending the item's id and type as a query
					// string. For base "B", id 12 and dataType 2001 the result is
					// "B?id=12&type=2001".
					strProductUrl = strProductUrl + "?id=" + id + "&type="
							+ dataType;
					title = "【" + tv_title.getText().toString() + "】";
					String strContent = title + " \r\n" + strProductUrl
							+ " 来自“" + strAppName + "”应用";
					appState.setAddShareScore(false);
					Util.showShare(true, null, title, strContent,
							strProductUrl, DataContent.this, DataContent.this);

				}
			}
		});

		more_menu_icon = (ImageView) findViewById(R.id.more_menu_icon);
		more_menu_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				moreMenuSwitch(true);
			}
		});

		menu_fav = (RelativeLayout) findViewById(R.id.menu_fav);
		menu_fav.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This check uses the nUserPNo field as last read, not a fresh appState.getPNo().
				if (nUserPNo < 1) {
					Toast.makeText(DataContent.this, "必须登录后才能操作",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(DataContent.this, Login.class);
					Bundle bundle = new Bundle();
					intent.putExtras(bundle);
					// A login started from here returns with the request code matching the current
					// favorite state, so a successful login runs the action the user tapped.
					startActivityForResult(intent, mFavoriteFlag ? RC_UnFavorite : RC_Favorite);
					overridePendingTransition(R.anim.right2left, R.anim.hold);
				} else {
					// mFavoriteFlag picks between removing and adding the favorite. The menu
					// closes right away while the thread runs, and the outcome arrives later as
					// MSG_UnFavorite or MSG_Favorite.
					if (mFavoriteFlag) {
						Thread t = new Thread(run_UnFavorite);
						t.start();
					} else {
						Thread t = new Thread(run_Favorite);
						t.start();
					}
					moreMenuSwitch(false);
				}
			}
		});

		llRefresh = (LinearLayout) findViewById(R.id.llRefresh);
		llRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh creates a new progress dialog and runs run() again on a new thread. It
				// uses the same dataType branch and KeyPattern, so a failed fetch can again fall
				// back to history.
				progressDialog = new ProgressDialog(DataContent.this);
				progressDialog.setMessage("数据获取中...");
				progressDialog.show();
				Thread t = new Thread(DataContent.this);
				t.start();
			}
		});

		llFont = (LinearLayout) findViewById(R.id.llFont);
		llFont.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The FontSet callback stores the chosen size under the same "FontSize" key that
				// saveFontSize uses, so bindFontSize later highlights the matching menu entry.
				fontSet = new FontSet();
				fontSet.openFontSet(DataContent.this);
				FontSet.SelectedListener myListener = new FontSet.SelectedListener() {
					@Override
					public void onSelected(FontSet.SelectedEvent e, int size) {
						tv_content.setTextSize(size);
						SharedPreferences.Editor sharedata = getSharedPreferences(
								"WorkerRight", 0).edit();
						sharedata.putInt("FontSize", size);
						sharedata.commit();
					}
				};
				fontSet.addMyListener(myListener);
			}
		});

		llUnFavorite = (LinearLayout) findViewById(R.id.llUnFavorite);
		llUnFavorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Here the login state is re-read before the check. After a login, RC_UnFavorite
				// makes onActivityResult re-read it and start run_UnFavorite.
				nUserPNo = appState.getPNo();
				if (nUserPNo < 1) {
					Toast.makeText(DataContent.this, "必须登录后才能操作",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(DataContent.this, Login.class);
					Bundle bundle = new Bundle();
					intent.putExtras(bundle);
					startActivityForResult(intent, RC_UnFavorite);
					overridePendingTransition(R.anim.right2left, R.anim.hold);
				} else {
					Thread t = new Thread(run_UnFavorite);
					t.start();
				}
			}
		});
		llFavorite = (LinearLayout) findViewById(R.id.llFavorite);
		llFavorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A login started here carries action, user, type, id and device extras.
				// RC_Favorite makes onActivityResult start run_Favorite once login returns
				// RESULT_OK.
				if (nUserPNo < 1) {
					Toast.makeText(DataContent.this, "必须登录后才能操作",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(DataContent.this, Login.class);
					Bundle bundle = new Bundle();
					bundle.putInt("action", 1);
					bundle.putInt("userPNo", nUserPNo);
					bundle.putInt("dataType", dataType);
					bundle.putInt("dataID", dataID);
					bundle.putString("androidId", androidId);
					intent.putExtras(bundle);
					startActivityForResult(intent, RC_Favorite);
					overridePendingTransition(R.anim.right2left, R.anim.hold);
				} else {
					Thread t = new Thread(run_Favorite);
					t.start();
				}
			}
		});

		// The title view is the layout's R.id.path element.
		tv_title = (TextView) findViewById(R.id.path);
		tv_content = (TextView) findViewById(R.id.tv_data_content);

		txtAppJob = (TextView) findViewById(R.id.txtAppJob);
		txtAppJob.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mSourceUrl.length() < 1) {
					return;
				}
				// 打开一个网页
				Uri uri = Uri.parse(mSourceUrl);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				overridePendingTransition(R.anim.right2left, R.anim.hold);

			}
		});

		// sharePrefer must be assigned before bindFontSize() and setCommentFromCache() run,
		// because both read from it.
		sharePrefer = this.getSharedPreferences("WorkerRight", MODE_PRIVATE);

		nUserPNo = appState.getPNo();
		setFontSize();
		bindFontSize();
		// 接收
		intent = getIntent();

		// The launching intent must carry extras. Missing int extras read as 0 and missing
		// booleans take the defaults given here.
		bundle = intent.getExtras();
		id = bundle.getInt("id");
		mShowTime = bundle.getBoolean("ShowTime", false);
		mIsNews = bundle.getBoolean("isNews", false);
		mShowComment = bundle.getBoolean("ShowComment", true);
		mShowBottomBar = bundle.getBoolean("ShowBottomBar", true);
		dataType = bundle.getInt("dataType");
		dataID = id;

		{
			// dataType 166 is rewritten to 2001 before anything else keys on dataType. The trace
			// key, the fetch branch, the comment cache name and every server call then see 2001.
			if (dataType == 166) {
				dataType = 2001;
			}
			llCommentPost.setVisibility(View.VISIBLE);
			if (mIsNews) {
				// Trace key: items launched with isNews use the fixed "2040_" prefix. Others use
				// their type, so dataType 100 with id 7 gives "100_7".
				TraceSystem.addTrace(this, "2040_" + dataID);
			} else {
				TraceSystem.addTrace(this, dataType + "_" + dataID);
			}
			tv_date.setVisibility(mShowTime ? View.VISIBLE : View.GONE);
			String strMainTitle = bundle.getString("mainTitle");
			if (strMainTitle != null && strMainTitle.length() > 0) {
				mainTitle.setText(strMainTitle);
			}
			if (bundle.containsKey("KeyPattern")) {
				KeyPattern = bundle.getString("KeyPattern");

			}
		}

		// The favorite check runs in parallel with the content fetch. Its result reaches the UI as
		// MSG_ViewFavorite.
		Thread tCheckFavoriet = new Thread(run_CheckFavorite);
		tCheckFavoriet.start();

		// Only the system for the current dataType is created, plus manTool, whose history every
		// branch of run() falls back to when its fetch fails.
		manTool = new ToolSystem();
		if (dataType == 2001) {
			dataItemSystem = new DataItemSystem();
		} else if (dataType == 100 || dataType == 500 || dataType == 501) {
			lawSystem = new LawSystem();
		} else if (dataType == 2) {
			caseSystem = new CaseSystem();
		} else if (dataType == 1007) {
			questionSystem = new QuestionSystem();
		} else if (dataType == 4000) {
			jobSystem = new JobSystem();
		}

		// Dismissed by the handler on Msg_View, including the branches that find no data, or on
		// Msg_Error.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("数据获取中...");
		progressDialog.show();
		Thread t = new Thread(this);
		t.start();
		// 注册上下文菜单
		registerForContextMenu(tv_content);

		// Must run after id and dataType are final, since both are part of the draft's cache key.
		setCommentFromCache();
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		back_img = (ImageView) findViewById(R.id.back_img);
		back_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		// Any touch closes the more-menu, and a drag also hides bottom_menu. Returning false lets
		// the ScrollView keep handling the touch and scroll normally.
		scroll.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					bottom_menu.setVisibility(View.GONE);
				}
				moreMenuSwitch(false);
				return false;
			}
		});

	}

	/**
	 * Indexes into Type.int_sizes. bindFontSize maps a stored size back to one of these three
	 * indexes.
	 */
	private final int Font_Size_Index_Small = 2;
	private final int Font_Size_Index_Middle = 1;
	private final int Font_Size_Index_Big = 0;

	/**
	 * Looks up the size for the index, persists it under "FontSize", applies it to the body text,
	 * then re-highlights the menu entry from the stored value.
	 */
	private void saveFontSize(int sizeIndex) {
		int fontSize = Type.int_sizes[sizeIndex];
		SharedPreferences.Editor sharedata = getSharedPreferences(
				"WorkerRight", 0).edit();
		sharedata.putInt("FontSize", fontSize);
		sharedata.commit();
		tv_content.setTextSize(fontSize);
		bindFontSize();
	}

	/**
	 * Falls back to the middle index when no size is stored (0) or the stored size is not in
	 * Type.int_sizes. Otherwise it uses the first index whose size equals the stored value; a
	 * value equal to Type.int_sizes[0] highlights "big".
	 */
	private void bindFontSize() {
		int fontSize = sharePrefer.getInt("FontSize", 0);
		int fontSizeIndex = Font_Size_Index_Middle;
		if (fontSize > 0) {
			for (int i = 0; i < Type.int_sizes.length; i++) {
				if (Type.int_sizes[i] == fontSize) {
					fontSizeIndex = i;
					break;
				}
			}
		}
		bindFontSize(fontSizeIndex);
	}

	/**
	 * Exactly one of the three labels is drawn red. An index outside 0..2 leaves the colours
	 * unchanged.
	 */
	private void bindFontSize(int fontSizeIndex) {
		if (fontSizeIndex == Font_Size_Index_Small) {
			font_size_small.setTextColor(this.getResources().getColor(
					R.color.red));
			font_size_middle.setTextColor(this.getResources().getColor(
					R.color.pop_menu_item_text_color));
			font_size_big.setTextColor(this.getResources().getColor(
					R.color.pop_menu_item_text_color));

		} else if (fontSizeIndex == Font_Size_Index_Middle) {
			font_size_middle.setTextColor(this.getResources().getColor(
					R.color.red));
			font_size_small.setTextColor(this.getResources().getColor(
					R.color.pop_menu_item_text_color));
			font_size_big.setTextColor(this.getResources().getColor(
					R.color.pop_menu_item_text_color));

		} else if (fontSizeIndex == Font_Size_Index_Big) {
			font_size_big.setTextColor(this.getResources().getColor(
					R.color.red));
			font_size_small.setTextColor(this.getResources().getColor(
					R.color.pop_menu_item_text_color));
			font_size_middle.setTextColor(this.getResources().getColor(
					R.color.pop_menu_item_text_color));

		}
	}

	/**
	 * Opened with RC_Comment, so a RESULT_OK return refreshes the comment count in
	 * onActivityResult.
	 */
	private void openComment() {
		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		bundle.putInt("dataType", dataType);
		Intent intent = new Intent(DataContent.this, Comment.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, RC_Comment);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}

	/**
	 * After a successful unfavorite, the original extras come back with isUnFavorite=true and
	 * RESULT_OK, so the launching screen can react. Otherwise no result is set.
	 */
	private void back() {
		if (doUnFavorite) {
			bundle.putBoolean("isUnFavorite", true);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
		}

		finish();
		overridePendingTransition(0, R.anim.left2right);// 0 表示 关闭 当前页面 无动画效果

	}

	/**
	 * Showing the menu first re-reads the stored size so the highlight matches any change made
	 * through the FontSet dialog.
	 */
	private void moreMenuSwitch(boolean show) {
		if (show) {
			bindFontSize();
			bar_arrow_menu.setVisibility(View.VISIBLE);
			more_menu.setVisibility(View.VISIBLE);

		} else {
			bar_arrow_menu.setVisibility(View.GONE);
			more_menu.setVisibility(View.GONE);
		}
	}

	/**
	 * A positive count shows the number badge and hides the large icon, and zero does the reverse.
	 * The "more" link appears only above 20: a count of 21 shows it, 20 hides it.
	 */
	private void refreshComment(int commentCount) {
		if (commentCount > 0) {
			comment_count_txt.setText(String.valueOf(commentCount));
			comment_count.setVisibility(View.VISIBLE);
			comment_img_big.setVisibility(View.GONE);
		} else {
			comment_count_txt.setText("0");
			comment_count.setVisibility(View.GONE);
			comment_img_big.setVisibility(View.VISIBLE);
		}

		if (commentCount > 20) {
			tvMoreComment.setVisibility(View.VISIBLE);
			tvMoreComment.setText(Html.fromHtml("<u>更多</u>"));
		} else {
			tvMoreComment.setVisibility(View.GONE);
		}
	}

	/**
	 * Each type branch calls its own fetch. On success it keeps the data, saves the XML through
	 * SaveToHistoryThread and falls through to the final Msg_View. On failure it parses the saved
	 * history instead and posts Msg_View with obj=true, or Msg_Error with the exception message
	 * when no history exists.
	 */
	@Override
	public void run() {
		try {

			if (dataType == 2001) {
				ResultData result = dataItemSystem.getDataItem(id, KeyPattern);
				if (result.isSucc()) {
					dataItemData = (DataItemData) result.getData();
					// Read logs are sent only for 2001 items and only after a successful fetch,
					// never on the history fallback.
					addDataItemReadLog(id, appState.getPNo());
					SaveToHistoryThread t = new SaveToHistoryThread(id,
							dataType, result.getXml(), this);
					t.start();
				} else {
					String xml = manTool.getHistory(id, dataType, this);
					dataItemData = dataItemSystem.readItemDataXML(xml);
					if (dataItemData != null) {
						Message msg = new Message();
						msg.obj = true;
						msg.what = Msg_View;
						handler.sendMessage(msg); // 执行UI更新操作
						return;
					} else {
						Message msg = new Message();
						msg.obj = result.getExceptionMessage();
						msg.what = Msg_Error;
						handler.sendMessage(msg); // 执行UI更新操作
						return;
					}
				}
			} else if (dataType == 100) {
				ResultData result = lawSystem.getLaw(id, KeyPattern);
				if (result.isSucc()) {
					lawData = (LawData) result.getData();
					SaveToHistoryThread t = new SaveToHistoryThread(id,
							dataType, result.getXml(), this);
					t.start();
				} else {
					String xml = manTool.getHistory(id, dataType, this);
					lawData = lawSystem.readLawDataXML(xml);
					if (lawData != null) {
						Message msg = new Message();
						msg.obj = true;
						msg.what = Msg_View;
						handler.sendMessage(msg); // 执行UI更新操作
						return;
					} else {
						Message msg = new Message();
						msg.obj = result.getExceptionMessage();
						msg.what = Msg_Error;
						handler.sendMessage(msg); // 执行UI更新操作
						return;
					}
				}

			} else if (dataType == 2) {
				ResultData result = caseSystem.getCase(id, androidId,
						KeyPattern);
				if (result.isSucc()) {
					caseData = (CaseData) result.getData();
					SaveToHistoryThread t = new SaveToHistoryThread(id,
							dataType, result.getXml(), this);
					t.start();
				} else {
					String xml = manTool.getHistory(id, dataType, this);
					caseData = caseSystem.readCaseDataXML(xml);
					if (caseData != null) {
						Message msg = new Message();
						msg.obj = true;
						msg.what = Msg_View;
						handler.sendMessage(msg); // 执行UI更新操作
						return;
					} else {
						Message msg = new Message();
						msg.obj = result.getExceptionMessage();
						msg.what = Msg_Error;
						handler.sendMessage(msg); // 执行UI更新操作
						return;
					}
				}
			} else if (dataType == 500) {
				// 500 and 501 use different fetch calls but share lawItemData and the same XML
				// reader, so the handler renders them identically.
				ResultData result = lawSystem.getLawItemContent(id, KeyPattern);
				if (result.isSucc()) {
					lawItemData = (LawData) result.getData();
					SaveToHistoryThread t = new SaveToHistoryThread(id,
							dataType, result.getXml(), this);
					t.start();
				} else {
					String xml = manTool.getHistory(id, dataType, this);
					lawItemData = lawSystem.readLawDataXML(xml);
					if (lawItemData != null) {
						Message msg = new Message();
						msg.obj = true;
						msg.what = Msg_View;
						handler.sendMessage(msg); // 执行UI更新操作
						return;
					} else {
						Message msg = new Message();
						msg.obj = result.getExceptionMessage();
						msg.what = Msg_Error;
						handler.sendMessage(msg); // 执行UI更新操作
						return;
					}
				}
			} else if (dataType == 501) {
				ResultData result = lawSystem.getLawKuaiContent(id, KeyPattern);
				if (result.isSucc()) {
					lawItemData = (LawData) result.getData();
					SaveToHistoryThread t = new SaveToHistoryThread(id,
							dataType, result.getXml(), this);
					t.start();
				} else {
					String xml = manTool.getHistory(id, dataType, this);
					lawItemData = lawSystem.readLawDataXML(xml);
					if (lawItemData != null) {
						Message msg = new Message();
						msg.obj = true;
						msg.what = Msg_View;
						handler.sendMessage(msg); // 执行UI更新操作
						return;
					} else {
						Message msg = new Message();
						msg.obj = result.getExceptionMessage();
						msg.what = Msg_Error;
						handler.sendMessage(msg); // 执行UI更新操作
						return;
					}
				}
			} else if (dataType == 4000) {
				ResultData result = jobSystem.getJob(id, KeyPattern);
				if (result.isSucc()) {
					jobData = (JobData) result.getData();
					SaveToHistoryThread t = new SaveToHistoryThread(id,
							dataType, result.getXml(), this);
					t.start();
				} else {
					String xml = manTool.getHistory(id, dataType, this);
					jobData = jobSystem.readJobDataXML(xml);
					if (jobData != null) {
						Message msg = new Message();
						msg.obj = true;
						msg.what = Msg_View;
						handler.sendMessage(msg); // 执行UI更新操作
						return;
					} else {
						Message msg = new Message();
						msg.obj = result.getExceptionMessage();
						msg.what = Msg_Error;
						handler.sendMessage(msg); // 执行UI更新操作
						return;
					}
				}
			} else if (dataType == 5000) {
				// For 5000 the parsed content, not the raw response, is stored as history. That is
				// why the fallback uses the history string directly and treats an empty one as
				// missing.
				ResultData result = manTool.GetConstContent(id);
				if (result.isSucc()) {
					mConstContent = manTool
							.readContentXML(result.getData().toString());
					SaveToHistoryThread t = new SaveToHistoryThread(id,
							dataType, mConstContent, this);
					t.start();
				} else {
					mConstContent = manTool.getHistory(id, dataType, this);
					if (mConstContent.length() > 0) {
						Message msg = new Message();
						msg.obj = true;
						msg.what = Msg_View;
						handler.sendMessage(msg); // 执行UI更新操作
						return;
					} else {
						Message msg = new Message();
						msg.obj = result.getExceptionMessage();
						msg.what = Msg_Error;
						handler.sendMessage(msg); // 执行UI更新操作
						return;
					}
				}

			}

			// Reached only after a successful fetch, or when dataType matches none of the
			// branches. obj stays null, so the handler treats it as fresh data.
			handler.sendEmptyMessage(Msg_View); // 执行UI更新操作

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void SetFavoriteView() {
		FavoriteSystem man = new FavoriteSystem();
		boolean flag = man.isInFavorite(nUserPNo, dataType, dataID);
		SetFavoriteView(flag);
	}

	/**
	 * Shows whichever of llFavorite and llUnFavorite fits the state, and switches the menu label
	 * and icon to match.
	 */
	private void SetFavoriteView(boolean isInFavorite) {
		if (!isInFavorite) {
			llUnFavorite.setVisibility(View.GONE);
			llFavorite.setVisibility(View.VISIBLE);
			menu_fav_text.setText(getText(R.string.content_favorite));
			menu_fav_img.setBackgroundResource(R.drawable.content_favorite);

		} else {
			llUnFavorite.setVisibility(View.VISIBLE);
			llFavorite.setVisibility(View.GONE);
			menu_fav_text.setText(getText(R.string.content_unfavorite));
			menu_fav_img.setBackgroundResource(R.drawable.content_unfavorite);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the first back press after a successful unfavorite, the result is set the same way
		// back() does before finishing.
		if (doUnFavorite) {
			if ((keyCode == KeyEvent.KEYCODE_BACK)
					&& event.getRepeatCount() == 0) {
				bundle.putBoolean("isUnFavorite", true);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
			}
		}
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0, R.anim.left2right);// 0 表示 关闭 当前页面 无动画效果
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-selects the portrait or landscape background for the new orientation.
		setScreenView();
	}

	protected void onDestroy() {
		super.onDestroy();
		// Saving the draft here lets setCommentFromCache restore it the next time this item is
		// opened.
		saveCommentToCache();
	}

	private void saveCommentToCache() {
		String content = etCommentContent.getText().toString();
		// Key example: dataType 2001 and id 35 give "Comment_Cache_2001_35". An empty box removes
		// the key so an old draft does not come back.
		String cacheName = "Comment_Cache_" + dataType + "_" + id;
		SharedPreferences.Editor sharedata = getSharedPreferences("WorkerRight", 0).edit();
		if (content.length() > 0) {
			sharedata.putString(cacheName, content);
		} else {
			sharedata.remove(cacheName);
		}
		sharedata.commit();
	}

	private void setCommentFromCache() {
		String cacheName = "Comment_Cache_" + dataType + "_" + id;
		etCommentContent.setText(sharePrefer.getString(cacheName, ""));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics pause call, paired with StatService.onResume in onResume.
		StatService.onPause(this);
		moreMenuSwitch(false);// 关闭已打开的菜单
	}

	private void setScreenView() {
		int ScrOrient = Util.ScreenOrient(this);

		// A ScreenOrient value of 1 selects set_bg, and any other value selects the landscape
		// background.
		if (ScrOrient == 1) {
			llResult.setBackgroundResource(R.drawable.set_bg);
		} else {
			llResult.setBackgroundResource(R.drawable.set_bg_land);
		}
	}

	/**
	 * Runs on the UI thread. It is the only place in this class where worker-thread results reach
	 * the views.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_View:
				// obj is true only for the history fallback. In that case a notice toast is shown
				// and the server vote info is not requested.
				boolean bIsHistory = false;
				if (msg.obj != null) {
					bIsHistory = (Boolean) msg.obj;
				}
				if (dataType == 2001) {
					// A null item, for example a successful fetch without data, only closes the
					// dialog and stops. No views or comment threads are started.
					if (dataItemData == null) {
						progressDialog.dismiss();
						break;
					} else {
						if (mShowBottomBar) {
							bottom_bar.setVisibility(View.VISIBLE);
						}
						if (KeyPattern.length() < 1) {
							tv_title.setText(dataItemData.getTitle());
							tv_content.setText(dataItemData.getContent());
							tv_date.setText(dataItemData.getTime());
						} else {
							tv_title.setText(Html.fromHtml(dataItemData
									.getTitle()));
							tv_content.setText(Html.fromHtml(dataItemData
									.getContent().replace("\n", "<br/>")));
							tv_date.setText(dataItemData.getTime());
						}
						commentCount = dataItemData.getCommentCount();
						// The summary view is shown only when the trimmed summary is non-empty.
						String summary = dataItemData.getSummary().trim();
						if (summary.length() > 0) {
							tv_summary.setText(summary);
							tv_summary.setVisibility(View.VISIBLE);
						}
						// The header image loads only when the item names one. The download URL is
						// keyed by the item id, and BitmapManager places the bitmap into ivImage
						// at 720x260.
						String strImgName = dataItemData.getBigImage();
						if (strImgName.length() > 0) {
							String strImgUrl = "http://api.lawapp.example/V1/download/BigImage.aspx?imgid="
									+ id;
							BitmapManager.INSTANCE.loadBitmap(strImgUrl,
									strImgName, null, ivImage, ImageWidth,
									ImageHeight);
							ivImage.setVisibility(View.VISIBLE);
						}
						// Attachment images show the grid and its loading row. BindImageList hides
						// the loading row again once the adapter is set.
						listImage = dataItemData.getImageItems();
						if (listImage.size() > 0) {
							llImageList.setVisibility(View.VISIBLE);
							llImageLoading.setVisibility(View.VISIBLE);
							BindImageList();
						}

						// Related items are fetched only for 2001 items. The result arrives as
						// Msg_GetRelationDataItemSucc.
						Thread tRelationLawQuestion = new Thread(
								run_relation_dataitem);
						tRelationLawQuestion.start();
						tv_content.setMovementMethod(LinkMovementMethod
								.getInstance());
						// Each URLSpan is replaced by a URLSpanContent over the same range, so
						// tapping a link opens this screen's popup instead of the default link
						// handling. This only happens when the displayed text is Spannable.
						CharSequence text = tv_content.getText();
						if (text instanceof Spannable) {
							int end = text.length();
							Spannable sp = (Spannable) tv_content.getText();
							URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
							SpannableStringBuilder style = new SpannableStringBuilder(
									text);
							// clearSpans drops every span, including styling produced by
							// Html.fromHtml. Only the link ranges are restored by the loop below.
							style.clearSpans();// should clear old spans
							for (URLSpan url : urls) {
								URLSpanContent myURLSpan = new URLSpanContent(
										url.getURL());
								style.setSpan(myURLSpan, sp.getSpanStart(url),
										sp.getSpanEnd(url),
										Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
							}
							tv_content.setText(style);
						}
						if (bIsHistory) {
							Toast.makeText(DataContent.this,
									getString(R.string.history_msg),
									Toast.LENGTH_SHORT).show();
						} else {
							getCommentAttitudeInfo();
						}
					}

				} else if (dataType == 100) {
					if (lawData == null) {
						progressDialog.dismiss();
						break;
					} else {
						if (mShowBottomBar) {
							bottom_bar.setVisibility(View.VISIBLE);
						}
						if (KeyPattern.length() < 1) {
							tv_title.setText(lawData.getTitle());
							tv_content.setText(lawData.getContent());
						} else {
							tv_title.setText(Html
									.fromHtml(lawData.getTitle()));
							tv_content.setText(Html.fromHtml(lawData
									.getContent().replace("\n", "<br/>")));
						}
						commentCount = lawData.getCommentCount();
						if (bIsHistory) {
							Toast.makeText(DataContent.this,
									getString(R.string.history_msg),
									Toast.LENGTH_SHORT).show();
						} else {
							getCommentAttitudeInfo();
						}
					}
				} else if (dataType == 500 || dataType == 501) {
					if (lawItemData == null) {
						progressDialog.dismiss();
						break;
					} else {
						if (mShowBottomBar) {
							bottom_bar.setVisibility(View.VISIBLE);
						}
						if (KeyPattern.length() < 1) {
							tv_title.setText(lawItemData.getTitle());
							tv_content.setText(lawItemData.getContent());
						} else {
							tv_title.setText(Html.fromHtml(lawItemData
									.getTitle()));
							tv_content.setText(Html.fromHtml(lawItemData
									.getContent().replace("\n", "<br/>")));
						}
						commentCount = lawItemData.getCommentCount();
						if (bIsHistory) {
							Toast.makeText(DataContent.this,
									getString(R.string.history_msg),
									Toast.LENGTH_SHORT).show();
						} else {
							getCommentAttitudeInfo();
						}
					}

				} else if (dataType == 2) {
					if (caseData == null) {
						progressDialog.dismiss();
						break;
					} else {
						if (mShowBottomBar) {
							bottom_bar.setVisibility(View.VISIBLE);
						}
						if (KeyPattern.length() < 1) {
							tv_title.setText(caseData.getTitle());
							tv_content.setText(caseData.getContent());
						} else {
							tv_title.setText(Html.fromHtml(caseData.getTitle()));
							tv_content.setText(Html.fromHtml(caseData
									.getContent().replace("\n", "<br/>")));
						}
						commentCount = caseData.getCommentCount();
						if (bIsHistory) {
							Toast.makeText(DataContent.this,
									getString(R.string.history_msg),
									Toast.LENGTH_SHORT).show();
						} else {
							getCommentAttitudeInfo();
						}
					}

				} else if (dataType == 4000) {
					if (jobData == null) {
						progressDialog.dismiss();
						break;
					} else {
						if (mShowBottomBar) {
							bottom_bar.setVisibility(View.VISIBLE);
						}
						// The source line and link appear only when a source URL exists.
						// mSourceUrl is assigned either way, so an empty value leaves txtAppJob
						// inert.
						String strSourceUrl = jobData.getSourceUrl();
						if (strSourceUrl.length() > 0) {
							txtAppJob.setText(Html.fromHtml("来源网站："
									+ jobData.getSourceName() + "　"
									+ "<u>去源网站申请职位</u>"));
							txtAppJob.setVisibility(View.VISIBLE);
						}
						mSourceUrl = strSourceUrl;
						String strJobName = jobData.getJobName();
						String strTitle = strJobName + " "
								+ jobData.getCompanyName();
						// The publish-time label is prefixed only when the job name is non-empty.
						// Line breaks are CRLF here, unlike the "\n" handled in the other
						// branches.
						String strContent = (strJobName.length() > 0 ? "发布时间："
								: "")
								+ jobData.getPublicTime()
								+ "　"
								+ jobData.getJobContent();
						tv_title.setText(Html.fromHtml(strTitle));
						tv_content.setText(Html.fromHtml(strContent.replace(
								"\r\n", "<br />")));
						// Unlike the other types, the job branch never requests vote info.
						commentCount = jobData.getCommentCount();
						if (bIsHistory) {
							Toast.makeText(DataContent.this,
									getString(R.string.history_msg),
									Toast.LENGTH_SHORT).show();
						}
					}
				} else if (dataType == 5000) {
					// Fixed content has no title, no menu and no comment handling. It breaks out
					// before the comment-count logic that the other types share.
					tv_title.setVisibility(View.GONE);
					tv_content.setPadding(5, 10, 5, 10);
					tv_content.setText(Html.fromHtml(mConstContent.replace(
							"\n", "<br/>")));
					bottom_menu.setVisibility(View.GONE);
					line.setVisibility(View.GONE);
					llOpenMenu.setVisibility(View.GONE);

					progressDialog.dismiss();
					break;

				}
				// A positive count replaces the comment icon with one that has the number drawn
				// onto it by generatorCountIcon.
				if (commentCount > 0) {
					ivComment
							.setImageBitmap(generatorCountIcon(Util
									.getResIcon(getResources(),
											R.drawable.bottom_menu_comment),
									commentCount));
				}
				refreshComment(commentCount);
				// Top comments are loaded only when a 2001 item is present and comments are
				// enabled.
				if (dataItemData != null) {
					if (mShowComment) {
						Thread tTopComment = new Thread(run_LoadTopComment);
						tTopComment.start();
					}
				}

				bottom_menu.setVisibility(View.GONE);
				line.setVisibility(View.VISIBLE);// 显示横线
				llOpenMenu.setVisibility(View.GONE);

				// A fresh server count is requested after rendering. It overwrites the item's
				// embedded count through MSG_ViewCommentCount.
				Thread t = new Thread(run_getCommentCount);
				t.start();
				progressDialog.dismiss();
				break;
			case MSG_ViewCommentCount:
				if (commentCount > 0) {
					ivComment
							.setImageBitmap(generatorCountIcon(Util
									.getResIcon(getResources(),
											R.drawable.bottom_menu_comment),
									commentCount));
				}
				refreshComment(commentCount);
				break;
			case MSG_Favorite:
				String strMsg;
				if (doFavorite) {
					mFavoriteFlag = true;
					strMsg = "收藏成功";
					// After a successful add, isUnFavorite=false is stored in the extras so a
					// later back press reports no removal.
					bundle.putBoolean("isUnFavorite", false);
					SetFavoriteView(true);
				} else {
					strMsg = "收藏失败";
				}
				Toast.makeText(DataContent.this, strMsg, Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_UnFavorite:
				if (doUnFavorite) {
					mFavoriteFlag = false;
					strMsg = "取消收藏成功";
					SetFavoriteView(false);
				} else {
					strMsg = "取消收藏失败";
				}
				Toast.makeText(DataContent.this, strMsg, Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_ViewFavorite:
				SetFavoriteView(mFavoriteFlag);
				break;
			// Builds up to five links. Each link's href is the related item's id, and its title is
			// shortened by GetSubstringTitle with 15. "<br />" goes between links but not after
			// the last: for three items, items one and two get a break and the loop stops at i==3;
			// for seven items it stops at i==5.
			case Msg_GetRelationDataItemSucc:
				if (listRelationDataItem != null
						&& listRelationDataItem.size() >= 1) {
					int i = 0;
					String strRelationDataItem = "";
					for (DataItem item : listRelationDataItem) {
						i++;
						strRelationDataItem += "<a href='" + item.getId()
								+ "'><font color='" + "#2894FF" + "'>"
								+ PublicSystem.GetSubstringTitle(item.getTitle(), 15)
								+ "</font></a>";
						if (i >= 5) {
							break;
						} else if (i == listRelationDataItem.size()) {
							break;
						}
						strRelationDataItem = strRelationDataItem + "<br />";
					}

					// The "more" link appears when the fetched page holds fewer items than the
					// server total recorded in mTotalRelationDataItem.
					if (listRelationDataItem.size() < mTotalRelationDataItem) {
						tvMoreRelation.setVisibility(View.VISIBLE);
						tvMoreRelation.setText(Html.fromHtml("<u>更多</u>"));

					}
					tv_Relation.setText(Html.fromHtml(strRelationDataItem));
					llRelation.setVisibility(View.VISIBLE);
					tv_Relation.setMovementMethod(LinkMovementMethod
							.getInstance());
					// Links become URLSpanRelation so taps open another DataContent. The colour
					// spans are copied back because clearSpans also removed the font colours from
					// the HTML.
					CharSequence clickableText = tv_Relation.getText();
					if (clickableText instanceof Spannable) {
						int end = clickableText.length();
						Spannable sp = (Spannable) tv_Relation.getText();
						URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
						ForegroundColorSpan[] colorItems = sp.getSpans(0, end,
								ForegroundColorSpan.class);
						SpannableStringBuilder style = new SpannableStringBuilder(
								clickableText);

						style.clearSpans();// should clear old spans
						for (URLSpan url : urls) {
							URLSpanRelation myURLSpan = new URLSpanRelation(
									url.getURL());
							style.setSpan(myURLSpan, sp.getSpanStart(url),
									sp.getSpanEnd(url),
									Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						}
						for (ForegroundColorSpan color : colorItems) {
							style.setSpan(
									new ForegroundColorSpan(color
											.getForegroundColor()),
									sp.getSpanStart(color), sp.getSpanEnd(color),
									Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						}
						tv_Relation.setText(style);
					}
				}
				break;
			case MSG_ImageDownloadSucc:
				// Shows the file named in obj from the app's files directory in ivImage, and only
				// if that file exists.
				String fileName = msg.obj.toString();
				String strFile = getFilePath() + fileName;
				File tempFile = new File(strFile);
				if (tempFile.exists()) {
					Bitmap myBitmap = getLoacalBitmap(strFile);
					ivImage.setImageBitmap(myBitmap);
					ivImage.setVisibility(View.VISIBLE);
				}
				break;
			case MSG_ImageDownloadFail:
				break;
			case Msg_PostCommentFail:
				// The error code defaults to -1 when no ResultData is attached. getPostErrorMsg
				// turns -1 into the generic message.
				int errorCode = -1;
				if (msg.obj != null) {
					errorCode = ((ResultData) msg.obj).getErrorCode();
				}
				String strPMsg = getPostErrorMsg(errorCode);
				Toast.makeText(DataContent.this, strPMsg, Toast.LENGTH_SHORT)
						.show();

				isPostingComment = false;
				progressDialog.dismiss();
				break;
			case Msg_PostCommentSucc:
				// Posted by both PostCommentThread and UpdateCommentThread. The local count is
				// bumped, top comments reload, and the editor and edit id are cleared so the next
				// send is a new post.
				commentCount++;
				refreshComment(commentCount);
				Thread t1 = new Thread(run_LoadTopComment);
				t1.start();
				Toast.makeText(DataContent.this, "评论提交成功", Toast.LENGTH_SHORT)
						.show();
				etCommentContent.setText("");
				mEditPKID = 0;
				scroll.scrollTo(0, 130);
				isPostingComment = false;

				progressDialog.dismiss();
				break;
			case Msg_GetCommentSucc:
				// run_LoadTopComment sends this only on success. The null branch hides the section
				// header when the message arrives with no list.
				if (listComment == null) {
					tv_Comment.setVisibility(View.GONE);
				} else {
					adapterComment = new CommentListAdapter(DataContent.this,
							listComment, DataContent.this);
					lvComment.setAdapter(adapterComment);
					scroll.scrollTo(0, 0);// 改变滚动条的位置
					lvComment.setVisibility(View.VISIBLE);
					llTopComment.setVisibility(View.VISIBLE);
					llCommentPost.setVisibility(View.VISIBLE);
				}

				break;
			case Msg_Error:
				Toast.makeText(DataContent.this,
						getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
				progressDialog.dismiss();
				break;

			case MSG_ShareFail:
				Toast.makeText(DataContent.this, "分享失败，请重试",
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_ShareVerifyError:
				Toast.makeText(DataContent.this, "验证不通过",
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_ShareSucc:
				Toast.makeText(DataContent.this, "分享成功", Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_CommentAttitudeSucc:
				if (attitudeData != null) {
					llAttitude.setVisibility(View.VISIBLE);
					tvCommentGoodCount.setText(String.valueOf(attitudeData
							.getGoodCount()));
					tvCommentBadCount.setText(String.valueOf(attitudeData
							.getBadCount()));

					// Colours the counter and icon of whichever side this user or device already
					// voted for (1 or 2). Other values leave both plain.
					if (attitudeData.getAttitude() == 1) {
						ivCommentGood
								.setBackgroundResource(R.drawable.good_comment_pressed);
						tvCommentGoodCount.setTextColor(getResources()
								.getColor(R.color.red));
					} else if (attitudeData.getAttitude() == 2) {
						ivCommentBad
								.setBackgroundResource(R.drawable.bad_comment_pressed);
						tvCommentBadCount.setTextColor(getResources().getColor(
								R.color.red));
					}
				}
				break;
			case MSG_PostCommentAttitudeSucc:
				if (msg.obj != null) {
					ResultData rd = (ResultData) msg.obj;
					// rd.getData() is expected to be a Boolean. On true, the matching counter is
					// bumped locally and shown at once, then the server values are requested
					// again. On false, error code 0 is reported as a repeat vote and any other
					// code as failure.
					boolean bFlag = (Boolean) rd.getData();
					if (bFlag) {
						String strAMsg = "操作成功";
						if (attitudeData == null) {
							attitudeData = new CommentAttitudeData();
						}
						attitudeData.setAttitude(mAttitude);
						if (mAttitude == 1) {
							strAMsg = "顶成功";
							attitudeData
									.setGoodCount(attitudeData.getGoodCount() + 1);
						} else if (mAttitude == 2) {
							strAMsg = "踩成功";
							attitudeData
									.setBadCount(attitudeData.getBadCount() + 1);
						}
						handler.sendEmptyMessage(MSG_CommentAttitudeSucc);
						getCommentAttitudeInfo();
						Toast.makeText(DataContent.this, strAMsg,
								Toast.LENGTH_SHORT).show();
					} else {
						if (rd.getErrorCode() == 0) {
							Toast.makeText(DataContent.this, "已经操作过了，不能重复操作",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(DataContent.this, "操作失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				}

				break;
			}
		}
	};

	Runnable run_getCommentCount = new Runnable() {
		@Override
		public void run() {
			try {
				// Writes the shared commentCount field from the worker thread. The handler reads
				// it when MSG_ViewCommentCount arrives.
				commentCount = commentSystem.getCommentCount(dataType, dataID,
						appState.getPNo());
				handler.sendEmptyMessage(MSG_ViewCommentCount);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	Runnable run_Favorite = new Runnable() {
		@Override
		public void run() {
			try {
				// Exceptions are only printed, so a failed call sends no MSG_Favorite and no toast
				// appears.
				doFavorite = manFavorite.addToFavorite(nUserPNo, androidId,
						dataType, dataID);
				handler.sendEmptyMessage(MSG_Favorite);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	Runnable run_UnFavorite = new Runnable() {
		@Override
		public void run() {
			try {
				doUnFavorite = manFavorite.deleteFavoriteByUserPNo(nUserPNo,
						dataType, dataID);
				handler.sendEmptyMessage(MSG_UnFavorite);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	Runnable run_CheckFavorite = new Runnable() {
		@Override
		public void run() {
			try {
				FavoriteSystem man = new FavoriteSystem();
				// Runs with the nUserPNo read in onCreate, so a logged-out user gets whatever the
				// server reports for PNo 0 or below.
				mFavoriteFlag = man
						.isInFavorite(nUserPNo, dataType, dataID);
				handler.sendEmptyMessage(MSG_ViewFavorite);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable run_getCommentAttitudeInfo = new Runnable() {
		@Override
		public void run() {
			try {
				ResultData rd = commentSystem.getCommentAttitudeInfo(
						appState.getPNo(), mDeviceID, dataType, dataID);
				// Only a successful answer reaches the UI. Failures leave llAttitude hidden.
				if (rd.isSucc()) {
					attitudeData = (CommentAttitudeData) rd.getData();
					handler.sendEmptyMessage(MSG_CommentAttitudeSucc);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable run_relation_dataitem = new Runnable() {
		public void run() {
			// Always asks for page 1. TotalCount is read from the system object after the call and
			// is later compared with the page size to decide on the "more" link.
			ResultData resutl = dataItemSystem.getRelationListPage(dataID, 1);
			mTotalRelationDataItem = dataItemSystem.TotalCount;
			if (resutl.isSucc()) {
				listRelationDataItem = (List<DataItem>) resutl.getData();
				handler.sendEmptyMessage(Msg_GetRelationDataItemSucc);
			}
		}
	};

	Runnable run_LoadTopComment = new Runnable() {
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			try {
				// Only the first page of comments is loaded here. A failure swaps in an empty list
				// without posting any message.
				int pageIndex = 1;
				ResultData result = commentSystem.getCommentByDestPNo(
						dataType, dataID, appState.getPNo(), pageIndex);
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

	private InitListener mInitListener = new InitListener() {
		public void onInit(int code) {
		}
	};

	/**
	 * Copies the icon onto a same-size ARGB_8888 canvas. It then draws a gray rounded badge at the
	 * top-right and writes the count in white bold. The badge's left edge moves 5 px (small
	 * screens) or 8 px (big screens) per digit.
	 */
	private Bitmap generatorCountIcon(Bitmap sourceIcon, int iCount) {
		String countText = String.valueOf(iCount);
		boolean isBigScreen = Util.isBigScreen(this);
		// 获取原始图片的宽高
		int w = sourceIcon.getWidth();
		int h = sourceIcon.getHeight();

		// 生成画布
		Bitmap icon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(icon);
		Paint iconPaint = new Paint();
		iconPaint.setDither(true);// 防抖动
		iconPaint.setFilterBitmap(true);// 用来对Bitmap进行滤波处理，这样，
		// 当我们选择drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint
		// paint)
		// 这个方法进行画图时，会对图片进行平滑处理
		Rect src = new Rect(0, 0, w, h);
		Rect dst = new Rect(0, 0, w, h);
		canvas.drawBitmap(sourceIcon, src, dst, iconPaint);

		// 生成圆角View的矩形区域，依实际需要而定
		RectF rectF = null;
		int iLeft = 0;
		int iRight = w;
		if (isBigScreen) {
			// Examples: on a big screen, count "7" gives iLeft = 18 + 3*8 = 42, a badge 18 px high
			// and text at x=47. On a small screen, "123" gives iLeft = 12 + 1*5 = 17, a badge 12
			// px high and text at x=20.
			iLeft = 18 + (4 - countText.length()) * 8;
			rectF = new RectF(new Rect(iLeft, 0, iRight, 18));
		} else {
			iLeft = 12 + (4 - countText.length()) * 5;
			rectF = new RectF(new Rect(iLeft, 0, iRight, 12));
		}

		// 生成圆角View显示的图像
		Paint countPaint = new Paint();
		countPaint.setAntiAlias(true);
		countPaint.setColor(Color.GRAY);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, 4, 4, countPaint);
		// 往View上添加传递过来的认为合理的图像
		countPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.DEV_KERN_TEXT_FLAG);// 画笔
		paint.setColor(Color.WHITE);
		// 设置字体
		Typeface font = Typeface.DEFAULT_BOLD;
		paint.setTypeface(font);
		if (isBigScreen) {
			paint.setTextSize(15);
			canvas.drawText(countText, iLeft + 5, 14, paint);
		} else {
			paint.setTextSize(10);
			canvas.drawText(countText, iLeft + 3, 10, paint);
		}
		return icon;
	}

	// 监听登录或评论界面被关闭时
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results act. A comment screen triggers a count refresh. Logins for
		// favorite or unfavorite re-read the user number and then run the action the user
		// originally tapped.
		if (requestCode == RC_Comment) {
			switch (resultCode) {
			case RESULT_OK: {
				appState = ((MyApp) getApplicationContext());
				Thread tCount = new Thread(run_getCommentCount);
				tCount.start();
				break;
			}
			default: {
				break;
			}
			}
		} else if (requestCode == RC_Favorite) {
			switch (resultCode) {
			case RESULT_OK: {
				appState = ((MyApp) getApplicationContext());
				nUserPNo = appState.getPNo();
				Thread tFavorite = new Thread(run_Favorite);
				tFavorite.start();
				break;
			}
			default: {
				break;
			}
			}
		} else if (requestCode == RC_UnFavorite) {
			switch (resultCode) {
			case RESULT_OK: {
				appState = ((MyApp) getApplicationContext());
				nUserPNo = appState.getPNo();
				Thread tUnFavorite = new Thread(run_UnFavorite);
				tUnFavorite.start();
				break;
			}
			default: {
				break;
			}
			}
		} else if (requestCode == RC_Ask) {

			if (resultCode == RESULT_OK) {
				bundle = data.getExtras();
				if (bundle != null) {
					// 得到第二屏幕的值
					String typeName = bundle.getString("typeName");
					int typeID = bundle.getInt("typeID");
					Intent iAsk = new Intent(DataContent.this,
							AskLawyerMain.class);
					Bundle b = new Bundle();
					b.putInt("typeID", typeID);
					b.putString("typeName", typeName);
					iAsk.putExtras(b);
					startActivity(iAsk);
				}
			}
		}
	}

	private String getFilePath() {
		String filepath = "";
		// Builds the app's private files directory path by hand from the package name, with a
		// trailing slash so a file name can be appended directly.
		filepath = "/data/data/" + getPackageName() + "/files" + "/";
		return filepath;
	}

	/**
	 * Returns null when the file is missing. The decoded bitmap can also be null if the file is
	 * not an image.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		try {
			FileInputStream fis = new FileInputStream(url);
			return BitmapFactory.decodeStream(fis); // /把流转化为Bitmap图片

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);

	}

	/**
	 * Html.ImageGetter that returns a URLDrawable placeholder at once and fills it in when the
	 * download finishes, invalidating the TextView so it redraws.
	 */
	public class URLImageParser implements Html.ImageGetter {
		Context c;
		TextView tv_image;
		private Drawable mDefaultDrawable;

		public URLImageParser(TextView t, Context c) {
			this.tv_image = t;
			this.c = c;
			try {
				// Falls back to a null default drawable if the loading resource cannot be found.
				mDefaultDrawable = c.getResources().getDrawable(
						R.drawable.top_loading);
			} catch (Resources.NotFoundException e) {
				mDefaultDrawable = null;
				e.printStackTrace();
			}

		}

		public Drawable getDrawable(String source) {
			// The same URLDrawable is returned now and updated later by the AsyncTask, which is
			// how Html sees the final image without blocking.
			URLDrawable urlDrawable = new URLDrawable();
			try {
				urlDrawable.drawable = mDefaultDrawable;
				tv_image.invalidate();// 设置默认图片
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 下载图片的线程
			ImageGetterAsyncTask asyncTask = new ImageGetterAsyncTask(
					urlDrawable);
			asyncTask.execute(source);

			// return reference to URLDrawable which will asynchronously load
			// the
			// image specified in the src tag
			return urlDrawable;
		}

		// 负责下载图片的线程
		public class ImageGetterAsyncTask extends
				AsyncTask<String, Void, Drawable> {
			URLDrawable urlDrawable;

			public ImageGetterAsyncTask(URLDrawable d) {
				this.urlDrawable = d;
			}

			@Override
			protected void onPostExecute(Drawable result) {
				// On a failed download (null) the placeholder simply stays.
				if (result != null) {
					urlDrawable.drawable = result;
					URLImageParser.this.tv_image.invalidate();
				}

			}

			@Override
			protected void onPreExecute() {
				// The placeholder's bounds are set to the default drawable's intrinsic size before
				// the download starts.
				urlDrawable.setBounds(
						0,
						0,
						0 + mDefaultDrawable.getIntrinsicWidth(),
						0 + mDefaultDrawable.getIntrinsicHeight());
				urlDrawable.drawable = mDefaultDrawable;
				URLImageParser.this.tv_image.invalidate();
				super.onPreExecute();
			}

			@Override
			protected Drawable doInBackground(String... params) {
				String source = params[0];
				return fetchDrawable(source);
			}

			/**
			 * Images that fit the screen keep their own size. Otherwise the width becomes the
			 * screen width and the height scales in proportion: on a 720 px wide screen, a
			 * 1440x900 image gets bounds 720x450. Any exception returns null.
			 */
			public Drawable fetchDrawable(String urlString) {
				Drawable drawable = null;
				try {
					BitmapDrawable bitmap = (BitmapDrawable) BitmapDrawable
							.createFromStream(fetch(urlString), "src");
					drawable = (Drawable) bitmap;
					DisplayMetrics m = dm;
					if (bitmap.getBitmap().getWidth() <= m.widthPixels
							&& bitmap.getBitmap().getHeight() <= m.heightPixels) {
						drawable.setBounds(0, 0, bitmap.getBitmap().getWidth(),
								bitmap.getBitmap().getHeight());
					} else {
						// 计算缩放比例
						drawable.setBounds(
								0,
								0,
								m.widthPixels,
								(m.widthPixels * bitmap.getBitmap().getHeight())
										/ bitmap.getBitmap().getWidth());
					}
				} catch (Exception e) {
					return null;
				}
				return drawable;
			}

			private InputStream fetch(String urlString)
					throws MalformedURLException, IOException {
				// A plain GET through Apache's DefaultHttpClient. The response body stream is
				// returned for decoding.
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet request = new HttpGet(urlString);
				HttpResponse response = httpClient.execute(request);
				return response.getEntity().getContent();
			}
		}

	}

	/**
	 * Drawing is delegated to the inner drawable, so swapping that field changes the image.
	 * Nothing is drawn while it is null.
	 */
	public class URLDrawable extends BitmapDrawable {
		protected Drawable drawable;

		@Override
		public void draw(Canvas canvas) {
			if (drawable != null) {
				drawable.draw(canvas);
			}
		}
	}

	/**
	 * Share callbacks from the share SDK are accepted but ignored here.
	 */
	@Override
	public void onCancel(Platform paramPlatform, int paramInt) {

	}

	@Override
	public void onComplete(Platform paramPlatform, int paramInt,
			HashMap<String, Object> paramHashMap) {

	}

	@Override
	public void onError(Platform paramPlatform, int paramInt,
			Throwable paramThrowable) {

	}

	public void getCommentAttitudeInfo() {
		// Vote info is fetched only when comments are shown, and the answer arrives as
		// MSG_CommentAttitudeSucc.
		if (mShowComment) {
			Thread t = new Thread(run_getCommentAttitudeInfo);
			t.start();
		}
	}

	private void addCommentAttitude(int attitude) {
		// A vote already recorded in attitudeData (1 or 2) blocks another with a toast.
		// mPostAttituding drops taps while a request is pending. mAttitude records the chosen side
		// for the success handler.
		if (attitudeData != null && attitudeData.getAttitude() > 0) {
			Toast.makeText(
					this,
					"已经"
							+ (attitudeData.getAttitude() == 1 ? "顶" : "踩")
							+ "过了，不能重复操作", Toast.LENGTH_SHORT).show();
		} else {
			if (mPostAttituding) {
				return;
			}
			mPostAttituding = true;
			AddCommentAttitudeThread th = new AddCommentAttitudeThread(
					appState.getPNo(), mDeviceID, dataType, dataID, attitude);
			th.start();
			mAttitude = attitude;
		}
	}

	/**
	 * Takes copies of its request values at construction. A successful call posts the ResultData
	 * for the vote handler, an unsuccessful one posts Msg_Error, and the finally block clears
	 * mPostAttituding on every path, including exceptions.
	 */
	private class AddCommentAttitudeThread extends Thread {
		private int userPNo;
		private String deviceID;
		private int dataType;
		private int dataID;
		private int attitude;

		public AddCommentAttitudeThread(int userPNo, String deviceID,
				int dataType, int dataID, int attitude) {
			this.userPNo = userPNo;
			this.deviceID = deviceID;
			this.dataType = dataType;
			this.dataID = dataID;
			this.attitude = attitude;
		}

		@Override
		public void run() {
			try {
				ResultData rd = commentSystem.addCommentAttitude(userPNo,
						deviceID, dataType, dataID, attitude);
				if (rd.isSucc()) {
					Message msg = new Message();
					msg.what = MSG_PostCommentAttitudeSucc;
					msg.obj = rd;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(Msg_Error);
				}
			} catch (Exception e) {
				return;
			} finally {
				mPostAttituding = false;
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("操作");
		// The single "copy" item uses CopyQuestionMenuID, which onContextItemSelected does not
		// inspect.
		menu.add(0, CopyQuestionMenuID, 1, "复制");
	}

	private final int CopyQuestionMenuID = 1;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Title and body are joined by two CRLF pairs, HTML is stripped, and the result is copied.
		// Types that yield an empty result, such as 1007, copy nothing and show no toast.
		String colaString = "\r\n" + "\r\n";
		String result = "";
		if (dataType == 2001 && dataItemData != null) {
			result = dataItemData.getTitle() + colaString
					+ dataItemData.getContent();
		} else if (dataType == 100) {
			result = lawData.getTitle() + colaString + lawData.getContent();
		} else if (dataType == 500 || dataType == 501) {
			result = lawItemData.getTitle() + colaString
					+ lawItemData.getContent();
		} else if (dataType == 2) {
			result = caseData.getTitle() + colaString + caseData.getContent();
		} else if (dataType == 1007) {
		} else if (dataType == 4000) {
			// Rebuilds the job text with the same title and publish-time rules as the job branch
			// in handler.
			String strJobName = jobData.getJobName();
			String strTitle = strJobName + " " + jobData.getCompanyName();
			String strContent = (strJobName.length() > 0 ? "发布时间：" : "")
					+ jobData.getPublicTime() + "　" + jobData.getJobContent();
			result = strTitle + colaString + strContent;
		} else if (dataType == 5000) {
			result = mConstContent;
		}
		if (result.length() > 0) {
			ClipboardManager copy = (ClipboardManager) this
					.getSystemService(CLIPBOARD_SERVICE);
			copy.setText(Util.removeHTML(result));
			Toast.makeText(this, getText(R.string.msg_copy_succ),
					Toast.LENGTH_SHORT).show();
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Link span for the body text. A tap opens the open/copy/share popup for the stored URL,
	 * centred over tv_content.
	 */
	private class URLSpanContent extends ClickableSpan {
		private String url;

		URLSpanContent(String value) {
			url = value;
		}

		@Override
		public void onClick(View widget) {
			showPopupWindow(tv_content, url);
		}
	}

	/**
	 * Link span for the related list, whose hrefs hold item ids. A non-numeric href parses to -1
	 * and the tap is ignored. A valid id opens another DataContent as a 2001 item, replacing the
	 * activity's bundle and intent fields that back() and onKeyDown later write result extras
	 * into.
	 */
	private class URLSpanRelation extends ClickableSpan {
		private String mPNo;

		URLSpanRelation(String value) {
			mPNo = value;
		}

		@Override
		public void onClick(View widget) {
			int pno = -1;
			try {
				pno = Integer.parseInt(mPNo);
			} catch (Exception ex) {
			}
			if (pno >= 0) {
				bundle = new Bundle();
				bundle.putInt("id", pno);
				bundle.putInt("dataType", 2001);
				intent = new Intent(DataContent.this, DataContent.class);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		}
	}

	private void showPopupWindow(View view, String url) {
		final String viewUrl = url;
		final PopupWindow popupWindow;
		// 加载popupWindow的布局文件
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View contentView = layoutInflater.inflate(R.layout.content_popup_menu,
				null);
		// The popup is focusable (last argument true), so it receives key events such as back
		// while open.
		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 获取Button的id

		Button btnOpen = (Button) contentView.findViewById(R.id.btnOpen);
		btnOpen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Opens the URL with ACTION_VIEW, letting the system pick a handler.
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(viewUrl);
				intent.setData(content_url);
				startActivity(intent);
				popupWindow.dismiss();
			}
		});
		Button btnCopy = (Button) contentView.findViewById(R.id.btnCopy);
		btnCopy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager copy = (ClipboardManager) DataContent.this
						.getSystemService(CLIPBOARD_SERVICE);
				copy.setText(viewUrl);
				Toast.makeText(DataContent.this,
						getText(R.string.msg_copy_succ), Toast.LENGTH_SHORT)
						.show();
				popupWindow.dismiss();
			}
		});

		Button btnShare = (Button) contentView.findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URL is used as title, text and link of the share.
				Util.showShare(true, null, viewUrl, viewUrl, viewUrl,
						DataContent.this, DataContent.this);
				popupWindow.dismiss();
			}
		});
		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("popup", "onTouch : ");
				return false;
				// 这里如果返回true的话，touch事件将被拦截
				// 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
			}
		});
		// 如果不设置PopupWindow的背景，有些版本就会出现一个问题：无论是点击外部区域还是Back键都无法dismiss弹框
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置好参数之后再show
		popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

	}

	@Override
	public void onChange() {
		// Callback from the comment adapter, which is given this activity as its
		// RefreshCommentListener. It only redraws the current list.
		if (adapterComment != null)
			adapterComment.notifyDataSetChanged();
	}

	// 有声输入
	public void showIsrDialog() {
		// 显示听写对话框
		isrDialog.show();
		// A toast is shown alongside the dialog, using the application context.
		Toast t = Toast.makeText(getApplicationContext(),
				getText(R.string.msg_start_speed), Toast.LENGTH_SHORT);
		t.show();

	}

	// 延时滚动到底部
	private void scrollBottom() {
		{

			// After 400 ms, once layout has measured the content, the view scrolls by content
			// height minus viewport height, with a floor of 0. Content 2000 px tall in an 800 px
			// view scrolls by 1200, and the ScrollView limits it to its range. mIsScrolling is
			// then cleared.
			scrollBottom.postDelayed(new Runnable() {
				@Override
				public void run() {
					int offset = llAllContent.getMeasuredHeight()
							- scroll.getHeight();
					if (offset < 0) {
						offset = 0;
					}
					scroll.scrollBy(0, offset);
					mIsScrolling = false;
				}
			}, 400);
		}
	}

	@Override
	public void onError(SpeechError error) {
		// Only error code 20006 is handled: the app's system settings page opens and a
		// recording-failure toast is shown. Other errors are ignored.
		if (error.getErrorCode() == 20006) {
			Util.showInstalledAppDetails(this, getPackageName());
			Toast.makeText(this, getText(R.string.msg_record_fail),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResult(RecognizerResult results, boolean isLast) {
		// Every result, partial or last, is inserted at the cursor, and only while the comment box
		// has focus. That is why the mic button requests focus first.
		String text = Util.parseGrammarResult(results.getResultString());
		if (etCommentContent.isFocused()) {
			int sIndex = etCommentContent.getSelectionStart();
			etCommentContent.getText().insert(sIndex, text);
		}
	}

	private class PostCommentThread extends Thread {
		private String content;

		public PostCommentThread(String commentContent) {
			content = commentContent;
		}

		/**
		 * New comments are always sent as not private, not anonymous and without attachments.
		 * Success and failure both go back through handler.
		 */
		public void run() {
			boolean priate = false;
			boolean isHiddenName = false;
			String attachmentIDs = "";

			ResultData result = commentSystem.postComment(dataType, dataID,
					appState.getPNo(), content, priate, isHiddenName,
					attachmentIDs);
			if (result.isSucc()) {
				handler.sendEmptyMessage(Msg_PostCommentSucc);
			} else {
				Message msg = new Message();
				msg.what = Msg_PostCommentFail;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}
	} // end thread

	private class UpdateCommentThread extends Thread {
		private String content;
		private int pkid;

		public UpdateCommentThread(int pkid, String commentContent) {
			this.pkid = pkid;
			content = commentContent;
		}

		/**
		 * Updates reuse the post success and failure messages, with both flags set to 0 and no
		 * images.
		 */
		public void run() {
			int pushFlag = 0;
			int privateFlag = 0;

			ResultData result = commentSystem.updateComment(pkid,
					appState.getPNo(), content, privateFlag, pushFlag,
					null);
			if (result.isSucc()) {
				handler.sendEmptyMessage(Msg_PostCommentSucc);
			} else {
				Message msg = new Message();
				msg.what = Msg_PostCommentFail;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}
	} // end thread

	private String getPostErrorMsg(int errorCode) {
		String result = "";
		// 999000 maps to the network error and 1 to the posting-too-fast message. Everything else,
		// including the -1 default for a missing result, gets the generic failure text.
		if (errorCode == 999000) {
			result = getText(R.string.network_error).toString();
		} else if (errorCode == 1) {
			result = getText(R.string.msg_more_fast_post).toString();
		} else {
			result = getText(R.string.msg_postcomment_common).toString();
		}
		return result;
	}

	private void openLogin() {
		// Opens login with empty credentials and no request code, so no action resumes when it
		// closes.
		openLogin("", "");
	}

	private void openLogin(String userName, String pwd) {
		Intent intent = new Intent(this, Login.class);
		Bundle bundle = new Bundle();
		bundle.putString("username", userName);
		bundle.putString("password", pwd);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}

	private void addDataItemReadLog(int dataPNo, int userPNo) {
		// Fire-and-forget: the thread's result is read but never reported.
		AddDataItemReadLogThread t = new AddDataItemReadLogThread(dataPNo,
				userPNo);
		t.start();
	}

	private class AddDataItemReadLogThread extends Thread {
		private int userPNo;
		private int dataID;

		public AddDataItemReadLogThread(int dataID, int userPNo) {
			this.userPNo = userPNo;
			this.dataID = dataID;
		}

		@Override
		public void run() {
			try {
				ResultData rd = dataItemSystem.addDataItemReadLog(dataID,
						userPNo);
				boolean bFlag = rd.isSucc();// 不提示消息
			} catch (Exception e) {
				return;
			}
		}
	}

	@Override
	public void onEdit(int pkid, String content, int privateFlag, int pushFlag,
			List<CommentImageItem> images) {
		// Puts the screen into edit mode. The next send runs UpdateCommentThread for this pkid
		// instead of a new post, and a success resets mEditPKID to 0.
		this.mEditPKID = pkid;
		etCommentContent.setText(content);
		etCommentContent.requestFocus();
		scrollBottom();
	}

	@Override
	public void onCancel(int pkid) {
		// Leaves edit mode only if the cancelled comment is the one being edited. Cancelling
		// another comment keeps the current edit.
		if (mEditPKID == pkid) {
			mEditPKID = 0;
		}
		if (adapterComment != null)
			adapterComment.notifyDataSetChanged();

	}
	// 处理图片
	private void BindImageList() {
		// Sets up the attachment grid: the adapter, a tap handler that opens ImageViewList at the
		// tapped position, and a height that fits every row.
		noScrollgridview.setVisibility(View.VISIBLE);
		adapter = new AttachmentImageViewListAdapter(this, listImage);
		noScrollgridview.setAdapter(adapter);
		noScrollgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(DataContent.this,
						ImageViewList.class);
				Bundle b = new Bundle();
				// The viewer gets the tapped index and the "||"-joined local cache paths from
				// getFiles().
				b.putInt("ID", position);
				b.putString("files", getFiles());
				intent.putExtras(b);
				startActivity(intent);
			}
		});

		int scale = Util.dip2px(this, 72);

		ViewGroup.LayoutParams params = noScrollgridview.getLayoutParams();
		int count = listImage.size();
		// Rows are the image count divided by 4, rounded up, each 72 dp tall: 5 images make 2 rows
		// (144 dp), 8 make 2, and 9 make 3.
		int flag = count % 4;
		if (flag == 0) {
			flag = count / 4;
		} else {
			flag = count / 4 + 1;
		}
		params.height = flag * scale;// 设置图片高度

		llImageLoading.setVisibility(View.GONE);
	}

	private String getFiles() {
		String strResult = "";
		// A null or empty image list returns an empty string.
		if (listImage == null || listImage.size() < 1) {
			return strResult;
		}
		String strFileName1 = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/sydara/dgwq/cache/";
		// Each entry is the external cache directory plus "AttachmentImage_", the attachment id
		// and its extension, followed by "||". Two images give
		// "…/AttachmentImage_3.jpg||…/AttachmentImage_4.png||", trailing separator included.
		for (AttachmentImageItem item : listImage) {
			String extension = item.getExtension();
			String fileName2 = "AttachmentImage_"
					+ item.getAttachmentID() + extension;
			strResult = strResult + strFileName1 + fileName2 + "||";
		}
		return strResult;
	}
}
