/*
 * Collects a question title and body, checks login and score balance, and then hands the text to a
 * confirmation activity. onCreate wires the buttons and field listeners. onResume refreshes login
 * state and starts the background threads GetScore and run_LoadUserInfo, whose results return to
 * the UI thread as what-codes on the single handler; the handler updates SpeedPoint, mAccountScore
 * and the score remark. The post button requires a title, content, a positive user number and a
 * passed or overridden CheckPoint before openConfirm starts QuestionPostConfirm, and
 * onActivityResult finishes this screen when that returns RESULT_OK. The back button and the back
 * key both ask before discarding typed text.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.ConstContentItem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveToHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserInfo;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.util.Util;

public class PostQuestion extends Activity {
	private Bundle bundle;
	private Intent intent;
	private Button back, search, set, btnLogin, btnLawyer, btn_add_point,
			btn_post;
	private MyApp appState;
	private ToolSystem toolSystem;
	private EditText content, title;
	private ScrollView scroll;
	private TextView remark, userName, title_remark;
	private UserSystem manUser = new UserSystem();
	/**
	 * Refreshed from appState.getPNo() in onCreate, onResume, the login result and each post
	 * click; any value below 1 is treated as not logged in.
	 */
	private int userPNo = 0;
	/**
	 * -1 means the balance has not been loaded yet. While it is -1, CheckPoint treats the balance
	 * as too low whenever SpeedPoint is 0 or more.
	 */
	private int mAccountScore = -1;
	private LinearLayout llAllContent;

	private String mTitle = "", mContent = "";
	/**
	 * Request codes that onActivityResult uses to tell the login result from the confirmation
	 * result.
	 */
	private final int RC_Login = 1, RC_Confirm = 2;
	private final int Msg_PostFail = 0, Msg_PostSucc = 1;
	/**
	 * All what-codes go to the one handler switch, so every value here must differ from the others
	 * and from Msg_PostFail and Msg_PostSucc.
	 */
	private static final int MSG_AddUserScoreSucc = 2, MSG_AddUserScoreFail = 3,
			MSG_LoadUserInfoSucc = 4, MSG_GetScoreSucc = 5,
			MSG_GetScoreFail = 6, MSG_ScrollBottom = 7,
			MSG_LoadUserInfoFail = 8;
	/**
	 * Cost of one question, copied from appState.getAskScore() on MSG_GetScoreSucc. It stays 0
	 * until then, and SetRemark shows a blank cost while it is 0.
	 */
	private int SpeedPoint = 0;
	/**
	 * Blocks the post button while true; it is cleared on either post message and on any
	 * RC_Confirm result.
	 */
	private boolean isPosting = false;
	private ProgressDialog processDialog;
	/**
	 * Filled either from MainTab.constList or by loadScoreNotEnough. CheckPoint substitutes
	 * built-in text when it is still empty.
	 */
	private String mScoreNotEnoughRemark = "";
	private Handler scrollBottom = new Handler();
	/**
	 * Collapses repeated clicks and focus changes into one pending scroll; the posted runnable
	 * clears it.
	 */
	private boolean mIsScrolling = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.post_question2);
		TraceSystem.addTrace(this, "");

		toolSystem = new ToolSystem();
		Util.hideSoftInput(this);
		intent = this.getIntent();

		llAllContent = (LinearLayout) findViewById(R.id.llAllContent);

		// 对话框区域
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("正在处理中...");

		// 积分提示
		if (MainTab.constList != null && MainTab.constList.size() > 0) {
			// The first item whose PNo is 111600 supplies the low-score text. If a non-empty list
			// has no such item, the text stays empty and CheckPoint's default applies.
			for (ConstContentItem item : MainTab.constList) {
				if (item.getPNo() == 111600) {
					mScoreNotEnoughRemark = item.getContent();
					break;
				}
			}
		} else {
			// Only when the shared list is null or empty is the text fetched on a worker thread.
			Thread tHelp = new Thread(loadScoreNotEnough);
			tHelp.start();
		}

		userName = (TextView) findViewById(R.id.userName);
		title_remark = (TextView) findViewById(R.id.title_remark);
		if (title_remark != null) {
			// Html.fromHtml renders the red asterisk that String.format inserts into the
			// resource's placeholder.
			title_remark.setText(Html.fromHtml(String.format(getText(
					R.string.post_question_subject_remark).toString(),
					"<font color=\"red\">*</font> ")));
		}

		// 返回
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any typed title or content routes through the confirm dialog, the same rule
				// onKeyDown applies to the back key.
				if (content.getText().toString().length() > 0
						|| title.getText().length() > 0) {
					dialog();
				} else {
					PostQuestion.this.finish();
					PostQuestion.this.overridePendingTransition(0,
							R.anim.left2right);
				}
			}
		});

		// 搜索
		search = (Button) findViewById(R.id.search);
		search.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(PostQuestion.this, Search.class);
				startActivity(intent);
				PostQuestion.this.overridePendingTransition(
						R.anim.right2left, R.anim.hold);
			}
		});

		// 设置
		set = (Button) findViewById(R.id.set);
		set.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(PostQuestion.this, Set.class);
				startActivity(intent);
				PostQuestion.this.overridePendingTransition(
						R.anim.right2left, R.anim.hold);
			}
		});

		// 登录按钮
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				intent = new Intent(PostQuestion.this, Login.class);
				// Started for a result so that RC_Login in onActivityResult can refresh the login
				// state and the balance.
				startActivityForResult(intent, RC_Login);
				PostQuestion.this.overridePendingTransition(
						R.anim.right2left, R.anim.hold);
			}
		});
		// 律师列表
		btnLawyer = (Button) findViewById(R.id.btnLawyer);
		btnLawyer.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				intent = new Intent(PostQuestion.this, LawyerList.class);
				startActivity(intent);
				PostQuestion.this.overridePendingTransition(
						R.anim.right2left, R.anim.hold);
			}

		});

		// 读取Appstate
		appState = (MyApp) getApplicationContext();

		btn_post = (Button) findViewById(R.id.btn_post);
		btn_add_point = (Button) findViewById(R.id.btn_add_point);
		content = (EditText) findViewById(R.id.content);
		title = (EditText) findViewById(R.id.subject);
		scroll = (ScrollView) findViewById(R.id.scroll);
		// Click and focus listeners both trigger the scroll; a click also covers tapping a field
		// that already has focus, where no focus change fires.
		title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mIsScrolling) {
					mIsScrolling = true;
					scrollBottom();
				}
			}
		});
		content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mIsScrolling) {
					mIsScrolling = true;
					scrollBottom();
				}
			}
		});
		title.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && !mIsScrolling) {
					mIsScrolling = true;
					scrollBottom();
				}
			}
		});
		content.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && !mIsScrolling) {
					mIsScrolling = true;
					scrollBottom();
				}
			}
		});
		remark = (TextView) findViewById(R.id.remark);
		remark.setVisibility(View.GONE);

		btn_add_point.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(PostQuestion.this, Point.class);
				Bundle buddle = new Bundle();
				// Passes showBack=true in the extras to Point.
				buddle.putBoolean("showBack", true);
				intent.putExtras(buddle);
				startActivity(intent);
				PostQuestion.this.overridePendingTransition(
						R.anim.right2left, R.anim.hold);
			}
		});

		btn_post.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The checks run in this order: title, content, login, a post in progress, then
				// score; the first one that fails stops the chain.
				mTitle = title.getText().toString();
				if (mTitle.length() < 1) {
					Toast.makeText(PostQuestion.this, "必须输入标题！",
							Toast.LENGTH_SHORT).show();
				} else {
					mContent = content.getText().toString();
					if (mContent.length() < 1) {
						Toast.makeText(PostQuestion.this, "必须输入内容！",
								Toast.LENGTH_SHORT).show();
					} else {
						userPNo = appState.getPNo();
						if (userPNo < 1) {
							Toast.makeText(PostQuestion.this,
									"必须登录才能提问！", Toast.LENGTH_SHORT).show();

							// The login screen is started for a result, so returning logged in
							// refreshes the state without reopening this screen.
							intent = new Intent(PostQuestion.this, Login.class);
							startActivityForResult(intent, RC_Login);
						} else {
							if (isPosting) {
								Toast.makeText(PostQuestion.this,
										"正在处理之前的提交，请稍后再提交！",
										Toast.LENGTH_SHORT).show();
							} else if (CheckPoint()) {
								openConfirm();
							}
						}
					}
				}
			}
		});

		userPNo = appState.getPNo();
		// When logged in, the progress dialog opens here and closes when a handler message from
		// the threads started in onResume arrives.
		if (userPNo < 1) {
			Toast.makeText(this, "必须登录才能提问！", Toast.LENGTH_SHORT).show();
			SetUserInfo(false);
		} else {
			SetUserInfo(true);
			processDialog.show();
		}
	}

	private void scrollBottom() {
		// Waits 400 ms, then scrolls by the content height minus the viewport height, clamped at
		// 0. For example, 1500 - 900 scrolls by 600, while 700 - 900 gives -200, which becomes 0.
		scrollBottom.postDelayed(new Runnable() {
			@Override
			public void run() {
				int nHeight = llAllContent.getMeasuredHeight()
						- scroll.getHeight();
				if (nHeight < 0) {
					nHeight = 0;
				}
				scroll.scrollBy(0, nHeight);
				// Clearing the flag lets the next click or focus schedule another scroll.
				mIsScrolling = false;
			}
		}, 400);

	}

	private void openConfirm() {// 显示提交对话框
		// A local intent is used, so the intent field that later goes to setResult is left
		// unchanged.
		Intent intent = new Intent(PostQuestion.this, QuestionPostConfirm.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", mTitle);
		bundle.putString("content", mContent);
		// 问评类型，1:提问
		bundle.putInt("confirmType", 1);
		bundle.putInt("userPNo", userPNo);
		intent.putExtras(bundle);
		startActivityForResult(intent, RC_Confirm);
		PostQuestion.this.overridePendingTransition(R.anim.right2left,
				R.anim.hold);
	}

	private void SetUserInfo(boolean bLogined) {
		// Logged in shows the lawyer button and login name; logged out shows the login button.
		// userName is null-checked in both branches.
		if (bLogined) {
			btnLogin.setVisibility(View.GONE);
			btnLawyer.setVisibility(View.VISIBLE);
			if (userName != null) {
				userName.setVisibility(View.VISIBLE);
				userName.setText("登录名：" + appState.getLoginName());
			}
		} else {
			btnLogin.setVisibility(View.VISIBLE);
			btnLawyer.setVisibility(View.GONE);
			if (userName != null) {
				userName.setVisibility(View.GONE);
				userName.setText("");
			}
		}
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so every case runs
	 * on the UI thread and may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_PostFail:
				isPosting = false;
				Toast.makeText(PostQuestion.this, "提交失败，请重试。",
						Toast.LENGTH_SHORT).show();
				break;
			case Msg_PostSucc:
				// The balance is deducted locally without a reload; for example, 50 minus a
				// SpeedPoint of 10 leaves 40.
				mAccountScore -= SpeedPoint;// 自动减少分数
				Toast.makeText(PostQuestion.this,
						"提交成功！我们将尽快回复你的问题！在“我的咨询”中查看回复结果",
						Toast.LENGTH_LONG).show();

				isPosting = false;
				// Returns the intent field, which holds the last intent assigned by a click
				// handler, or by getIntent() in onCreate.
				setResult(RESULT_OK, intent);
				PostQuestion.this.finish();
				PostQuestion.this.overridePendingTransition(0,
						R.anim.left2right);
				break;
			case MSG_AddUserScoreSucc:// 增加积分成功
				Toast.makeText(PostQuestion.this,
						"成功增加" + msg.obj + "个积分！", Toast.LENGTH_SHORT).show();
				// msg.obj carries the amount added; the balance is then reloaded on a worker
				// thread.
				processDialog.show();
				Thread t = new Thread(run_LoadUserInfo);
				t.start();
				break;
			case MSG_AddUserScoreFail:
				Toast.makeText(PostQuestion.this, "增加积分失败！",
						Toast.LENGTH_SHORT).show();
				processDialog.dismiss();
				break;
			case MSG_LoadUserInfoSucc:
				UserInfo user = (UserInfo) msg.obj;
				int nPoint = user.getScore();
				// Replaces the -1 sentinel, so later remarks and CheckPoint use the real balance.
				mAccountScore = nPoint;// 记录当前积分
				SetRemark(String.valueOf(nPoint));
				btn_add_point.setVisibility(View.VISIBLE);
				processDialog.dismiss();
				break;
			case MSG_GetScoreSucc:// 查询现在的积分
				// The remark is refreshed with whatever balance is known at this point, or blank
				// if it is not loaded yet.
				SpeedPoint = appState.getAskScore();
				SetReamrk();
				break;
			case MSG_GetScoreFail:// 查询现在的积分
				Toast.makeText(PostQuestion.this, "查询用户积分失败！",
						Toast.LENGTH_LONG).show();
				break;
			case MSG_LoadUserInfoFail:
				processDialog.dismiss();
				Toast.makeText(PostQuestion.this, "获取积分失败，请重试！",
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			// Runs after every case, so any message closes the progress dialog.
			processDialog.dismiss();
		}
	};

	/**
	 * 显示最新的积分
	 */
	Runnable run_LoadUserInfo = new Runnable() {
		@Override
		public void run() {
			try {
				ResultData result = manUser.getUserInfo(userPNo);

				if (result.isSucc()) {
					UserInfo user = (UserInfo) result.getData();
					Message msg = new Message();
					msg.obj = user;
					msg.what = MSG_LoadUserInfoSucc;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(MSG_LoadUserInfoFail);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Expects at least four values from getAllScore, stored in the order ask, recommend-download,
	 * register and call-lawyer; a shorter array reports failure.
	 */
	private class GetScore extends Thread {
		public GetScore() {
		}

		public void run() {
			int[] result = toolSystem.getAllScore();
			if (result.length > 3) {
				appState.setAskScore(result[0]);
				appState.setRecommendDownloadScore(result[1]);
				appState.setRegisterScore(result[2]);
				appState.setCallLawyerScore(result[3]);

				handler.sendEmptyMessage(MSG_GetScoreSucc);
			} else {
				handler.sendEmptyMessage(MSG_GetScoreFail);
			}
		}
	}

	/**
	 * For example, SpeedPoint 10 and strPoint "40" show a cost of 10 and a balance of 40. A
	 * SpeedPoint of 0 or less leaves the cost blank.
	 */
	private void SetRemark(String strPoint) {
		remark.setText(Html
				.fromHtml("咨询一次<font color=\"red\">"
						+ (SpeedPoint > 0 ? SpeedPoint : "")
						+ "</font>积分<br />您目前有<font color=\"red\">" + strPoint
						+ "</font>积分"));
		remark.setVisibility(View.VISIBLE);
	}

	private void SetReamrk() {
		// A single space is shown instead of the -1 sentinel.
		if ((mAccountScore == -1)) {// 积分尚未读取
			SetRemark(" ");
		} else {
			SetRemark(String.valueOf(mAccountScore));
		}
	}

	/**
	 * 检测现有的积分是否足够
	 */
	private boolean CheckPoint() {
		// Only a balance below the cost fails: 5 against 10 opens the dialog, while 10 against 10
		// passes. The dialog's submit button still calls openConfirm, so a low balance warns but
		// never blocks.
		boolean bResult = true;
		int nPoint = mAccountScore;
		if (nPoint < SpeedPoint) {
			if (mScoreNotEnoughRemark.length() < 1) {
				mScoreNotEnoughRemark = "积分不够，但可以提问，建议还是免费充积分";
			}
			showMessageBox("积分提示", mScoreNotEnoughRemark);
			bResult = false;
		}
		return bResult;
	}

	private void showMessageBox(String title, String msg) {
		// The positive button opens Point to earn score, and the negative button continues
		// straight to openConfirm. Any exception while building the dialog is swallowed.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(title)
					.setMessage(msg)
					.setPositiveButton("免费充积分",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									intent = new Intent(PostQuestion.this,
											Point.class);
									startActivity(intent);
									PostQuestion.this
											.overridePendingTransition(
													R.anim.right2left,
													R.anim.hold);
								}
							})
					.setNegativeButton("提交",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// 直接提问
									openConfirm();
								}
							});
			builder.create().show();
		} catch (Exception e) {
		}
	}

	// 获取页面服务器提示
	Runnable loadScoreNotEnough = new Runnable() {
		// A cached value from getHistory is set first; when GetConstContent succeeds, it is
		// replaced by the parsed XML and saved under the same 111600 and 5000 arguments. The field
		// is written from this worker thread.
		public void run() {
			try {
				mScoreNotEnoughRemark = toolSystem.getHistory(111600, 5000,
						PostQuestion.this);
				ResultData score = toolSystem.GetConstContent(111600);
				if (score.isSucc()) {
					mScoreNotEnoughRemark = toolSystem.readContentXML(score
							.getData().toString());
					SaveToHistoryThread saveHistory = new SaveToHistoryThread(
							111600, 5000, mScoreNotEnoughRemark,
							PostQuestion.this);
					saveHistory.start();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		appState = (MyApp) getApplicationContext();
		userPNo = appState.getPNo();
		SetUserInfo(userPNo > 0);
		// 读取积分
		int nAskSocre = appState.getAskScore();
		// The score table is fetched only when the ask cost is not yet positive; otherwise the
		// success path runs directly with the cached cost.
		if (nAskSocre <= 0) {
			GetScore ts = new GetScore();
			ts.start();
		} else {
			handler.sendEmptyMessage(MSG_GetScoreSucc);
		}

		// 读取用户信息
		if (userPNo > 0) {
			// 显示最新的积分信息
			Thread t = new Thread(run_LoadUserInfo);
			t.start();
		}

		// Paired with StatService.onPause in onPause.
		StatService.onResume(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A login result acts only on RESULT_OK with a positive PNo. A confirmation result
		// finishes this screen on RESULT_OK and clears isPosting whatever the result.
		switch (requestCode) {
		case RC_Login:// 登录返回
			if (resultCode == RESULT_OK) {
				appState = (MyApp) getApplicationContext();
				userPNo = appState.getPNo();
				if (userPNo > 0) {// 有登录
					SetUserInfo(true);
					Thread t = new Thread(run_LoadUserInfo);
					t.start();
				}
			}
			break;
		case RC_Confirm:// 提交问题返回
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, intent);
				PostQuestion.this.finish();
			}
			isPosting = false;
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled (repeat count 0). Returning true stops the default
		// back handling from finishing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (content.getText().toString().length() > 0
					|| title.getText().length() > 0) {
				dialog();
			} else {
				PostQuestion.this.finish();
				PostQuestion.this.overridePendingTransition(0,
						R.anim.left2right);
			}
			// 已自行处理返回键，不再交给默认处理
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	protected void dialog() {
		// The positive button finishes the screen with the slide-out animation; the negative
		// button only closes the dialog. Exceptions while building the dialog are swallowed.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					PostQuestion.this);
			builder.setMessage("确定要退出咨询律师窗口吗？")
					.setTitle("提示")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									PostQuestion.this.finish();
									PostQuestion.this.overridePendingTransition(
											0, R.anim.left2right);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							});
			builder.create().show();
		} catch (Exception e) {
		}
	}
}
