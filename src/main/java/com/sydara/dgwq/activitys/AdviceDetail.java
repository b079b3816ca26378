/*
 * Shows one advice item, chosen by the "pno" intent extra, and its comment thread. Network calls
 * run on worker threads, which store results in the shared fields dataAdvice and listComment and
 * then send a "what" code to handler, which updates the views on the main thread. The reply
 * section, the comment list and the comment box appear only when the item's reply flag is "1";
 * posting a comment reloads the first page of comments. The unsent comment text is kept in the
 * "WorkerRight" preferences under a key built from mPNo. It is restored in onCreate and saved in
 * onDestroy.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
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
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.AdviceData;
import com.sydara.dgwq.util.AdviceSystem;
import com.sydara.dgwq.util.CommentItem;
import com.sydara.dgwq.util.CommentSystem;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;

import java.util.ArrayList;
import java.util.List;

public class AdviceDetail extends Activity {
    private MyApp appState;
    private SharedPreferences sharePre;
    private AdviceSystem manAdvice;
    private CommentSystem commentSystem;
    private ProgressDialog processDialog;
    private ScrollView scroll;
    private LinearLayout llAllContent;
    private LinearLayout llAll;
    private LinearLayout llReplyAll;
    private LinearLayout llComment;
    private LinearLayout llCommentPost;
    private TextView tvTitle;
    private TextView tv_Comment;
    private EditText etCommentContent;
    private TextView tvReplyContent;
    private TextView tvContent;
    private TextView tvCreateDate;
    private TextView tvReplyDate;
    private Button btnCommentPost;
    private Button back;
    private Button set;
    private Button search;
    private Intent intent;
    private Bundle bundle;
    /**
     * Read from the "pno" extra in onCreate. It is passed to every AdviceSystem and CommentSystem
     * call and is part of the draft cache key.
     */
    private int mPNo = 0;
    private String mKeyPattern = "";
    /**
     * These "what" codes are matched in handler's switch; worker threads send them to hand results
     * back to the main thread.
     */
    private final int Msg_GetQuestionSucc = 3;
    private final int Msg_BindData = 10;
    private final int Msg_Error = -1;
    private final int Msg_InsertReadLogSucc = 11;
    private final int Msg_GetCommentSucc = 12;
    private final int Msg_PostCommentSucc = 13;
    private final int Msg_PostCommentFail = 14;
    private final int Msg_SetReplyReadFlagSucc = 15;
    /**
     * Used only to delay the scroll in scrollBottom. The activity is built on the main thread, so
     * the posted runnables also run there.
     */
    private Handler scrollBottom = new Handler();
    /**
     * Keeps at most one delayed scroll pending: it is set before scrollBottom posts and cleared
     * inside the posted runnable.
     */
    private boolean mIsScrolling = false;
    /**
     * Set just before PostCommentThread starts and cleared by the Msg_PostCommentSucc and
     * Msg_PostCommentFail cases, so a second tap during a post only shows a toast.
     */
    private boolean isPostingComment = false;
    /**
     * Written by run_GetData before it sends Msg_BindData, then read by handler on the main
     * thread.
     */
    private AdviceData dataAdvice;
    /**
     * Written by run_LoadTopComment; handler renders it on Msg_GetCommentSucc.
     */
    private List<CommentItem> listComment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.advice_detail);
        // Same preferences file that saveCommentToCache writes, so setCommentFromCache can read
        // drafts back through this instance.
        sharePre = getSharedPreferences("WorkerRight", Context.MODE_PRIVATE);
        manAdvice = new AdviceSystem();
        commentSystem = new CommentSystem();
        processDialog = new ProgressDialog(this);
        processDialog.setMessage("正在处理中...");

        scroll = (ScrollView) findViewById(R.id.scroll);
        llAllContent = (LinearLayout) findViewById(R.id.llAllContent);
        llAll = (LinearLayout) findViewById(R.id.llAllContent);
        llReplyAll = (LinearLayout) findViewById(R.id.llReplyAll);
        llComment = (LinearLayout) findViewById(R.id.llComment);
        llCommentPost = (LinearLayout) findViewById(R.id.llCommentPost);
        tv_Comment = (TextView) findViewById(R.id.tv_Comment);
        etCommentContent = (EditText) findViewById(R.id.etCommentContent);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvReplyContent = (TextView) findViewById(R.id.tv_reply_data_content);
        tvContent = (TextView) findViewById(R.id.tv_data_content);
        tvCreateDate = (TextView) findViewById(R.id.tv_post_date);
        tvReplyDate = (TextView) findViewById(R.id.tv_reply_date);
        btnCommentPost = (Button) findViewById(R.id.btnCommentPost);

        appState = (MyApp) getApplicationContext();
        back = (Button) findViewById(R.id.back);
        set = (Button) findViewById(R.id.set);
        search = (Button) findViewById(R.id.search);

        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(AdviceDetail.this, Set.class);
                startActivity(intent);
                overridePendingTransition(R.anim.right2left, R.anim.hold);
            }
        });
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(AdviceDetail.this, Search.class);
                startActivity(intent);
                overridePendingTransition(R.anim.right2left, R.anim.hold);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, R.anim.left2right);
            }
        });
        btnCommentPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPostingComment) {
                    Toast.makeText(AdviceDetail.this, "正在提交评论中，请稍后再试。", Toast.LENGTH_SHORT).show();
                } else {
                    String strContent = etCommentContent.getText().toString();
                    // Only empty text is rejected; text made of spaces has length of at least 1
                    // and is posted.
                    if (strContent.length() < 1) {
                        Toast.makeText(AdviceDetail.this, "必须输入评论内容", Toast.LENGTH_SHORT).show();
                    } else {
                        // The flag is set before the thread starts, so a tap that arrives before
                        // the post finishes hits the isPostingComment branch.
                        Util.hideSoftInput(AdviceDetail.this);
                        processDialog.show();
                        isPostingComment = true;
                        PostCommentThread thread = new PostCommentThread(strContent);
                        thread.start();
                    }
                }
            }
        });
        // Both a click and gaining focus ask for the same scroll; mIsScrolling stops the two from
        // stacking a second delayed scroll.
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
                if (hasFocus) {
                    if (hasFocus && !mIsScrolling) {
                        mIsScrolling = true;
                        scrollBottom();
                    }
                }
            }
        });
        // The content stays hidden until Msg_BindData arrives with non-null data. On failure it is
        // never shown.
        llAll.setVisibility(View.GONE);
        intent = this.getIntent();
        bundle = intent.getExtras();
        // The launching intent must carry extras. If "pno" is absent, getInt returns 0 and that
        // value is used everywhere.
        mPNo = bundle.getInt("pno");
        TraceSystem.addTrace(this, String.valueOf(mPNo));

        // The fetch thread starts first, then the draft is restored and the dialog shown. The
        // dialog is dismissed by the Msg_BindData or Msg_Error case.
        Thread thread = new Thread(run_GetData);
        thread.start();
        setCommentFromCache();
        processDialog.show();
    }

    /**
     * After 400 ms, scrolls down by the height the content exceeds the viewport. For example,
     * content measured at 1800 px in a 1000 px ScrollView scrolls by 800; content shorter than the
     * view gives a negative offset, clamped to 0.
     */
    private void scrollBottom() {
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the first back press the activity finishes with the slide-out animation; the event is
        // still passed to super and its result returned.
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
    }

    Runnable run_GetData = new Runnable() {
        @Override
        public void run() {
            // Runs on the worker thread started in onCreate. A success carries an AdviceData; a
            // failure sends Msg_Error.
            ResultData data = manAdvice.getAdviceByPNo(mPNo);
            if (data.isSucc()) {
                dataAdvice = (AdviceData) data.getData();
                handler.sendEmptyMessage(Msg_BindData);
            } else {
                Message msg = new Message();
                // The error text is attached, but the Msg_Error case ignores msg.obj and shows the
                // fixed network_error string.
                msg.obj = data.getExceptionMessage();
                msg.what = Msg_Error;
                handler.sendMessage(msg);
            }
        }
    };

    Runnable run_SetReplyReadFlag = new Runnable() {
        @Override
        public void run() {
            ResultData data = manAdvice.setAdviceReplyReadFlag(mPNo);
            if (data.isSucc()) {
                handler.sendEmptyMessage(Msg_SetReplyReadFlagSucc);
            }
        }
    };

    /**
     * Created on the main thread, so handleMessage runs there and may touch views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Msg_BindData: {
                    // With null data only the dialog is dismissed, leaving the content hidden.
                    if (dataAdvice != null) {
                        tvContent.setText(dataAdvice.getContent());
                        tvCreateDate.setText("提交时间:" + dataAdvice.getPostTime());
                        // A reply flag of "1" starts the comment load and reveals the reply, the
                        // comment list and the comment box. Any other value hides the reply block.
                        if (dataAdvice.getReplyFlag().equalsIgnoreCase("1")) {
                            Thread t = new Thread(run_LoadTopComment);
                            t.start();
                            llComment.setVisibility(View.VISIBLE);
                            llCommentPost.setVisibility(View.VISIBLE);
                            llReplyAll.setVisibility(View.VISIBLE);
                            tvReplyDate.setText("回复时间:" + dataAdvice.getReplyTime());
                            tvReplyContent.setText(dataAdvice.getReplyContent());
                            // 已回复但尚未读过的咨询，回传RESULT_OK
                            if (dataAdvice.getReplyFlag().equalsIgnoreCase("1") && !dataAdvice.getReplyReadFlag().equalsIgnoreCase("1")) {
                                setResult(RESULT_OK, intent);
                            }
                        } else {
                            llReplyAll.setVisibility(View.GONE);
                        }
                        llAll.setVisibility(View.VISIBLE);
                    }
                    processDialog.dismiss();
                }
                break;
                case Msg_Error: {
                    Toast.makeText(AdviceDetail.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    processDialog.dismiss();
                }
                break;
                case Msg_InsertReadLogSucc: {
                    setResult(RESULT_OK, intent);
                }
                break;
                case Msg_SetReplyReadFlagSucc: {
                    setResult(RESULT_OK, intent);
                }
                break;
                case Msg_GetCommentSucc: {
                    // Builds one HTML string. Each comment adds a coloured name and date line,
                    // then its content. "<br />" separates comments but is skipped after the last
                    // one, so two comments give name1 date1<br />content1<br />name2 date2<br
                    // />content2.
                    if (listComment != null && listComment.size() >= 1) {
                        String commentList = "";
                        int commentCount = 0;
                        for (CommentItem item : listComment) {
                            commentCount++;
                            String userName = "";
                            // Names other than the literal "(匿名)" are passed through
                            // PublicSystem.GetHideName; that literal is shown as is.
                            if (!item.getUserName().equals("(匿名)")) {
                                userName = PublicSystem.GetHideName(item.getUserName());
                            } else {
                                userName = item.getUserName();
                            }
                            commentList += "<font color='#991313'>" + userName + "</font>&nbsp; &nbsp;" + "<font color='#808080'>" + item.getCustomCreateDate() + "</font><br />";
                            commentList += item.getContent();
                            if (commentCount == listComment.size()) {
                                break;
                            }
                            commentList += "<br />";
                        }
                        tv_Comment.setVisibility(View.VISIBLE);
                        tv_Comment.setText(Html.fromHtml(commentList));
                        llComment.setVisibility(View.VISIBLE);
                        // The text is copied and all spans are cleared. Only the
                        // ForegroundColorSpans are put back at their original ranges, so other
                        // styling from Html.fromHtml, links included, is dropped from the final
                        // text.
                        tv_Comment.setMovementMethod(LinkMovementMethod.getInstance());
                        CharSequence textComment = tv_Comment.getText();
                        if (textComment instanceof Spannable) {
                            int end = textComment.length();
                            Spannable sp = (Spannable) tv_Comment.getText();
                            URLSpan[] spans = sp.getSpans(0, end, URLSpan.class);
                            ForegroundColorSpan[] foregroundColorSpans = sp.getSpans(
                                    0, end, ForegroundColorSpan.class);
                            SpannableStringBuilder style = new SpannableStringBuilder(textComment);
                            style.clearSpans();
                            for (ForegroundColorSpan foregroundSpan : foregroundColorSpans) {
                                style.setSpan(
                                        new ForegroundColorSpan(foregroundSpan.getForegroundColor()),
                                        sp.getSpanStart(foregroundSpan),
                                        sp.getSpanEnd(foregroundSpan),
                                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            }
                            tv_Comment.setText(style);
                        }
                    } else {
                        // Reached when the list is null or empty, and hides the comment text view.
                        tv_Comment.setVisibility(View.GONE);
                    }
                }
                break;
                case Msg_PostCommentSucc: {
                    // Reloads the first page so the new comment shows, then clears the box,
                    // dismisses the dialog and re-enables posting.
                    Thread t = new Thread(run_LoadTopComment);
                    t.start();
                    Toast.makeText(AdviceDetail.this, "评论提交成功", Toast.LENGTH_SHORT)
                            .show();
                    etCommentContent.setText("");
                    processDialog.dismiss();
                    isPostingComment = false;
                }
                break;
                case Msg_PostCommentFail: {
                    // Stays -1 if no ResultData is attached, and getPostErrorMsg maps it to the
                    // generic message.
                    int errorCode = -1;
                    if (msg.obj != null) {
                        errorCode = ((ResultData) msg.obj).getErrorCode();
                    }
                    Toast.makeText(AdviceDetail.this, getPostErrorMsg(errorCode),
                            Toast.LENGTH_SHORT).show();
                    processDialog.dismiss();
                    isPostingComment = false;
                }
                break;
            }
        }
    };

    Runnable run_LoadTopComment = new Runnable() {
        @Override
        public void run() {
            try {
                // Always loads page 1. The constant 2010 passed here is also used by postComment
                // and appears in the draft cache key.
                int pageIndex = 1;
                ResultData result = commentSystem.getCommentByDestPNo(2010, mPNo, appState.getPNo(), pageIndex);
                if (result.isSucc()) {
                    listComment = (List<CommentItem>) result.getData();
                    handler.sendEmptyMessage(Msg_GetCommentSucc);
                } else {
                    // On failure the list is emptied but no message is sent, so the shown comments
                    // stay as they were. Exceptions are printed and swallowed without a message.
                    listComment = new ArrayList<CommentItem>();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // StatService.onResume here is paired with StatService.onPause in onPause.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * Posts the text captured at click time, not private, without push and with no image IDs. On
     * failure it attaches the whole ResultData so the handler can read its error code.
     */
    private class PostCommentThread extends Thread {
        private String content;

        public PostCommentThread(String content) {
            this.content = content;
        }

        @Override
        public void run() {
            boolean bPrivateFlag = false;
            boolean bPushFlag = false;
            String imageIDs = "";

            ResultData result = commentSystem.postComment(2010, mPNo, appState.getPNo(), content, bPrivateFlag, bPushFlag, imageIDs);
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
     * Error code 999000 maps to network_error. Any other code, including the -1 default, maps to
     * msg_postcomment_common.
     */
    private String getPostErrorMsg(int errorCode) {
        String result = "";
        // 999000: network error code
        if (errorCode == 999000) {
            result = getText(R.string.network_error).toString();
        } else {
            result = getText(R.string.msg_postcomment_common).toString();
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves whatever is left in the comment box each time the activity is destroyed, including
        // after a successful post has cleared it.
        saveCommentToCache();
    }

    /**
     * The key combines the constant with the item number; pno 57 gives "Comment_Cache_2010_57".
     * Empty text removes the key so no old draft comes back, and commit writes synchronously.
     */
    private void saveCommentToCache() {
        String comment = etCommentContent.getText().toString();

        String cacheName = "Comment_Cache_2010_" + mPNo;
        SharedPreferences.Editor sharedata = getSharedPreferences(
                "WorkerRight", Context.MODE_PRIVATE).edit();
        if (comment.length() > 0) {
            sharedata.putString(cacheName, comment);
        } else {
            sharedata.remove(cacheName);
        }
        sharedata.commit();
    }

    /**
     * Must run after mPNo is set, because the key depends on it. If no draft is stored, it falls
     * back to "".
     */
    private void setCommentFromCache() {
        String cacheName = "Comment_Cache_2010_" + mPNo;
        etCommentContent.setText(sharePre.getString(cacheName, ""));
    }
}
