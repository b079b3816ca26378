/*
 * Hosts the AddQuestion fragment for the question id passed as the "id" extra, handing it to the
 * fragment as the "PNo" argument, and offers buttons for settings, search and back. As a
 * RefreshListener, its onPostQuestion puts a status, title and content into the launching intent's
 * bundle and returns that intent as a RESULT_OK result, so it keeps the original "id" as well.
 */
package com.sydara.dgwq.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.fragment.AddQuestion;
import com.sydara.dgwq.util.RefreshListener;

public class QuestionUpdate extends FragmentActivity implements RefreshListener {
    private Button back, set, search;
    private Intent intent;
    private Bundle bundle;
    /**
     * Copied from the launch intent and passed on to the fragment.
     */
    private int mPNo = 0;
    private AddQuestion fmAddQuestion;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.question_update);

        back = (Button) findViewById(R.id.back);
        set = (Button) findViewById(R.id.set);
        search = (Button) findViewById(R.id.search);

        set.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                intent = new Intent(QuestionUpdate.this, Set.class);
                startActivity(intent);
                overridePendingTransition(R.anim.right2left, R.anim.hold);
            }
        });

        search.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                intent = new Intent(QuestionUpdate.this, Search.class);
                startActivity(intent);
                overridePendingTransition(R.anim.right2left, R.anim.hold);
            }
        });

        back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, R.anim.left2right);
            }
        });

        // Both fields are kept because onPostQuestion writes into this same bundle and intent;
        // without extras, getInt here would throw.
        intent = getIntent();
        bundle = intent.getExtras();
        mPNo = bundle.getInt("id");
        fmAddQuestion = new AddQuestion();
        Bundle ky = new Bundle();
        ky.putInt("PNo", mPNo);
        fmAddQuestion.setArguments(ky);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (savedInstanceState == null) {
            transaction.add(R.id.llContent,fmAddQuestion);
        }
        // The fragment is added only on the first onCreate; after a configuration change the
        // restored one is kept.
        transaction.commit();
    }

    /**
     * The back key finishes with the slide-out animation, then falls through to default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finish();
            overridePendingTransition(0, R.anim.left2right);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Delegates to FragmentActivity, which passes results on to fragments that started the
     * request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Change notifications are ignored here.
     */
    @Override
    public void onMyQuestionChange(int nState) {

    }

    @Override
    public void onAllQuestionChange(int nState) {

    }

    /**
     * Stores statusid 1, title and content in the launch bundle, sets it on the launch intent as
     * the result and finishes.
     */
    @Override
    public void onPostQuestion(String title, String content) {
        bundle.putInt("statusid",1);
        bundle.putString("title", title);
        bundle.putString("content",content);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        this.finish();
        overridePendingTransition(0, R.anim.left2right);
    }
}
