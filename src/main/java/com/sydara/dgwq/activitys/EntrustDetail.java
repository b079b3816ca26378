/*
 * Shows the details of one entrust record, whose number arrives as the "pno" extra, together with
 * its notified lawyers and attached images. onCreate wires the views, registers a broadcast
 * receiver and starts run_GetData on a worker thread, which posts Msg_BindData to the main-thread
 * handler. The handler then fills the views, binds the lawyer list by posting Msg_GetLawyerSucc,
 * binds the image grid and starts clearing the record's new flag. A timer thread advances a shared
 * clock every 10 seconds, recomputes each lawyer's relative accept time and posts Msg_RefreshTime
 * so the adapter redraws. A broadcast reloads the lawyer list through run_LawyerList, and worker
 * threads hand results to the handler through the dataEntrust, listLawyer and listImage fields.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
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
import com.sydara.dgwq.tool.BitmapTool;
import com.sydara.dgwq.util.EntrustData;
import com.sydara.dgwq.util.EntrustImageItem;
import com.sydara.dgwq.util.EntrustItem;
import com.sydara.dgwq.util.EntrustSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.EntrustImageViewListAdapter;
import com.sydara.dgwq.wradapter.EntrustLawyerListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EntrustDetail extends Activity {
	private ProgressDialog processDialog;
	private MyApp appState;
	private LinearLayout llAllContent, llAll, llQuestion, llImageLoading;
	private DataReceiver dataReceiver;
	private ProgressBar pbLoadAccept;
	private TextView tvTitle, tvContent, tvCreateDate, tbNoLawyer,
			tvRelationQuestionTitle, tvRelationQuestionContent,
			tvReplyContent, tvReplyDate, tvHappenPosition, tvUserName,
			tvTypeName, tvStatusName, tvName;
	private GridView noScrollgridview;
	private ImageView ivAddress, ivQuestionDetail;
	private ScrollView scroll;
	private ListViewForScrollView lvLawyer;
	private EntrustImageViewListAdapter adapter;
	private EntrustLawyerListAdapter adapterLawyer;
	private Button back;
	private Intent intent;
	private Bundle bundle;
	/**
	 * Record number read from the "pno" extra; used for the detail fetch, new-flag removal and
	 * lawyer-list reloads.
	 */
	private int mPNo = 0;
	private String mKeyPattern = "";
	/**
	 * Message codes handled by the handler; a code with no case, such as Msg_GetImageListFail,
	 * falls to default and does nothing.
	 */
	private final int Msg_GetQuestionSucc = 3, Msg_BindData = 10, Msg_Error = -1,
			Msg_InsertReadLogSucc = 11, Msg_GetCommentSucc = 12,
			Msg_PostCommentSucc = 13, Msg_PostCommentFail = 14,
			Msg_SetReplyReadFlagSucc = 15, Msg_GetImageListSucc = 16,
			Msg_GetImageListFail = 17, Msg_GetLawyerSucc = 18, Msg_GetLawyerFail = 19;
	/**
	 * Request code for opening a lawyer entry; onActivityResult only acts on results carrying this
	 * code.
	 */
	private final int RC_View = 1;// 查看结果请求代码
	/**
	 * Used as the message code the timer posts, not as the timer period, which is the literal
	 * 10000 ms in onCreate.
	 */
	private static final int Msg_RefreshTime = 1000;// 刷新时间
	private Handler scrollBottom = new Handler();
	private boolean mIsScrolling = false, isPostingComment = false;
	/**
	 * Image paths joined with "||", built by getFiles.
	 */
	private String mFiles = "";//图片列表文件
	private List<EntrustImageItem> listImage; // 图片列表
	private List<EntrustItem> listLawyer; // 律师列表
	private EntrustSystem manEntrust;
	/**
	 * Reference clock for relative accept times: starts at device time, is replaced by server time
	 * in SetCurrentTime and gains 10000 ms per timer tick.
	 */
	private long mCurrentTime = new Date().getTime();
	/**
	 * Set by the run_GetData worker and null until a load succeeds; the question click and
	 * DataReceiver check it before use.
	 */
	private EntrustData dataEntrust;
	/**
	 * Toggled by the arrow; llQuestion keeps its layout visibility until the first toggle calls
	 * setQuestionVisible.
	 */
	private boolean isShowQuestion = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.entrust_detail);
		manEntrust = new EntrustSystem();
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("正在处理中...");
		// 控件初始化
		scroll = (ScrollView) findViewById(R.id.scroll);
		llAllContent = (LinearLayout) findViewById(R.id.llAllContent);
		llAll = (LinearLayout) findViewById(R.id.llAllContent);
		llQuestion = (LinearLayout) findViewById(R.id.llQuestion);
		pbLoadAccept = (ProgressBar) findViewById(R.id.pbLoadAccept);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvReplyContent = (TextView) findViewById(R.id.tv_reply_data_content);
		tbNoLawyer = (TextView) findViewById(R.id.tbNoLawyer);
		tvContent = (TextView) findViewById(R.id.tv_data_content);
		tvCreateDate = (TextView) findViewById(R.id.tv_post_date);
		tvReplyDate = (TextView) findViewById(R.id.tv_reply_date);
		tvRelationQuestionTitle = (TextView) findViewById(R.id.tv_question_title);
		tvRelationQuestionContent = (TextView) findViewById(R.id.tv_question_content);
		tvHappenPosition = (TextView) findViewById(R.id.tvHappenPosition);
		tvUserName = (TextView) findViewById(R.id.tvUserName);
		tvTypeName = (TextView) findViewById(R.id.tvTypeName);
		tvStatusName = (TextView) findViewById(R.id.tvStatusName);
		tvName = (TextView) findViewById(R.id.tvName);
		ivAddress = (ImageView) findViewById(R.id.ivAddress);
		ivQuestionDetail = (ImageView) findViewById(R.id.ivQuestionDetail);
		noScrollgridview = (GridView) findViewById(R.id.noScrollgridview);
		// A transparent selector suppresses the grid's pressed highlight.
		noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		lvLawyer = (ListViewForScrollView) findViewById(R.id.lvLawyer);
		llImageLoading = (LinearLayout) findViewById(R.id.llImageLoading);
		appState = (MyApp) getApplicationContext();
		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("BroadcastAction_RefreshEntrustList0");
		// Paired with unregisterReceiver in onDestroy; dropping either call breaks registration.
		registerReceiver(dataReceiver, filter);
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});
		llQuestion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dataEntrust != null)
					ViewQuestion(dataEntrust.getRelationQuestionPNo());
			}
		});
		ivQuestionDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isShowQuestion = !isShowQuestion;
				setQuestionVisible();
			}
		});
		ivAddress.setOnClickListener(new View.OnClickListener() {// 显示所在地
					@Override
					public void onClick(View v) {
						String address = tvHappenPosition.getText().toString();
						// Only a non-blank address opens the map, and the coordinates sent are the
						// app's stored latitude and longitude, not values from this record.
						if (address.trim().length() >= 1) {
							openLawyerAddress(
									String.valueOf(appState.getLatitude()),
									String.valueOf(appState.getLongitude()),
									address);
						}

					}
				});
		tvHappenPosition.setOnClickListener(new View.OnClickListener() {// 显示所在地
					@Override
					public void onClick(View v) {
						String address = tvHappenPosition.getText().toString();
						if (address.trim().length() >= 1) {
							openLawyerAddress(
									String.valueOf(appState.getLatitude()),
									String.valueOf(appState.getLongitude()),
									address);
						}

					}
				});
		// Content stays hidden until Msg_BindData fills it and makes it visible.
		llAll.setVisibility(View.GONE);
		intent = getIntent();
		bundle = intent.getExtras();
		// The launching intent must carry extras; Bundle.getInt returns 0 when "pno" is absent.
		mPNo = bundle.getInt("pno");
		TraceSystem.addTrace(this, String.valueOf(mPNo));
		// The dialog shown next stays up until the handler dismisses it on Msg_BindData or
		// Msg_Error.
		Thread thread = new Thread(run_GetData);
		thread.start();
		processDialog.show();
		// 启动计时器刷新律师列表的时间显示
		timer = new Timer();
		// First tick after 10 s, then every 10 s on the timer thread, so it only changes item text
		// and leaves the redraw to the main-thread handler; after three ticks mCurrentTime is
		// 30000 ms ahead.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				mCurrentTime += 10000;
				RefreshTimeView(listLawyer);
				handler.sendEmptyMessage(Msg_RefreshTime);
			}
		}, 10000, 10000);
	}

	Runnable run_GetData = new Runnable() {// 读取委托详情
		public void run() {

			ResultData data = manEntrust.getEntrustByPNo(mPNo,
					appState.getPNo());
			// dataEntrust is stored before posting, so the handler reads the loaded record when it
			// binds.
			if (data.isSucc()) {
				dataEntrust = (EntrustData) data.getData();
				handler.sendEmptyMessage(Msg_BindData);
			} else {
				// The exception text rides in obj, but the Msg_Error case shows the generic
				// network_error string.
				Message msg = new Message();
				msg.obj = data.getExceptionMessage();
				msg.what = Msg_Error;
				handler.sendMessage(msg);
			}
		}
	};
	private Timer timer;

	/**
	 * Created on the main thread, so every view update in handleMessage runs on the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case Msg_Error:
				Toast.makeText(EntrustDetail.this,
						getString(R.string.network_error), Toast.LENGTH_LONG)
						.show();
				processDialog.dismiss();
				break;
			case Msg_GetLawyerSucc:
				// Each success builds a new adapter over the current listLawyer, which is how a
				// list replaced by run_LawyerList reaches the screen.
				adapterLawyer = new EntrustLawyerListAdapter(
						EntrustDetail.this, listLawyer);
				lvLawyer.setAdapter(adapterLawyer);
				lvLawyer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int pos, long arg3) {
						// pos indexes listLawyer; the opened screen's result returns through
						// onActivityResult under RC_View.
						EntrustItem item = listLawyer.get(pos);
						Intent intent = new Intent(EntrustDetail.this,
								EntrustLawyerDetail.class);
						Bundle b = new Bundle();
						b.putInt("pno", item.getEntrustLawyerPNo());
						intent.putExtras(b);
						startActivityForResult(intent, RC_View);
						overridePendingTransition(R.anim.right2left, R.anim.hold);
					}
				});
				pbLoadAccept.setVisibility(View.GONE);
				break;
			case Msg_GetLawyerFail:
				Toast.makeText(EntrustDetail.this, "读取响应信息出错", Toast.LENGTH_LONG)
						.show();
				pbLoadAccept.setVisibility(View.GONE);
				break;
			case Msg_BindData:
				// A null record skips binding but still falls through to dismiss the dialog.
				if (dataEntrust != null) {// 绑定数据
					listLawyer = dataEntrust.getLawyerItems();
					if (listLawyer != null && listLawyer.size() > 0) {
						// Posted rather than bound inline, so the lawyer list is bound after this
						// message finishes.
						handler.sendEmptyMessage(Msg_GetLawyerSucc);// 绑定律师列表
					}else{
						pbLoadAccept.setVisibility(View.GONE);//没数据直接隐藏进度条
					}
					listImage = dataEntrust.getImageItems();
					if (listImage != null && listImage.size() > 0) {//有图片的显示图片加载部分
						llImageLoading.setVisibility(View.VISIBLE);
						bindImageList();
					}else{
						llImageLoading.setVisibility(View.GONE);//没图片的隐藏图片加载部分
					}
					// onDestroy calls removeNewFlag as well, so a loaded record gets two removal
					// requests.
					removeNewFlag();// 移除现有的未读标识
					tvContent.setText(dataEntrust.getContent());
					tvCreateDate.setText(dataEntrust.getPostTime());
					tvName.setText(dataEntrust.getNickName());
					tvRelationQuestionTitle.setText(dataEntrust
							.getRelationQuestionTitle());
					tvRelationQuestionContent.setText(dataEntrust
							.getRelationQuestionContent());
					tvHappenPosition.setText(dataEntrust.getHappenPosition());
					String userName = dataEntrust.getEntrustRealName();
					// Falls back to the user name only when the real name is non-null and blank; a
					// null real name is passed to setText unchanged.
					if (userName != null && userName.trim().length() < 1)
						userName = dataEntrust.getEntrustUserName();
					tvUserName.setText(userName);
					tvTypeName.setText(dataEntrust.getTypeName());
					String statusName = "";
					// Status 1, 2 and 3 map to open, closed and complete; any other value leaves
					// the label empty.
					int statusID = dataEntrust.getEntrustStatusID();
					if (statusID == 1) {
						statusName = getText(R.string.entrust_status_open)
								.toString();

					} else if (statusID == 2) {
						statusName = getText(R.string.entrust_status_close)
								.toString();
					} else if (statusID == 3) {
						statusName = getText(R.string.entrust_status_complete)
								.toString();
					}
					tvStatusName.setText(statusName);
					llAll.setVisibility(View.VISIBLE);
					// With 5 notified and 2 accepted this renders "已通知 5 位律师,2 位已回复" with both
					// numbers in red via Html.fromHtml.
					String lawyerInfo = "已通知 <font color='red'>"
							+ dataEntrust.getAllLawyerCount() + "</font> 位律师";
					if (dataEntrust.getAcceptLawyerCount() > 0) {
						lawyerInfo = lawyerInfo + ",<font color='red'>"
								+ dataEntrust.getAcceptLawyerCount()
								+ "</font> 位已回复";
					} else {
						lawyerInfo = lawyerInfo + ",等待回复";
					}
					tbNoLawyer.setText(Html.fromHtml(lawyerInfo));
					tbNoLawyer.setVisibility(View.VISIBLE);
				}
				processDialog.dismiss();
				break;
			case Msg_GetImageListSucc:
				bindImageList();
				break;
			case Msg_InsertReadLogSucc:
				setResult(RESULT_OK, intent);
				break;
			case Msg_SetReplyReadFlagSucc:
				setResult(RESULT_OK, intent);
				break;
			case Msg_RefreshTime:
				if (adapterLawyer != null) {
					adapterLawyer.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * For each item, a positive accept time becomes text relative to mCurrentTime through
	 * Util.getTimeText, and any other value clears the text; a null or empty list is a no-op.
	 */
	private void RefreshTimeView(List<EntrustItem> list) {
		if (list == null || list.size() < 1)
			return;
		long time = 0;
		for (EntrustItem item : list) {
			time = item.getAcceptTimeLong();
			if (time > 0) {
				item.setCustomAcceptTime(Util.getTimeText(time, mCurrentTime));
			} else
				item.setCustomAcceptTime("");
		}
	}

	/**
	 * Non-positive times are ignored, keeping the previous clock.
	 */
	private void SetCurrentTime(long time) {
		if (time > 0)
			mCurrentTime = time;
	}

	/**
	 * Keeps the arrow icon and the question block's visibility in step with isShowQuestion.
	 */
	private void setQuestionVisible() {
		if (isShowQuestion) {
			ivQuestionDetail.setBackgroundResource(R.drawable.detail_arrow_up);
			llQuestion.setVisibility(View.VISIBLE);
		} else {
			ivQuestionDetail.setBackgroundResource(R.drawable.detail_arrow_down);
			llQuestion.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// After this, removeNewFlag runs again, the receiver is unregistered and the timer is
		// cancelled so no further ticks post to the handler.
		super.onDestroy();
		removeNewFlag();
		unregisterReceiver(dataReceiver);
		if (timer != null)
			timer.cancel();
	}

	/**
	 * The 400 ms delay lets layout measure first; with content 1800 px and viewport 1200 px it
	 * scrolls by 600, and shorter content clamps to 0.
	 */
	private void scrollBottom() {// 滚动条滚到最下方
		scrollBottom.postDelayed(new Runnable() {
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

	/**
	 * Binds the grid over listImage and sizes it to its rows; returns early on a null or empty
	 * list.
	 */
	private void bindImageList() {
		if (listImage == null || listImage.size() < 1)
			return;
		mFiles = getFiles();
		if (listImage.size() >= 1) {
			noScrollgridview.setVisibility(View.VISIBLE);
			adapter = new EntrustImageViewListAdapter(this, listImage);
			noScrollgridview.setAdapter(adapter);
			noScrollgridview
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							Intent intent = new Intent(EntrustDetail.this,
									ImageViewList.class);
							Bundle b = new Bundle();
							// Passes the tapped position and the path list, rebuilt at tap time,
							// to ImageViewList.
							b.putInt("ID", arg2);
							b.putString("files", getFiles());
							intent.putExtras(b);
							startActivity(intent);
						}
					});
			// 设置图片显示块高度
			int lineHeight = Util.dip2px(this, 72);
			ViewGroup.LayoutParams params = noScrollgridview.getLayoutParams();
			int itemCount = listImage.size();
			int temp = itemCount % 4;
			// Rows of four at 72 dp each: 5 images give 5/4 = 1 with remainder 1, so 2 rows, 144
			// dp converted to pixels.
			params.height = (temp == 0 ? (itemCount / 4) : ((itemCount / 4) + 1))
					* lineHeight;
			llImageLoading.setVisibility(View.GONE);
		}
	}

	// 下载图片
	private void downloadImage() {
		// Starts one DownloadImageThread per image, naming each file exactly as getFiles does, so
		// downloaded files match the paths handed to ImageViewList.
		if (listImage == null || listImage.size() < 1)
			return;
		ToolSystem tool = new ToolSystem();
		for (EntrustImageItem item : listImage) {
			// The same timestamp goes into the "ran" parameter and the signed values, so both must
			// use this one t.
			long t = System.currentTimeMillis();
			String[] as = new String[3];
			as[0] = String.valueOf(item.getPno());
			as[1] = String.valueOf(item.getEntrustPNo());
			as[2] = String.valueOf(t);
			// Signs the image number, the entrust number and the timestamp, in that order, through
			// ToolSystem.GetSN.
			String sign = tool.GetSN(as);
			String url = "http://api.lawservice.example/V1/Download/EntrustImage.ashx"
					+ "?ran=" + t + "&pno=" + item.getPno() + "&EntrustPNo="
					+ item.getEntrustPNo() + "&access_token="
					+ appState.getAccessToken() + "&sign=" + sign;
			String ext = item.getExtension();
			String fileName = "EntrustImage_" + item.getAttachmentID() + ext;
			DownloadImageThread tDownload = new DownloadImageThread(fileName,
					url);
			tDownload.start();// 启动线程。
		}
	}

	/**
	 * Returns "" for no images; two items with attachment IDs 7 and 9 and extension ".jpg" give
	 * "<root>EntrustImage_7.jpg||<root>EntrustImage_9.jpg||", trailing separator included.
	 */
	private String getFiles() {
		String files = "";
		if (listImage == null || listImage.size() < 1)
			return files;
		String ext = "";
		String sdCardRoot = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/sydara/dgwq/cache/";
		String imageInitFile = "";// 设置默认的图片文件名
		String imageFile = "";
		for (EntrustImageItem item : listImage) {
			ext = item.getExtension();
			imageInitFile = "EntrustImage_" + item.getAttachmentID() + ext;
			imageFile = sdCardRoot + imageInitFile;
			files = files + imageFile + "||";
		}
		return files;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press finishes with the exit animation; the event still goes on to
		// super.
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

	private void ViewQuestion(int pno) {
		// Replaces the bundle and intent fields to open QuestionDetail view-only for the related
		// question number.
		bundle = new Bundle();
		bundle.putInt("id", pno);
		bundle.putInt("dataType", 1007);
		bundle.putString("KeyPattern", "{");
		bundle.putString("mainTitle", "查看提问");
		bundle.putBoolean("isOnlyView", true);
		bundle.putBoolean("isMy", false);
		bundle.putBoolean("allowSaveHistory", true);
		intent = new Intent(this, QuestionDetail.class);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}

	/**
	 * Opens AddressMap with the given coordinates and address under the title "所在地".
	 */
	private void openLawyerAddress(String latitude, String longitude,
			String address) {
		Bundle b = new Bundle();
		b.putString("Latitude", latitude);
		b.putString("Longitude", longitude);
		b.putString("Address", address);
		b.putString("Title", "所在地");
		Intent i = new Intent(this, AddressMap.class);
		i.putExtras(b);
		startActivity(i);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}

	/* 处理返回的结果 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_View) {// 查看
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					int pno = bundle.getInt("pno");// 获取返回的ID
					refreshLawyerList(pno);// 刷新律师列表
				}
			}// data != null
		}
	}

	private void refreshLawyerList(int pno) {
		// Clears the new flag on the first entry with a matching number only, then redraws if an
		// adapter exists.
		if (pno < 1)
			return;
		for (EntrustItem item : listLawyer) {
			if (item.getEntrustLawyerPNo() == pno) {
				item.setLawyerNewFlag(0);
				break;
			}
		}
		// 告知数据已改变
		if (adapterLawyer != null) {
			adapterLawyer.notifyDataSetChanged();
		}
	}

	private void removeNewFlag() {
		// 开启线程移除和更新未读标记
		RemoveNewFlagThread tRemoveNewFlag = new RemoveNewFlagThread(mPNo);
		tRemoveNewFlag.start();
	}

	/**
	 * Fetches the image list; on failure it sets an empty list, so a later bindImageList returns
	 * early.
	 */
	private class GetEntrustImageListThread extends Thread {// 读取图片列表
		private int EntrustPNo;

		public GetEntrustImageListThread(int EntrustPNo) {
			this.EntrustPNo = EntrustPNo;
		}

		public void run() {
			ResultData result = manEntrust.getEntrustImageList(EntrustPNo);
			if (result.isSucc()) {
				listImage = (List<EntrustImageItem>) result.getData();
				handler.sendEmptyMessage(Msg_GetImageListSucc);// 通知读取图片列表成功
			} else {
				listImage = new ArrayList<EntrustImageItem>();
				handler.sendEmptyMessage(Msg_GetImageListFail);// 通知读取图片列表失败
			}
		}
	}

	private class DownloadImageThread extends Thread {// 下载图片

		private String fileName;
		private String url;

		public DownloadImageThread(String fileName, String url) {
			this.fileName = fileName;
			this.url = url;
		}

		public void run() {
			BitmapTool.downloadBitmap(url, fileName);
		}
	}

	/**
	 * Ignores broadcasts until the detail has loaded, then reloads the lawyer list off the UI
	 * thread.
	 */
	private class DataReceiver extends BroadcastReceiver {// 广播接收器
		@Override
		public void onReceive(Context context, Intent intent) {
			if (dataEntrust == null)
				return;
			Thread t = new Thread(run_LawyerList);
			t.start();
		}
	}

	private class RemoveNewFlagThread extends Thread {// 移除未读标记

		private int EntrustPNo;

		public RemoveNewFlagThread(int EntrustPNo) {
			this.EntrustPNo = EntrustPNo;
		}

		@Override
		public void run() {
			// The result is read but not acted on; the screen never learns whether removal
			// succeeded.
			ResultData result = manEntrust.removeNewFlag(EntrustPNo);
			result.isSucc();
		}
	}

	/**
	 * Reloads the lawyer list; on success it replaces listLawyer and adopts the server clock
	 * before posting, and the new items get relative times at the next timer tick.
	 */
	Runnable run_LawyerList = new Runnable() {// 读取律师列表
		public void run() {

			ResultData data = manEntrust.getEntrustLawyerListByEntrustPNo(mPNo);
			if (data.isSucc()) {
				listLawyer = (List<EntrustItem>) data.getData();
				SetCurrentTime(manEntrust.CurrentTime);
				handler.sendEmptyMessage(Msg_GetLawyerSucc);
			} else {
				Message msg = new Message();
				msg.obj = data.getExceptionMessage();
				// Failure shows the "读取响应信息出错" toast and hides the loading bar.
				msg.what = Msg_GetLawyerFail;
				handler.sendMessage(msg);
			}
		}
	};
}
