/*
 * Binds comment items to list rows and runs each row's actions: agreeing, withdrawing and opening
 * a comment for editing. Each action calls CommentSystem on a new background thread. That thread
 * may update the CommentItem, then posts a message code to handler. The handler shows toasts,
 * closes the shared progress dialog and informs the RefreshCommentListener. A withdrawal removes
 * the item from the list passed to the constructor, so the caller's list changes. The handler is
 * created during construction with no Looper given, so the adapter must be built on a thread with
 * a Looper, normally the main one.
 */
package com.sydara.dgwq.wradapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.ImageViewList;
import com.sydara.dgwq.listener.RefreshCommentListener;
import com.sydara.dgwq.util.CommentImageItem;
import com.sydara.dgwq.util.CommentItem;
import com.sydara.dgwq.util.CommentSystem;
import com.sydara.dgwq.util.ResultData;

import java.util.List;

public class CommentListAdapter extends BaseAdapter {

	/**
	 * Message codes posted by the worker threads to handler; Msg_Error is sent when a ResultData
	 * reports no success at all.
	 */
	private final int MSG_DING_SUCC = 1;//顶+1
	private final int MSG_CANCEL_SUCC = 2;//撤消成功
	private final int MSG_CANCEL_FAIL = 3;//撤消失败
	private final int MSG_EDIT_SUCC = 4;//编辑修改
	private final int MSG_EDIT_FAIL = 5;//编辑失败
	
	private final int Msg_Error = 100;

	private List<CommentItem> mData;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Every server call goes through this object, and only from inside the worker threads' run
	 * methods.
	 */
	private CommentSystem manCommnet;
	private boolean showArgee = true;// 是否显示点赞区域
	private boolean showLawyerFlag = false;// 判断是否显示律师标志
	private RefreshCommentListener mListener;
	/**
	 * One dialog is shared by the withdraw and edit actions. It is shown before their thread
	 * starts, and every handler branch those threads can post to dismisses it.
	 */
	private ProgressDialog processDialog;
	private MyApp appState;

	public static class MenuHolder {
		TextView tvUser;
		TextView tvDate;
		TextView tvContent;
		ImageView iv_agree;
		TextView tvAgreeCount;
		LinearLayout llAgree;
		LinearLayout llOp;
		TextView tvCancel;
		TextView tvEdit;
		TextView tvAsk;
		TextView tvReply;
		LinearLayout llImageLoading;
		GridView noScrollgridview;
		LinearLayout llImageDemo;
	}

	public CommentListAdapter(Context context, List<CommentItem> data,
			RefreshCommentListener listener) {
		mData = data;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		manCommnet = new CommentSystem();
		mListener = listener;
		processDialog = new ProgressDialog(mContext);
		processDialog.setMessage("数据获取中...");
		appState = ((MyApp) context.getApplicationContext());
	}

	public int getCount() {
		return mData.size();
	}

	/**
	 * A position at or past the end gives a fresh empty CommentItem instead of an index exception.
	 */
	public Object getItem(int position) {
		CommentItem o = new CommentItem();
		if (position >= mData.size()) {
			return o;
		}
		o = mData.get(position);
		return o;

	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		MenuHolder holder;
		// Rows are recycled, and the holder caches the child views once per inflated row. Anything
		// set below stays on that row for the next item shown in it unless it is set again.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.comment_item_view, null);
			holder = new MenuHolder();
			holder.tvUser = (TextView) convertView.findViewById(R.id.user);
			holder.tvDate = (TextView) convertView.findViewById(R.id.date);
			holder.tvContent = (TextView) convertView.findViewById(R.id.content);
			holder.tvAgreeCount = (TextView) convertView.findViewById(R.id.tvAgreeCount);
			holder.iv_agree = (ImageView) convertView.findViewById(R.id.iv_agree);
			holder.llAgree = (LinearLayout) convertView.findViewById(R.id.llAgree);
			holder.llOp = (LinearLayout) convertView.findViewById(R.id.llOp);
			holder.tvCancel = (TextView) convertView.findViewById(R.id.tvCancel);
			holder.tvEdit = (TextView) convertView.findViewById(R.id.tvEdit);
			holder.tvAsk = (TextView) convertView.findViewById(R.id.ask);
			holder.tvReply = (TextView) convertView.findViewById(R.id.reply);
			holder.llImageLoading = (LinearLayout) convertView.findViewById(R.id.llImageLoading);
			holder.noScrollgridview = (GridView) convertView.findViewById(R.id.noScrollgridview);
			holder.llImageDemo = (LinearLayout) convertView.findViewById(R.id.llImageDemo);
			convertView.setTag(holder);
		} else {
			holder = (MenuHolder) convertView.getTag();
		}

		// The item is final so the listeners created below capture this row's item. Each bind
		// replaces those listeners, so a recycled row acts on its current item.
		final CommentItem item = mData.get(position);
		
		//律师显示回复，其他用户显示提问
		if (showAskFlag){
			// User type 2 is also the one that gets the lawyer suffix on the name below.
			if (item.getUserType()==2){
				holder.tvReply.setVisibility(View.VISIBLE);
				holder.tvAsk.setVisibility(View.GONE);
			}
			else{
				holder.tvReply.setVisibility(View.GONE);
				holder.tvAsk.setVisibility(View.VISIBLE);
			}
		}

		// The suffixes stack in order: a private comment from a type 2 user, with showLawyerFlag
		// on, shows the name, then the lawyer tag, then the private tag.
		String name = item.getUserName();
		if (showLawyerFlag && item.getUserType() == 2) {
			name += "(律师)";
		}
		
		if (showAgreeFlag){
			holder.llAgree.setVisibility(View.VISIBLE);
		}else{
			holder.llAgree.setVisibility(View.GONE);
		}

		if (item.isPrivate()) {
			name += "  (私信)";
		}

		holder.tvUser.setText(name);
		holder.tvDate.setText(item.getCustomCreateDate());
		holder.tvContent.setText(item.getContent());
		holder.tvAgreeCount.setText(String.valueOf(item.getAgreeCount()));

		holder.iv_agree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No progress dialog is used here. If the call fails, or the server says nothing
				// was added, no message is sent and the row stays as it was.
				DingThread t = new DingThread(item);
				t.start();
			}
		});

		holder.tvCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelAsk(item);
			}
		});

		holder.tvEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is shown before the thread starts so it covers the whole server call;
				// a handler branch closes it.
				processDialog.show();
				StartEditThread t = new StartEditThread(item);
				t.start();
			}
		});

		holder.llImageDemo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(mContext, mContext.getText(R.string.msg_image_view_alert), Toast.LENGTH_SHORT).show();
			}
		});

		if (!item.isArgeeFlag()) {
			holder.iv_agree.setBackgroundResource(R.drawable.comment_agree);
		} else {
			holder.iv_agree.setBackgroundResource(R.drawable.comment_agree_yes);
		}

		holder.llAgree.setVisibility(showArgee ? View.VISIBLE : View.GONE);

		// Status 1 or 2 shows the underlined withdraw and edit links. A successful edit sets
		// status 2, so the links stay visible afterwards.
		int statusID = item.getStatusID();
		if (statusID == 2 || statusID == 1) {
			holder.llOp.setVisibility(View.VISIBLE);
			holder.tvCancel.setText(Html.fromHtml("<u>"+mContext.getText(R.string.button_goback)+"</u>"));
			holder.tvEdit.setText(Html.fromHtml("<u>"+mContext.getText(R.string.button_edit)+"</u>"));
		} else {
			holder.llOp.setVisibility(View.GONE);
		}

		// All three image areas start hidden, so a recycled row does not keep the previous item's
		// images or placeholder.
		holder.llImageLoading.setVisibility(View.GONE);
		holder.noScrollgridview.setVisibility(View.GONE);
		holder.llImageDemo.setVisibility(View.GONE);
		
		// A positive image count with a null or empty list shows the placeholder instead, and
		// tapping it only shows a toast.
		if (item.getImageCount() > 0) {
			List<CommentImageItem> listImage = item.getImageList();
			if (listImage != null && listImage.size() > 0) {
				holder.noScrollgridview.setVisibility(View.VISIBLE);
				CommentImageViewListAdapter adapter = new CommentImageViewListAdapter(
						mContext, listImage);
				holder.noScrollgridview.setAdapter(adapter);
				holder.noScrollgridview
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Here position is the tapped image's index, not the row's. It is
								// passed as ID together with every cache path of the row's images,
								// so the viewer can start at that image.
								Intent intent = new Intent(mContext,
										ImageViewList.class);
								String files = getFiles(item.getImageList());
								Bundle b = new Bundle();
								b.putInt("ID", position);
								b.putString("files", files);
								intent.putExtras(b);
								mContext.startActivity(intent);
							}
						});
			} else {
				holder.llImageDemo.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	/**
	 * This builds cache paths joined and terminated by "||". For example, attachment 7 with
	 * extension ".jpg" gives ".../sydara/dgwq/cache/CommentImage_7.jpg||". A null or empty list
	 * returns "".
	 */
	private String getFiles(List<CommentImageItem> listImage) {
		String result = "";
		if (listImage == null || listImage.size() < 1) {

		} else {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/sydara/dgwq/cache/";

			for (CommentImageItem item : listImage) {
				String ext = item.getExtension();
				String imageInitFile = "CommentImage_" + item.getAttachmentID()
						+ ext;
				result += path + imageInitFile + "||";
			}
		}
		return result;
	}

	/**
	 * Unlike getItem, this throws for an index outside the list.
	 */
	public CommentItem getSelectedItem(int selectedId) {
		return mData.get(selectedId);
	}

	public boolean isShowArgee() {
		return showArgee;
	}

	/**
	 * getView reads this on every bind, so a change reaches only rows bound afterwards.
	 */
	public void setShowArgee(boolean showArgee) {
		this.showArgee = showArgee;
	}

	public boolean isShowLawyerFlag() {
		return showLawyerFlag;
	}

	public void setShowLawyerFlag(boolean showLawyerFlag) {
		this.showLawyerFlag = showLawyerFlag;
	}

	/**
	 * Codes 1 to 3 map to fixed texts. Any other code gives an empty string, so the toast then
	 * shows only its failure prefix.
	 */
	private String getErrorMessage(int errorCode) {
		String result = "";
		if (errorCode == 2) {
			result = "不允许做此操作";
		} else if (errorCode == 3) {
			result = "数据不存在";
		} else if (errorCode == 1) {
			result = "操作异常";
		}
		return result;
	}

	private class DingThread extends Thread {
		CommentItem item;

		public DingThread(CommentItem item) {
			this.item = item;
		}

		@Override
		public void run() {
			// The data is cast to boolean and unboxed, so a successful result must carry a
			// Boolean.
			ResultData rd = manCommnet.addCommentAgreeCount(item.getPkid());
			if (rd.isSucc()) {
				boolean added = (boolean) rd.getData();
				if (added) {
					// The item is changed on this worker thread before the message is posted, so
					// the listener's refresh sees the new count and flag.
					item.setAgreeCount(item.getAgreeCount() + 1);
					item.setArgeeFlag(true);
					handler.sendEmptyMessage(MSG_DING_SUCC);
				}
			}

		}
	}

	/**
	 * This only asks for confirmation. The progress dialog and the worker thread start only on the
	 * positive button; the negative button just closes the prompt.
	 */
	protected void cancelAsk(final CommentItem item) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage("确定要撤消吗？")
					.setTitle("提示")
					.setPositiveButton("撤消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// The prompt is dismissed before the progress dialog shows, so
									// only one dialog is on screen during the call.
									processDialog.show();
									CancelThread t = new CancelThread(item);
									t.start();
								}
							})
					.setNegativeButton("再看看",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private class CancelThread extends Thread {
		CommentItem item;

		public CancelThread(CommentItem item) {
			this.item = item;
		}

		@Override
		public void run() {
			Message msg;

			// The comment's pkid is sent together with appState's PNo; the edit thread sends the
			// same pair.
			ResultData rd = manCommnet.cancelComment(item.getPkid(),
					appState.getPNo());
			if (rd.isSucc()) {
				boolean succ = (boolean) rd.getData();
				if (succ) {
					msg = new Message();
					msg.what = MSG_CANCEL_SUCC;
					// The pkid in arg1 is reported to the listener; the item in obj is removed from
					// mData on the main thread, just before the listener refreshes the list.
					msg.arg1 = item.getPkid();
					msg.obj = item;
					handler.sendMessage(msg);
				} else {
					msg = new Message();
					msg.what = MSG_CANCEL_FAIL;
					msg.obj = rd;
					handler.sendMessage(msg);
				}
			} else {
				// A failed ResultData leads only to the generic network-error toast; no error code
				// is shown.
				handler.sendEmptyMessage(Msg_Error);
			}
		}
	}

	private class StartEditThread extends Thread {
		CommentItem item;

		public StartEditThread(CommentItem item) {
			this.item = item;
		}

		@Override
		public void run() {
			Message msg;

			ResultData rd = manCommnet.startEditComment(item.getPkid(),
					appState.getPNo());
			if (rd.isSucc()) {
				boolean isEditing = (boolean) rd.getData();
				if (isEditing) {
					// Status 2 is set locally only after the server confirms editing, which keeps
					// this row's withdraw and edit links visible.
					item.setStatusID(2);

					msg = new Message();
					msg.what = MSG_EDIT_SUCC;
					msg.obj = item;
					handler.sendMessage(msg);
				} else {
					msg = new Message();
					msg.what = MSG_EDIT_FAIL;
					msg.obj = rd;
					handler.sendMessage(msg);
				}
			} else {
				handler.sendEmptyMessage(Msg_Error);
			}
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DING_SUCC:
				Toast.makeText(mContext, "顶+1", Toast.LENGTH_SHORT).show();
				// The agree count and flag were already updated on the item by the worker thread,
				// so onChange only has to trigger the refresh.
				if (mListener != null) {
					mListener.onChange();
				}
				break;
			case MSG_CANCEL_SUCC:
				Toast.makeText(mContext, "撤消成功", Toast.LENGTH_SHORT).show();
				int pkid = msg.arg1;
				mData.remove(msg.obj);
				if (mListener != null) {
					mListener.onCancel(pkid);
				}
				processDialog.dismiss();
				break;
			case MSG_CANCEL_FAIL:
				// The error code is unboxed with intValue, so a failure result is expected to
				// carry a code.
				ResultData rd = (ResultData) msg.obj;
				Toast.makeText(
						mContext,
						"撤消失败。"
								+ getErrorMessage(rd.getErrorCode().intValue()),
						Toast.LENGTH_SHORT).show();
				processDialog.dismiss();
				break;
			case MSG_EDIT_SUCC:
				Toast.makeText(mContext, "评论处于编辑状态，可修改后再提交", Toast.LENGTH_LONG).show();
				// onChange and onEdit are both skipped without a listener. The private and push
				// flags go to onEdit as 1 or 0; for example, a private comment that is not pushed
				// gives 1 and 0.
				if (mListener != null) {
					mListener.onChange();
					CommentItem item = (CommentItem) msg.obj;
					mListener.onEdit(item.getPkid(), item.getContent(),
							item.isPrivate() ? 1 : 0, item.isPush() ? 1 : 0,
							item.getImageList());
				}
				processDialog.dismiss();
				break;
			case MSG_EDIT_FAIL:
				rd = (ResultData) msg.obj;
				Toast.makeText(
						mContext,
						"设置评论为编辑状态失败。"
								+ getErrorMessage(rd.getErrorCode().intValue()),
						Toast.LENGTH_SHORT).show();
				processDialog.dismiss();
				break;
			case Msg_Error:
				Toast.makeText(mContext,mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				processDialog.dismiss();
				break;
			}
		}
	};

	/**
	 * Off by default; while off, getView does not touch the ask and reply views.
	 */
	private boolean showAskFlag = false;
	
	public boolean isShowAskFlag() {
		return showAskFlag;
	}

	public void setShowAskFlag(boolean showAskFlag) {
		this.showAskFlag = showAskFlag;
	}

	/**
	 * On by default; getView reads it on every bind together with showArgee.
	 */
	private boolean showAgreeFlag = true;

	public boolean isShowAgreeFlag() {
		return showAgreeFlag;
	}

	public void setShowAgreeFlag(boolean showAgreeFlag) {
		this.showAgreeFlag = showAgreeFlag;
	}
}
