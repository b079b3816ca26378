/*
 * Shows the points screen, where a signed-in user sees their score, earns points and opens the
 * related screens. Signed-out users see a login/register panel instead. Network work (sign-in
 * bonus, user info, score table, share text) runs on short-lived threads. Each thread posts a
 * message code to the shared handler, which updates views and the progress dialog on the UI
 * thread. A share started from the list sends its outcome back through the PlatformActionListener
 * callbacks at the end of the class. Those callbacks post to the same handler, which then grants
 * the share bonus once per share.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.ConstContentItem;
import com.sydara.dgwq.util.PointSourceItem;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveToHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserInfo;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.PointSourceListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Registers itself as the share listener through showShare, so share results come back to
 * onComplete, onCancel and onError.
 */
public class Point extends Activity implements PlatformActionListener {

	/**
	 * Message codes for handler; each value must be unique across every constant used as a case
	 * label in handleMessage, including Msg_AddScoreSucc and the MSG_Share codes, or the switch
	 * will not compile.
	 */
	private static final int MSG_AddUserScoreSucc = 1;
	private static final int MSG_AddUserScoreFail = 2;
	private static final int MSG_LoadUserInfoSucc = 3;
	private static final int MSG_SignScoreSucc = 4;
	private static final int MSG_SignScoreFail = 5;
	private static final int MSG_ShowAD = 6;
	private static final int MSG_HideAD = 7;
	private static final int MSG_GetScoreSucc = 8;
	private static final int MSG_LoadUserInfoFail = 9;
	private static final int MSG_Recommend = 10;
	private static final int MSG_ShareSucc = 111;
	private static final int MSG_ShareFail = 222;
	private static final int MSG_ShareStart = 333;
	private static final int MSG_ShareVerifyError = 444;
	/**
	 * Static so other classes can see whether a share was started from here; set true in
	 * run_Recommend and cleared in onDestroy.
	 */
	public static boolean ShareApping = false;

	/**
	 * Primary number of the signed-in user, refreshed from appState in onCreate, onResume, a sign
	 * click and a login result; values below 1 mean nobody is signed in.
	 */
	private int userPNo = 0;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult to tell a login result
	 * from a registration result.
	 */
	private final int RC_Login = 2;
	private final int RC_Reg = 4;
	/**
	 * Posted by run_AddShareScore; 11 and 12 avoid clashing with the MSG_ codes in the same
	 * switch.
	 */
	private final int Msg_AddScoreSucc = 11;
	private final int Msg_AddScoreFail = 12;

	private Button back, search, set, btn_add_point, share, log, btnLogin,
			btnReg, app2;
	private TextView remark, tvSign, tvCash, tvSpeed, tvLoginRemark, tvRank,
			tvLog;

	private MyApp appState;
	private UserSystem manUser;
	private PublicSystem manPublic;
	private ToolSystem toolSystem;

	private Intent intent, intentPre;

	private ListView lvGetPoint, lvGetPointCash;
	private List<PointSourceItem> itemsFree;
	private List<PointSourceItem> itemsCash;
	private PointSourceListAdapter adapterFree = null;
	private PointSourceListAdapter adapterCash = null;

	private SharedPreferences sharePre;

	private Bundle bundle;
	private LinearLayout llLogin, llContent;
	private String downUrl = "", content = "";

	private ProgressDialog processDialog;
	/**
	 * Ensures a share earns points at most once; run_Recommend resets it to false before each
	 * share and the MSG_ShareSucc branch sets it after starting the score thread.
	 */
	private boolean mAddScoreFlag = false;

	// 签到送积分
	Runnable run_SignScore = new Runnable() {
		public void run() {
			boolean succ = false;
			// Blocking server call, so this runnable only runs on a worker thread; the boolean is
			// turned into a message because views can only be touched on the handler's thread.
			succ = manUser.signScore(userPNo);
			if (succ) {
				handler.sendEmptyMessage(MSG_SignScoreSucc);
			} else {
				handler.sendEmptyMessage(MSG_SignScoreFail);
			}
		}
	};

	// 加载当前用户信息
	Runnable run_LoadUserInfo = new Runnable() {
		public void run() {
			try {
				UserInfo userInfo = null;
				// With no signed-in user nothing is loaded and no message is posted, so a dialog
				// shown beforehand stays up.
				if (userPNo >= 1) {
					ResultData resultData = manUser.getUserInfo(userPNo);
					if (resultData.isSucc()) {
						userInfo = (UserInfo) resultData.getData();
						Message m = new Message();
						m.obj = userInfo;
						m.what = MSG_LoadUserInfoSucc;
						handler.sendMessage(m);
					} else {
						handler.sendEmptyMessage(MSG_LoadUserInfoFail);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 检查是否显示广告
	Runnable run_CheckADShow = new Runnable() {
		public void run() {
			boolean show = false;
			// The answer only switches btn_add_point between visible and gone through MSG_ShowAD
			// and MSG_HideAD.
			show = manPublic.checkADShow(13);
			if (show) {
				handler.sendEmptyMessage(MSG_ShowAD);
			} else {
				handler.sendEmptyMessage(MSG_HideAD);
			}
		}
	};

	/**
	 * Built on the main thread during construction, so every message from the worker threads and
	 * share callbacks is handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_AddUserScoreSucc:// 加分成功
				Toast.makeText(Point.this, "成功增加" + msg.obj + "个积分",
						Toast.LENGTH_SHORT).show();
				// The dialog is shown again before reloading and is closed by MSG_LoadUserInfoSucc
				// or MSG_LoadUserInfoFail.
				processDialog.show();

				Thread loadThread = new Thread(run_LoadUserInfo);
				loadThread.start();
				break;
			case MSG_AddUserScoreFail:// 加分失败
				Toast.makeText(Point.this, "增加积分失败", Toast.LENGTH_SHORT).show();
				processDialog.dismiss();
				break;
			case MSG_SignScoreSucc:// 送积分成功
				Toast.makeText(Point.this, "送积分成功", Toast.LENGTH_SHORT).show();

				// Records today's date and the user who signed in the preferences that the sign
				// click reads, so a second attempt by the same user on the same day is refused
				// locally without a server call.
				Date dt = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); // 需要格式的目标字符
				String donghuaDate_ = dateFormat.format(dt);// 格式化后的日期，类型为String
				SharedPreferences.Editor shareSign = Point.this.getSharedPreferences(
						"WorkerRight", Context.MODE_PRIVATE).edit();
				shareSign.putString("Sign_Date", donghuaDate_);
				shareSign.putInt("Sign_UserPNo", userPNo);
				shareSign.commit();
				processDialog.show();

				Thread loadThreadSign = new Thread(run_LoadUserInfo);
				loadThreadSign.start();
				break;
			case MSG_SignScoreFail:// 送积分失败
				Toast.makeText(Point.this, "一天只能送一次积分，明天再来吧",
						Toast.LENGTH_SHORT).show();
				processDialog.dismiss();
				break;
			case MSG_LoadUserInfoSucc:// 获取用户信息成功
				UserInfo userInfoSucc = (UserInfo) msg.obj;

				// The new score feeds setRemark, and the remark and share button become visible
				// only after a successful load.
				int nPoint = userInfoSucc.getScore();

				setRemark(nPoint);
				remark.setVisibility(View.VISIBLE);
				share.setVisibility(View.VISIBLE);
				processDialog.dismiss();
				break;
			case MSG_LoadUserInfoFail:// 获取用户信息失败
				processDialog.dismiss();
				break;
			case MSG_ShowAD:// 显示广告
				btn_add_point.setVisibility(View.VISIBLE);
				break;
			case MSG_HideAD:// 隐藏广告
				btn_add_point.setVisibility(View.GONE);
				break;
			case MSG_GetScoreSucc:
				int nRegScore = appState.getRegisterScore();
				// The layout text's newlines become <br /> because Html.fromHtml ignores raw line
				// breaks; its format placeholder receives the registration score wrapped in red
				// font tags.
				tvLoginRemark.setText(Html.fromHtml(String.format(getText(
						R.string.login_remark).toString().replace("\n", "<br />"),
						"<font color='red'>" + nRegScore + "</font>")));
				tvLoginRemark.setVisibility(View.VISIBLE);

				// 刷新积分来源数据
				refreshFreeList();
				break;
			case MSG_Recommend:
				processDialog.dismiss();
				break;
			case Msg_AddScoreSucc:// 分享加分成功，重新加载用户信息
				Thread loadThreadShare = new Thread(run_LoadUserInfo);
				loadThreadShare.start();
				break;
			case MSG_ShareSucc:
				// Both onComplete and this handler could see repeated success messages; the flag
				// check lets only the first start run_AddShareScore.
				synchronized (this) {
					if (!mAddScoreFlag) {
						// 如果已分享则增加积分
						Thread tAdd = new Thread(run_AddShareScore);
						tAdd.start();

						mAddScoreFlag = true;
						System.out.println("Point Add Score");
					}
				}
				break;
			case MSG_ShareFail:
				Toast.makeText(Point.this,
						getText(R.string.msg_share_fail), Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_ShareVerifyError:
				Toast.makeText(Point.this,getText(R.string.msg_share_auth_fail),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	// 推广的线程
	Runnable run_Recommend = new Runnable() {
		public void run() {
			try {
				// 设置下载地址
				downUrl = appState.getRecommendDownloadUrl();
				// Download URL is taken from appState, then from the local cache, then from a
				// built-in default, and the result is written back to appState so later calls skip
				// the lookup.
				if (downUrl == null || downUrl.length() < 1) {
					downUrl = toolSystem.GetStringFromCache(Point.this,
							"Recommend_Down_URL", "");
					if (downUrl == null || downUrl.length() < 1) {
						// 默认固定链接
						downUrl = "http://www.app-download.example/m/download/";
					}
					appState.setRecommendDownloadUrl(downUrl);
				}

				// 设置分享的内容
				String preContent = "";
				// Share text is cached in appState after the first lookup; an empty cached value
				// forces the lookup again.
				if (appState.getRecommendContent().length() > 0) {
					preContent = appState.getRecommendContent();
				} else {
					// The labeled block lets the loop stop at the first item with number 111200;
					// if none matches, preContent stays empty.
					findWrong: if (MainTab.constList != null
							&& MainTab.constList.size() > 0) {
						ConstContentItem constContItem;
						int clPNo;
						for (Iterator<ConstContentItem> it = MainTab.constList
								.iterator(); it.hasNext();) {
							constContItem = it.next();

							clPNo = constContItem.getPNo();
							if (clPNo == 111200) {
								preContent = constContItem.getContent();
								break findWrong;
							}
						}
					} else {
						// With no cached list, the text is fetched from the server; on success it
						// is saved to history in the background, and on failure the saved history
						// copy is used.
						ResultData resultData = null;

						resultData = toolSystem
								.GetConstContent(111200);
						if (resultData.isSucc()) {
							String strResultXML = resultData.getData()
									.toString();
							preContent = toolSystem
									.readContentXML(strResultXML);

							// 异步保存到历史记录
							SaveToHistoryThread sth = new SaveToHistoryThread(
									111200,
									5000,
									preContent, Point.this);
							sth.start();
						} else {
							preContent = toolSystem.getHistory(
									111200,
									5000,
									Point.this);
						}
					}
					appState.setRecommendContent(preContent);
				}

				// downUrl is replaced here, so the shared link is the QQ download URL, while the
				// URL resolved above only ends up stored in appState.
				downUrl = appState.getQQDownloadUrl();
				content = preContent + downUrl;
				// Clearing the flag lets the coming share earn points once; setAddShareScore marks
				// the app-wide state as well.
				mAddScoreFlag = false;
				appState.setAddShareScore(true);

				// 标题
				String title = "分享“" + getText(R.string.app_name) + "”应用-点击下载";
				// 设置分享内容
				ShareApping = true;
				showShare(true, null, title, content,downUrl);

				// After a short pause MSG_Recommend is posted, which closes the progress dialog.
				Thread.sleep(800);// 延迟
				handler.sendEmptyMessage(MSG_Recommend);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/*
	 * 为分享增加积分
	 */
	Runnable run_AddShareScore = new Runnable() {
		public void run() {
			// 送积分
			boolean succ = manUser.shareScore(appState.getPNo());
			if (succ) {
				handler.sendEmptyMessage(Msg_AddScoreSucc);
			} else {
				handler.sendEmptyMessage(Msg_AddScoreFail);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which otherwise throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.point3);

		TraceSystem.addTrace(Point.this, "");

		sharePre = getSharedPreferences("WorkerRight", Context.MODE_PRIVATE);
		intentPre = getIntent();
		bundle = intentPre.getExtras();
		boolean showBack = false;
		// Callers may pass a showBack extra; without extras the back button stays hidden.
		if (bundle != null) {
			showBack = bundle.getBoolean("showBack", false);
		}

		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");
		// 获取全局变量
		appState = ((MyApp) getApplicationContext());
		manUser = new UserSystem();
		manPublic = new PublicSystem();
		toolSystem = new ToolSystem();

		llLogin = (LinearLayout) findViewById(R.id.llLogin);
		llContent = (LinearLayout) findViewById(R.id.llContent);

		// 顶部菜单：返回功能
		back = (Button) findViewById(R.id.back);
		back.setVisibility(showBack ? View.VISIBLE : View.GONE);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Point.this.finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		// 顶部菜单：搜索功能
		search = (Button) findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(Point.this, Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		// 顶部菜单：设置功能
		set = (Button) findViewById(R.id.set);
		set.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(Point.this, Set.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		btn_add_point = (Button) findViewById(R.id.btn_add_point);
		remark = (TextView) findViewById(R.id.remark);
		tvLoginRemark = (TextView) findViewById(R.id.tvLoginRemark);
		tvCash = (TextView) findViewById(R.id.tvCash);
		tvSpeed = (TextView) findViewById(R.id.tvSpeed);
		tvSign = (TextView) findViewById(R.id.tvSign);
		btn_add_point.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(Point.this, PointSourceList.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
				AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
			}
		});
		app2 = (Button) findViewById(R.id.app2);
		app2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		// Hidden straight after its listener is set, so it is never shown from this screen.
		app2.setVisibility(View.GONE);
		share = (Button) findViewById(R.id.share);
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(Point.this, RecommendDownload.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
				AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
			}
		});
		log = (Button) findViewById(R.id.log);
		log.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(Point.this, PointLog.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
				AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
			}
		});

		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openLogin();
			}
		});

		btnReg = (Button) findViewById(R.id.btnReg);
		btnReg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Point.this, Register.class);
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				startActivityForResult(intent, RC_Reg);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
				AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
			}
		});

		tvRank = (TextView) findViewById(R.id.tvRank);
		tvRank.setText(Html.fromHtml("<u>"
				+ getText(R.string.title_score_rank).toString() + "</u>"));
		tvRank.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(Point.this, UserTopScoreList.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
				AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
			}
		});

		tvLog = (TextView) findViewById(R.id.tvLog);
		tvLog.setText(Html.fromHtml("<u>"
				+ getText(R.string.title_score_log).toString() + "</u>"));
		tvLog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(Point.this, PointLog.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
				AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
			}
		});

		lvGetPoint = (ListView) findViewById(R.id.lvGetPoint);
		// itemsFree must exist before the adapter is built, because the adapter and the click
		// listener read that same list.
		setFreeListData();
		adapterFree = new PointSourceListAdapter(Point.this, itemsFree);
		lvGetPoint.setAdapter(adapterFree);
		lvGetPoint.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// 用户选择某个来源后，根据其类型打开对应的窗口

				PointSourceItem psItem = itemsFree.get(pos);
				// typeID, not position, picks the action: 1 sign-in bonus, 2 and 3 open other
				// screens, 5 starts a share; other values do nothing.
				int typeID = psItem.getTypeID();
				switch (typeID) {
				case 1:// 签到
					userPNo = appState.getPNo();
					if (userPNo < 1) {
						Toast.makeText(Point.this, "必须登录才能送积分",
								Toast.LENGTH_SHORT).show();
						openLogin();
					} else {
						// 判断是否已送积分，如果已送则不允许送积分
						Date dt = new Date();
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyy-MM-dd"); // 需要格式的目标字符
						String donghuaDate_ = dateFormat.format(dt);// 格式化后的日期，类型为String
						// Refused only when both date and user match; for example a record for
						// user 7 today still lets user 8 sign.
						String lastSignDate = sharePre.getString("Sign_Date", "");
						int lastSignUserPNo = sharePre.getInt("Sign_UserPNo", 0);
						if (lastSignDate.equalsIgnoreCase(donghuaDate_)
								&& lastSignUserPNo == userPNo) {
							Toast.makeText(Point.this, "一天只能送一次积分，明天再来吧",
									Toast.LENGTH_SHORT).show();
						} else {
							// 调用后台线程送积分
							processDialog.show();
							Thread signThread = new Thread(run_SignScore);
							signThread.start();
						}
					}
					break;
				case 2:// 推广软件
					intent = new Intent(Point.this, RecommendDownload.class);
					startActivity(intent);
					overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				case 5:// 分享到QQ等社交平台
					Thread thread = new Thread(run_Recommend);
					thread.start();
					break;
				case 3:
					intent = new Intent(Point.this, PointSourceList.class);
					startActivity(intent);
					overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				default:
					break;
				}
			}
		});

		lvGetPointCash = (ListView) findViewById(R.id.lvGetPointCash);
		setCashListData();
		adapterCash = new PointSourceListAdapter(Point.this, itemsCash);
		lvGetPointCash.setAdapter(adapterCash);
		lvGetPointCash.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// 用户选择某个来源后，根据其类型打开对应的窗口

				PointSourceItem psItem = itemsCash.get(pos);
				// Only type 4 opens the cash screen; setCashListData adds just that one item.
				int typeID = psItem.getTypeID();
				switch (typeID) {
				case 4:// 现金兑换
					intent = new Intent(Point.this, PointCashList.class);
					startActivity(intent);
					overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				default:
					break;
				}
			}
		});

		// 获取当前登录用户的积分信息
		userPNo = appState.getPNo();
		// The dialog is closed when the user info load started in onResume posts its result.
		if (userPNo >= 1) {
			processDialog.show();
		}
	}

	private void openLogin() {
		openLogin("", "");
	}

	/**
	 * Fills the shared bundle field with the given credentials, empty strings when called without
	 * arguments, so Login can prefill its form; the result arrives in onActivityResult under
	 * RC_Login.
	 */
	private void openLogin(String userName, String pwd) {
		// 转向到登录页面
		Intent intent = new Intent(Point.this, Login.class);
		bundle = new Bundle();
		bundle.putString("username", userName);
		bundle.putString("password", pwd);
		intent.putExtras(bundle);
		startActivityForResult(intent, RC_Login);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}

	/**
	 * onResume also runs after a restart, so a second load may start.
	 */
	protected void onRestart() {
		super.onRestart();

		// 首先加载当前用户的最新信息
		Thread loadThread = new Thread(run_LoadUserInfo);
		loadThread.start();
	}

	/**
	 * Builds the score line as HTML with two links, 'log' and 'top', and a negative point count
	 * shows as blank. Each URLSpan is replaced by a MyURLSpan so a tap opens an in-app screen
	 * instead of a URL; any exception leaves the text as first set.
	 */
	private void setRemark(int point) {
		try {
			remark.setText(Html
					.fromHtml("已获取 <a href='log'><font color=\"red\" size=\"18\">"
							+ (point >= 0 ? point : "")
							+ "</font></a> 个积分-<a href='top'><font color='#FF8A00'>排名</font></a>"));
			// Without LinkMovementMethod the TextView would not deliver taps to the clickable
			// spans.
			remark.setMovementMethod(LinkMovementMethod.getInstance());
			CharSequence text = remark.getText();
			if (text instanceof Spannable) {
				int end = text.length();
				Spannable sp = (Spannable) remark.getText();
				URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
				ForegroundColorSpan[] colors = sp.getSpans(0, end,
						ForegroundColorSpan.class);
				SpannableStringBuilder style = new SpannableStringBuilder(text);
				// clearSpans also removes the colour spans made by Html.fromHtml, so the second
				// loop copies them back over the same ranges.
				style.clearSpans();
				for (URLSpan url : urls) {
					MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
					style.setSpan(myURLSpan, sp.getSpanStart(url),
							sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				for (ForegroundColorSpan color : colors) {
					style.setSpan(
							new ForegroundColorSpan(color.getForegroundColor()),
							sp.getSpanStart(color), sp.getSpanEnd(color),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				remark.setText(style);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Runs on every return to the screen: it chooses the login panel or the content panel from the
	 * current user, reloads user info if signed in, and loads the score table only if the
	 * registration score is still 0 or less.
	 */
	protected void onResume() {
		super.onResume();

		// 判断是否需要显示登录窗体
		userPNo = appState.getPNo();
		if (userPNo < 1) {
			llLogin.setVisibility(View.VISIBLE);
			llContent.setVisibility(View.GONE);
		} else {
			llLogin.setVisibility(View.GONE);
			llContent.setVisibility(View.VISIBLE);

			// 首先加载当前用户的最新信息
			Thread loadThread = new Thread(run_LoadUserInfo);
			loadThread.start();
		}

		int nRegScore = appState.getRegisterScore();
		if (nRegScore <= 0) {
			GetScore ts = new GetScore();
			ts.start();
		} else {
			handler.sendEmptyMessage(MSG_GetScoreSucc);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {// 判断是否按下BACK键
			this.finish();// 结束当前页面
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clears the static share flag so it does not outlive this screen.
		ShareApping = false;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful login reloads the score with the dialog shown; registration instead reopens
		// login with the new username and password returned by Register.
		if (requestCode == RC_Login) {
			if (resultCode == RESULT_OK) {
				appState = (MyApp) getApplicationContext();// 获取全局变量

				Bundle b = data.getExtras();
				boolean isLogined = b.getBoolean("isLogined", false);
				if (isLogined) {

					// 获取当前登录用户的积分信息
					userPNo = appState.getPNo();

					processDialog.show();
					Thread thread = new Thread(run_LoadUserInfo);
					thread.start();
				}
			}
		} else if (requestCode == RC_Reg) {
			if (resultCode == RESULT_OK) {
				Bundle b = data.getExtras();

				String strUserName = b.getString("userName");
				String strPwd = b.getString("password");

				// 转向到登录页面
				openLogin(strUserName, strPwd);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Fetches the score table; the first four entries are stored in order as ask, recommend
	 * download, register and call-lawyer scores, then MSG_GetScoreSucc is posted. Fewer than four
	 * entries post nothing, so the login remark stays hidden.
	 */
	private class GetScore extends Thread {

		public GetScore() {
		}

		@Override
		public void run() {
			int[] scores = toolSystem.getAllScore();
			if (scores.length > 3) {
				appState.setAskScore(scores[0]);
				appState.setRecommendDownloadScore(scores[1]);
				appState.setRegisterScore(scores[2]);
				appState.setCallLawyerScore(scores[3]);

				handler.sendEmptyMessage(MSG_GetScoreSucc);
			}

		}

	}

	// 初始化免费积分来源列表
	private void setFreeListData() {
		// Builds three items in order: type 1 sign-in, type 5 social share and type 2 recommend.
		itemsFree = new ArrayList<PointSourceItem>();

		int score = appState.getRecommendDownloadScore();

		PointSourceItem psItem = new PointSourceItem();
		psItem.setTypeID(1);
		psItem.setTitle(getText(R.string.score_sign_title).toString());
		psItem.setRemark(getText(R.string.score_sign_remark).toString());
		psItem.setNextResourceID(R.drawable.add_point);
		itemsFree.add(psItem);

		PointSourceItem psItem2 = new PointSourceItem();
		psItem2.setTypeID(5);
		psItem2.setTitle(getText(R.string.score_share2_title).toString());
		// Remarks for the share items are filled only when the score is already known; otherwise
		// refreshFreeList fills them once MSG_GetScoreSucc arrives.
		if (score > 0) {
			psItem2.setRemark(String.format(getText(R.string.score_share2_remark)
					.toString(), score));
		}
		itemsFree.add(psItem2);

		PointSourceItem psItem3 = new PointSourceItem();
		psItem3.setTypeID(2);
		psItem3.setTitle(getText(R.string.score_share_title).toString());
		if (score > 0) {
			psItem3.setRemark(String.format(getText(R.string.score_share_remark)
					.toString(), score));
		}
		itemsFree.add(psItem3);
	}

	/**
	 * Holds the single type 4 item handled by the cash list click listener.
	 */
	private void setCashListData() {
		itemsCash = new ArrayList<PointSourceItem>();

		PointSourceItem psItem = new PointSourceItem();
		psItem.setTypeID(4);
		psItem.setTitle(getText(R.string.score_cash_title).toString());
		psItem.setRemark(getText(R.string.score_cash_remark).toString());

		itemsCash.add(psItem);
	}

	private void refreshFreeList() {
		// Returns early when there is no list or no positive score; for a score of 5, types 2 and
		// 5 get their remark strings formatted with 5 and the adapter is told to redraw.
		if (itemsFree == null || itemsFree.size() < 1)
			return;

		int score = appState.getRecommendDownloadScore();
		if (score < 1)
			return;

		for (PointSourceItem psi : itemsFree) {
			if (psi.getTypeID() == 2) {
				psi.setRemark(String.format(getText(R.string.score_share_remark)
						.toString(), score));
			} else if (psi.getTypeID() == 5) {
				psi.setRemark(String.format(getText(R.string.score_share2_remark).toString(),
						score));
			}
		}

		if (adapterFree != null) {
			adapterFree.notifyDataSetChanged();
		}
	}

	private void showShare(boolean silent, String platform, String title,
			String content, String url) {
		// Passes this activity both as context and as the PlatformActionListener; run_Recommend
		// calls it with silent true and no platform.
		Util.showShare(silent, platform, title, content, url, this, this);
	}

	/**
	 * Dispatches on the href set in setRemark: 'log' opens PointLog, 'top' opens UserTopScoreList,
	 * compared ignoring case; any other value does nothing.
	 */
	private class MyURLSpan extends ClickableSpan {

		private String mURL;

		MyURLSpan(String url) {
			mURL = url;
		}

		@Override
		public void onClick(View widget) {
			if (mURL.equalsIgnoreCase("log")) {
				intent = new Intent(Point.this, PointLog.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
				AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
			} else if (mURL.equalsIgnoreCase("top")) {
				intent = new Intent(Point.this, UserTopScoreList.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
				AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
			}
		}
	}

	@Override
	public void onCancel(Platform platform, int action) {
		// Cancel and error both post MSG_ShareFail with the platform as obj, so the user sees the
		// same failure toast.
		Message msg = handler.obtainMessage(MSG_ShareFail, platform);
		handler.sendMessage(msg);

		System.out.println("Point onCancel");
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> values) {
		// Success goes through the handler, where mAddScoreFlag limits the bonus to one per share.
		Message msg = handler.obtainMessage(MSG_ShareSucc, platform);
		handler.sendMessage(msg);

		System.out.println("Point onComplete");
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		Message msg = handler.obtainMessage(MSG_ShareFail, platform);
		handler.sendMessage(msg);

		System.out.println("Point onError");
	}
}
