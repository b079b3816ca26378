/*
 * Shows a paged list of comments for one item named by the "id" and "dataType" extras, and lets a
 * logged-in user post a new comment, edit an existing one, copy one, or dictate text by voice.
 * Background threads fetch or send through CommentSystem and report by message to the handler,
 * which updates the list, footer and progress dialog on the main thread. data_list, pageIndex,
 * mLoadMore, isPosting and mEditPKID are shared between those threads and the UI. The unsent draft
 * is kept per item in SharedPreferences, saved in onDestroy and restored in onCreate. A timer
 * ticks every 10 seconds to advance the clock and refresh each comment's relative time.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.controls.ListViewForScrollView;
import com.sydara.dgwq.listener.RefreshCommentListener;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.CommentImageItem;
import com.sydara.dgwq.util.CommentItem;
import com.sydara.dgwq.util.CommentSystem;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.CommentListAdapter;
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

public class Comment extends Activity implements RefreshCommentListener,
		RecognizerDialogListener {
	/**
	 * Rows shown by dataAdapter; the first-page and reload fetches replace it, which is why the
	 * adapter is rebuilt afterwards, while load-more appends to it in place.
	 */
	private List<CommentItem> data_list;
	private TextView tv_title;
	private String title;

	private ListViewForScrollView lvList;
	/**
	 * dataType and dataId come from the intent extras and also form the trace key and the draft
	 * cache key.
	 */
	private int dataType;
	private int dataId;
	private CommentListAdapter dataAdapter;
	/**
	 * One-based number of the last page loaded; load-more asks for pageIndex + 1 and increments
	 * only on success, reload resets it to 1.
	 */
	private int pageIndex = 1;
	/**
	 * Message codes read by handler; Msg_RefreshTime (1000) is kept apart from these small values.
	 */
	final private int Msg_LoadMore = 2;
	final private int GetData = 0;
	final private int Msg_ReLoad = 3;
	final private int MSG_Error = -1;
	final private int MSG_PostSucc = 4;
	final private int MSG_PostFail = 5;
	/**
	 * Request code passed by openLogin; onActivityResult refreshes the login name when it returns
	 * RESULT_OK.
	 */
	final private int RC_Login = 1;
	final private int RC_Ask = 2;
	/**
	 * The "更多" footer row is inflated once and added or removed as the loaded count passes
	 * commentSystem.TotalCount.
	 */
	private View foot;
	private TextView tvMsg;
	private ProgressBar pbDoing;
	private Intent intent;
	private Bundle bundle;
	private ProgressDialog d;
	private CommentSystem commentSystem;
	private PublicSystem pubSystem;
	/**
	 * Set after a successful post or a cancel, so that pressing back returns RESULT_OK to the
	 * caller.
	 */
	private boolean postComment = false;
	final private int MenuID_Copy = 1;
	private MyApp appState;
	private EditText etContent;
	private LinearLayout llPost;
	private ImageButton btnAudioContent;
	/**
	 * True while a load-more thread runs, so taps on the footer cannot start a second one; the
	 * thread clears it in finally.
	 */
	private boolean mLoadMore = false;
	/**
	 * Reference time for relative labels; starts at device time, gains 10 s per timer tick, and
	 * after a load-more takes the server time when it is positive.
	 */
	private long mCurrentTime = new Date().getTime();
	private Timer timer;
	private static final int Msg_RefreshTime = 1000;
	private Button back;
	private LinearLayout llTitle;
	private LinearLayout llAllContent;
	private LinearLayout llResult;
	private TextView loginName;
	private ImageView ivLine;
	private ImageView ivLineTop;
	private ImageView ivLineBottom;
	private ScrollView scroll;
	/** 是否正在滚动时，是+就不滚动了 */
	private boolean mIsScrolling = false;

	/** 保证界面滚动到底 */
	private Handler scrollBottom = new Handler();

	private LinearLayout llLogin;
	private RecognizerDialog isrDialog = null;

	private SharedPreferences sharePre;
	private TextView tvWrite;
	private Button btnPost;
	private LinearLayout llAsk;

	/** 提交中 */
	private boolean isPosting = false;
	/** 最后提交评论的时间 */
	private long mLastPostCommentTime = 0;

	/** 要编辑的pkid */
	private int mEditPKID = 0;

	/**
	 * Finds the views, reads the extras, starts the first-page fetch behind the progress dialog,
	 * restores the draft, wires the listeners and starts the 10 s timer; sharePre, dataType and
	 * dataId must be set before setCommentFromCache runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comment);
		// Same preference file that saveCommentToCache writes the draft into.
		sharePre = getSharedPreferences("WorkerRight", Activity.MODE_PRIVATE);
		isrDialog = new RecognizerDialog(this, mInitListener);
		isrDialog.setListener(this);
		Util.SetSpeechParameter(isrDialog);
		llResult = (LinearLayout) findViewById(R.id.llResult);
		llTitle = (LinearLayout) findViewById(R.id.llTitle);
		llPost = (LinearLayout) findViewById(R.id.llPost);
		llAllContent = (LinearLayout) findViewById(R.id.llAllContent);
		loginName = (TextView) findViewById(R.id.loginName);
		tvWrite = (TextView) findViewById(R.id.tvWrite);
		ivLineTop = (ImageView) findViewById(R.id.ivLineTop);
		ivLineBottom = (ImageView) findViewById(R.id.ivLineBottom);
		scroll = (ScrollView) findViewById(R.id.scroll);
		llLogin = (LinearLayout) findViewById(R.id.llLogin);
		ivLine = (ImageView) findViewById(R.id.ivLine);
		llAsk = (LinearLayout) findViewById(R.id.llAsk);
		d = new ProgressDialog(this);
		d.setMessage("正在处理中...");
		setScreenView();
		commentSystem = new CommentSystem();
		pubSystem = new PublicSystem();
		appState = ((MyApp) getApplicationContext());
		setLoginName();
		etContent = (EditText) findViewById(R.id.etContent);
		lvList = (ListViewForScrollView) findViewById(R.id.lvList);
		// The list stays hidden until the first fetch; GetData shows it only if at least one
		// comment came back.
		lvList.setVisibility(View.INVISIBLE);
		// Long-pressing a row opens the copy menu built in onCreateContextMenu.
		this.registerForContextMenu(lvList);

		intent = this.getIntent();
		bundle = intent.getExtras();
		// Both keys read 0 if the extra is absent; the activity needs an extras bundle to start.
		dataId = bundle.getInt("id");
		dataType = bundle.getInt("dataType");
		// Trace key joins type and id, e.g. dataType 3 and dataId 42 give "3_42".
		TraceSystem.addTrace(this, dataType + "_" + dataId);
		tv_title = (TextView) findViewById(R.id.path);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		foot = inflater.inflate(R.layout.list_more, null, false);
		pbDoing = (ProgressBar) foot.findViewById(R.id.pbDoing);
		tvMsg = (TextView) foot.findViewById(R.id.tvMsg);
		tvMsg.setText("更多");
		pbDoing.setVisibility(View.GONE);
		foot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A footer tap shows only the footer spinner, not the dialog, and does nothing
				// before the first page has built an adapter.
				if (dataAdapter != null && !mLoadMore) {
					mLoadMore = true;
					pbDoing.setVisibility(View.VISIBLE);
					Thread thread = new Thread(run_LoadMore);
					thread.start();
				}
			}
		});

		btnAudioContent = (ImageButton) findViewById(R.id.btnAudioContent);
		btnAudioContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				etContent.requestFocus();
				showIsrDialog();
			}
		});

		etContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag stops repeated taps from queuing several delayed scrolls; the posted
				// runnable clears it.
				if (!mIsScrolling) {
					mIsScrolling = true;
					scrollBottom();
				}
			}
		});

		etContent.setOnFocusChangeListener(new OnFocusChangeListener() {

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

		// The dialog is shown before the fetch starts; handleMessage dismisses it after GetData or
		// MSG_Error.
		d.show();
		// 启动线程
		Thread thread = new Thread(run_dStart);
		thread.start();
		setCommentFromCache();
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});
		llAsk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opened with plain startActivity, so no result comes back from here.
				intent = new Intent(Comment.this, AskLawyerMain.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		llLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 登录页面
				intent = new Intent(Comment.this, Login.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		tvWrite.setText(Html.fromHtml("<u>[写评论]</u>"));
		tvWrite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reveals the editor and post button and hides the "[写评论]" link.
				btnPost.setVisibility(View.VISIBLE);
				etContent.setVisibility(View.VISIBLE);
				tvWrite.setVisibility(View.GONE);
			}
		});
		btnPost = (Button) findViewById(R.id.btnPost);
		btnPost.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int userPNo = appState.getPNo();
				// A PNo below 1 means nobody is logged in; the login screen opens for a result.
				if (userPNo < 1) {
					Toast.makeText(Comment.this,
							getText(R.string.msg_comment_nologin),
							Toast.LENGTH_LONG).show();
					openLogin();
				} else {
					// isPosting blocks a second submit until MSG_PostSucc or MSG_PostFail clears
					// it.
					if (isPosting) {
						Toast.makeText(Comment.this,
								getText(R.string.msg_posting),
								Toast.LENGTH_SHORT).show();
						return;
					}
					String strContent = etContent.getText().toString().trim();
					// Text that is blank after trimming is refused; the trimmed text is what gets
					// sent.
					if (strContent.trim().length() < 1) {
						Toast.makeText(Comment.this, "必须输入评论内容",
								Toast.LENGTH_SHORT).show();
					} else {
						Util.hideSoftInput(Comment.this);
						// A positive mEditPKID, set by onEdit, makes this an update of that
						// comment, and updates skip the 10 s limit.
						if (mEditPKID > 0) {
							d.show();
							isPosting = true;
							UpdateCommentThread thread = new UpdateCommentThread(
									mEditPKID, strContent);
							thread.start();
						} else {
							// Example: last post at 1 000 000 ms and now 1 008 000 ms gives 8 000
							// < 10 000, so it is refused. The time is recorded before the result
							// is known, so a failed post also starts the 10 s wait.
							if (System.currentTimeMillis()
									- mLastPostCommentTime < 10000) {
								Toast.makeText(Comment.this,
										getText(R.string.msg_more_fast_post),
										Toast.LENGTH_SHORT).show();
							} else {
								d.show();
								isPosting = true;
								mLastPostCommentTime = System
										.currentTimeMillis();
								PostThread thread = new PostThread(strContent);
								thread.start();
							}
						}
					}
				}
			}
		});
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// A position at or beyond the adapter count is the footer row; this path shows the
				// blocking dialog, which handleMessage closes after Msg_LoadMore or MSG_Error.
				if (arg2 >= dataAdapter.getCount()
						&& lvList.getFooterViewsCount() > 0 && !mLoadMore) {
					mLoadMore = true;
					d.show();
					Thread thread = new Thread(run_LoadMore);
					thread.start();
					foot.clearFocus();
				}
			}

		});
		timer = new Timer();
		// First tick after 10 s, then every 10 s on the Timer thread; labels are recomputed there
		// and Msg_RefreshTime makes the adapter redraw on the main thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				mCurrentTime += 10000;
				RefreshTimeView(data_list);
				handler.sendEmptyMessage(Msg_RefreshTime);
			}
		}, 10000, 10000);
	}

	/**
	 * 滚动界面到底部，等键盘显示完成
	 */
	private void scrollBottom() {
		// The 400 ms delay lets the keyboard finish resizing. Offset is content height minus
		// viewport, e.g. 1800 - 1200 = 600; a negative value, when the content fits, becomes 0.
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
	 * Stops the timer and saves the draft; after a successful post the field is empty, so the
	 * cached draft is removed.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
		saveCommentToCache();
	}

	/**
	 * Sets each item's label from its creation time against mCurrentTime; an item with a
	 * non-positive creation time gets an empty label.
	 */
	private void RefreshTimeView(List<CommentItem> list) {
		if (list == null || list.size() < 1) {
			return;
		}

		for (int index = 0; index < list.size(); index++) {
			CommentItem item = list.get(index);
			long time = item.getCreateDateLong();
			if (time > 0) {
				item.setCustomCreateDate(Util
						.getTimeText(time, mCurrentTime));
			} else {
				item.setCustomCreateDate("");
			}
		}
	}

	/**
	 * Shows the masked login name from PublicSystem.GetHideName, or a notice that commenting needs
	 * a login.
	 */
	private void setLoginName() {
		if (appState.getPNo() < 1) {
			loginName.setText("未登录，必须登录才能评论");
		} else {
			loginName.setText("登录名："
					+ PublicSystem.GetHideName(appState.getLoginName()));
		}
	}

	/**
	 * Posts a new comment off the main thread with private and push flags off and no image IDs,
	 * then reports MSG_PostSucc or MSG_PostFail with the ResultData attached.
	 */
	private class PostThread extends Thread {
		private String content;

		public PostThread(String content) {
			this.content = content;
		}

		public void run() {
			boolean bPrivateFlag = false;
			boolean bPushFlag = false;
			String imageIDs = "";
			ResultData result = commentSystem.postComment(dataType,
					dataId, appState.getPNo(), content,
					bPrivateFlag, bPushFlag, imageIDs);
			if (result.isSucc()) {
				handler.sendEmptyMessage(MSG_PostSucc);
			} else {
				Message msg = new Message();
				msg.what = MSG_PostFail;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}

	}
	
	/**
	 * Same flow as PostThread, but updates comment pkid with flags 0 and no image list.
	 */
	private class UpdateCommentThread extends Thread {
		private String content;
		private int pkid;
		
		public UpdateCommentThread(int pkid, String content) {
			this.pkid = pkid;
			this.content = content;
		}

		public void run() {
			int privateFlag = 0;
			int pushFlag = 0;
			ResultData result = commentSystem.updateComment(pkid, appState.getPNo(),
					content, privateFlag,
					pushFlag, null);
			if (result.isSucc()) {
				handler.sendEmptyMessage(MSG_PostSucc);
			} else {
				Message msg = new Message();
				msg.what = MSG_PostFail;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}

	}

	/**
	 * Maps a post error code to a message: 999000 is the network message, 1 the posting-too-fast
	 * message, and anything else, including -1 when no result was attached, the generic one.
	 */
	private String getPostErrorMsg(int errorCode) {
		String result;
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
	 * Runs each time the screen returns, which covers a login made through llLogin; a logged-in
	 * user sees the ask entry, others the login prompt.
	 */
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		setLoginName();
		if (appState.getPNo() > 0) {
			llLogin.setVisibility(View.GONE);
			llAsk.setVisibility(View.VISIBLE);
		} else {
			llLogin.setVisibility(View.VISIBLE);
			llAsk.setVisibility(View.GONE);
		}

	}

	/**
	 * On the first back press event it finishes with a slide-out; if something was posted or
	 * cancelled it first returns RESULT_OK with the original extras. super.onKeyDown still runs
	 * afterwards.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (postComment && (keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			intent.putExtras(bundle);
			this.setResult(RESULT_OK, intent);
		}

		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.setScreenView();
	}

	/**
	 * Picks portrait or landscape backgrounds; runs in onCreate and again on each configuration
	 * change.
	 */
	private void setScreenView() {
		if (Util.ScreenOrient(this) == Configuration.ORIENTATION_PORTRAIT) {
			llResult.setBackgroundResource(R.drawable.set_bg);
			llTitle.setBackgroundResource(R.drawable.sub_bg_title);
		} else {
			llResult.setBackgroundResource(R.drawable.set_bg_land);
			llTitle.setBackgroundResource(R.drawable.sub_bg_title_land);
		}
	}

	/**
	 * Fetches page 1 and reads the title from commentSystem.DataTitle after the call; on failure
	 * data_list becomes an empty list, so the size checks in the handler still work.
	 */
	Runnable run_dStart = new Runnable() {
		@Override
		public void run() {
			try {
				ResultData result = commentSystem
						.getCommentByDestPNo(dataType,
								dataId, appState.getPNo(),
								pageIndex);
				title = commentSystem.DataTitle;
				if (result.isSucc()) {
					data_list = (List<CommentItem>) result.getData();
					handler.sendEmptyMessage(GetData);
				} else {
					data_list = new ArrayList<CommentItem>();
					handler.sendEmptyMessage(MSG_Error);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * Runs on the main thread; every case except Msg_RefreshTime falls through to d.dismiss() at
	 * the end.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_LoadMore:
				List<CommentItem> sub = (List<CommentItem>) msg.obj;
				// 将获取的新数据 加入原始数据
				data_list.addAll(sub);
				// 更新数据到 ListView UI刷新
				dataAdapter.notifyDataSetChanged();
				pbDoing.setVisibility(View.GONE);
				// 如果大于总数 则不显示更多
				if (data_list.size() >= commentSystem.TotalCount) {
					lvList.removeFooterView(foot);
				}
				break;
			case GetData:
				tv_title.setText(title);
				// 如果小于总数 显示尾部
				if (data_list.size() < commentSystem.TotalCount) {
					lvList.addFooterView(foot);
				}
				dataAdapter = new CommentListAdapter(Comment.this, data_list,
						Comment.this);

				lvList.setAdapter(dataAdapter);

				if (data_list.size() > 0) {
					lvList.setVisibility(View.VISIBLE);
					ivLineBottom.setVisibility(View.VISIBLE);
				} else {
					lvList.setVisibility(View.GONE);
				}
				llPost.setVisibility(View.VISIBLE);

				break;
			case Msg_ReLoad:
				// Removing first keeps a second copy of the footer from being added on reload.
				if (data_list.size() < commentSystem.TotalCount) {
					lvList.removeFooterView(foot);
					lvList.addFooterView(foot);
				}
				if (data_list.size() > 0) {
					lvList.setVisibility(View.VISIBLE);
					ivLineBottom.setVisibility(View.VISIBLE);
				} else {
					lvList.setVisibility(View.GONE);
				}
				dataAdapter = new CommentListAdapter(Comment.this, data_list,
						Comment.this);
				lvList.setAdapter(dataAdapter);
				break;
			case MSG_Error:
				// MSG_Error is shared by the first-page, reload and load-more threads.
				if (data_list.size() <= 0) {
					lvList.setVisibility(View.GONE);
				}
				llPost.setVisibility(View.VISIBLE);
				pbDoing.setVisibility(View.GONE);
				Toast.makeText(Comment.this,
						getString(R.string.network_error), Toast.LENGTH_LONG)
						.show();
				break;
			case MSG_PostSucc:
				// Reloads from page 1 so that the new or edited comment appears, then leaves edit
				// mode and allows the next submit.
				Thread thread = new Thread(run_ReLoad);
				thread.start();
				postComment = true;
				Toast.makeText(Comment.this, "提交成功", Toast.LENGTH_SHORT).show();
				etContent.setText("");
				mEditPKID = 0;
				isPosting = false;
				break;
			case MSG_PostFail:
				// Stays -1 when no ResultData was attached, which selects the generic message.
				int errorCode = -1;
				if (msg.obj != null) {
					ResultData rdResult = (ResultData) msg.obj;
					errorCode = rdResult.getErrorCode();
				}
				Toast.makeText(Comment.this, getPostErrorMsg(errorCode),
						Toast.LENGTH_LONG).show();
				isPosting = false;
				break;
			case Msg_RefreshTime:
				if (dataAdapter != null) {
					dataAdapter.notifyDataSetChanged();
				}
				// Returning here keeps a timer tick from closing a dialog that belongs to pending
				// work.
				return;
			}
			d.dismiss();
		}
	};

	/**
	 * Asks for the page after pageIndex; pageIndex and the server time are updated only on
	 * success, and mLoadMore is cleared even if the call throws.
	 */
	Runnable run_LoadMore = new Runnable() {
		@Override
		public void run() {
			try {

				ResultData result = commentSystem
						.getCommentByDestPNo(dataType,
								dataId, appState.getPNo(),
								pageIndex + 1);

				if (result.isSucc()) {
					Message msg = new Message();
					msg.what = Msg_LoadMore;
					msg.obj = (List<CommentItem>) result.getData();
					handler.sendMessage(msg);
					pageIndex++;
					SetCurrentTime(commentSystem.CurrentTime);
				} else {

					handler.sendEmptyMessage(MSG_Error);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mLoadMore = false;
			}
		}
	};

	/**
	 * Resets to page 1 and replaces data_list; handler rebuilds the adapter and footer.
	 */
	Runnable run_ReLoad = new Runnable() {
		@Override
		public void run() {
			try {
				pageIndex = 1;

				ResultData result = commentSystem
						.getCommentByDestPNo(dataType,
								dataId, appState.getPNo(),
								pageIndex);

				if (result.isSucc()) {
					data_list = (List<CommentItem>) result.getData();
					handler.sendEmptyMessage(Msg_ReLoad);
				} else {
					data_list = new ArrayList<CommentItem>();
					handler.sendEmptyMessage(MSG_Error);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private InitListener mInitListener = new InitListener() {

		@Override
		public void onInit(int code) {
		}
	};

	/**
	 * Called through RefreshCommentListener to redraw the rows after the adapter's data changes.
	 */
	@Override
	public void onChange() {
		if (dataAdapter != null) {
			dataAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onError(SpeechError arg0) {
		// For speech error 20006 it opens this app's details screen and shows the
		// recording-failure notice; other errors are ignored.
		if (arg0.getErrorCode() == 20006) {
			Util.showInstalledAppDetails(this, this.getPackageName());
			Toast.makeText(this, getText(R.string.msg_record_fail),
					Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onResult(RecognizerResult results, boolean arg1) {
		String text = Util.parseGrammarResult(results.getResultString());
		// Recognised text is inserted at the cursor only while etContent has focus; the voice
		// button requests that focus before opening the dialog.
		if (etContent.isFocused()) {
			int cursor = etContent.getSelectionStart();
			etContent.getText().insert(cursor, text);
		}
	}

	public void showIsrDialog() {
		isrDialog.show();
		Toast t = Toast.makeText(getApplicationContext(),
				getText(R.string.msg_start_speed), Toast.LENGTH_SHORT);
		t.show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// A long press on the footer gives a position past the comments, so no menu is built for it.
		if (((AdapterContextMenuInfo) menuInfo).position >= data_list.size())
			return;
		// One menu item, "复制", handled in onContextItemSelected.
		menu.setHeaderTitle("操作");
		menu.add(0, MenuID_Copy, 1, "复制");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MenuID_Copy:
			AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item
					.getMenuInfo();
			// The menu position indexes data_list directly; only comment rows, which sit before
			// the footer, get the menu.
			CommentItem cItem = data_list.get(menuInfo.position);
			String result = cItem.getContent();
			// Empty content copies nothing; HTML is stripped from the text before it goes to the
			// clipboard.
			if (result.length() > 0) {
				ClipboardManager copy = (ClipboardManager) this
						.getSystemService(Context.CLIPBOARD_SERVICE);
				copy.setText(Util.removeHTML(result));
				Toast.makeText(this, this.getText(R.string.msg_copy_succ),
						Toast.LENGTH_SHORT).show();
			}
			break;

		}
		return super.onContextItemSelected(item);
	}

	private void openLogin() {
		// Opens the login screen with empty username and password extras.
		openLogin("", "");
	}

	private void openLogin(String userName, String pwd) {
		Intent intent = new Intent(Comment.this, Login.class);
		Bundle bundle = new Bundle();
		bundle.putString("username", userName);
		bundle.putString("password", pwd);
		intent.putExtras(bundle);
		startActivityForResult(intent, RC_Login);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
		AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
	}

	/**
	 * RC_Login refreshes the shown name; RC_Ask forwards the returned typeID and typeName to
	 * AskLawyerMain.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RC_Login:
			if (resultCode == RESULT_OK) {
				setLoginName();
			}
			break;
		case RC_Ask:
			if (resultCode == RESULT_OK) {
				bundle = data.getExtras();
				if (bundle != null) {
					String typeName = bundle.getString("typeName");
					int typeID = bundle.getInt("typeID");
					Intent iAsk = new Intent(Comment.this,
							AskLawyerMain.class);
					Bundle b = new Bundle();
					b.putInt("typeID", typeID);
					b.putString("typeName", typeName);
					iAsk.putExtras(b);
					startActivity(iAsk);
				}
			}
			break;
		}

	}

	/**
	 * A non-positive server time is ignored, so the local clock keeps running.
	 */
	private void SetCurrentTime(long time) {
		if (time > 0) {
			this.mCurrentTime = time;
		}
	}

	/**
	 * Fills the editor with the chosen comment and enters edit mode; the next submit updates pkid,
	 * and mEditPKID clears after success or through onCancel.
	 */
	@Override
	public void onEdit(int pkid, String content, int privateFlag, int pushFlag,
			List<CommentImageItem> lImage) {
		mEditPKID = pkid;
		etContent.setText(content);
		etContent.requestFocus();
		scrollBottom();
	}

	@Override
	public void onCancel(int pkid) {
		// Leaves edit mode only if the cancelled comment is the one being edited; postComment
		// makes back return RESULT_OK.
		if (mEditPKID == pkid) {
			mEditPKID = 0;
		}
		postComment = true;
		if (dataAdapter != null) {
			dataAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 保存评论内容
	 */
	private void saveCommentToCache() {
		// Key is "Comment_Cache_" plus type and id, e.g. "Comment_Cache_3_42"; empty text removes
		// the key, and commit() writes it right away.
		String comment = etContent.getText().toString();
		String cacheName = "Comment_Cache_" + dataType + "_" + dataId;
		Editor sharedata = getSharedPreferences("WorkerRight",
				Context.MODE_PRIVATE).edit();
		if (comment.length() > 0) {
			sharedata.putString(cacheName, comment);
		} else {
			sharedata.remove(cacheName);
		}
		sharedata.commit();
	}

	/**
	 * 获取评论内容
	 */
	private void setCommentFromCache() {
		String cacheName = "Comment_Cache_" + dataType + "_" + dataId;
		// A missing key restores an empty editor.
		etContent.setText(sharePre.getString(cacheName, ""));
	}

}
