/*
 * Fragment that shows a paged list of data items for the PID and SubClassID its caller sets,
 * fetched through DataItemSystem on worker threads. run() loads page 1 and replaces the shared
 * list, falling back to XML history saved in the database when the request fails. run_LoadMore
 * appends the next page, and refreshCommentCount updates comment counts each time the fragment
 * resumes. Worker threads leave the views alone and send messages to handler, which updates the
 * adapter, the footer, the loading view and the progress dialog on the UI thread. pageIndex and
 * mLoadMore are shared between these threads and the scroll and click callbacks.
 */
package com.sydara.dgwq.nszgh;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.DataContent;
import com.sydara.dgwq.controls.CustomListView;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.DataItem;
import com.sydara.dgwq.util.DataItemSystem;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.wradapter.NewsListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class CommunityList extends Fragment implements Runnable,CustomListView.OnRefreshListener{
    private static final int MSG_ViewAd = 100;
    private View foot;
    private View header_all;
    private MyApp appState;
    private FragmentActivity mActivity;
    private ProgressDialog processDialog;
    private SharedPreferences sharePre;
    private RelativeLayout layoutAd2;

    /**
     * Stays null until the view is created, and handler uses it, so a load is only started after
     * lvList is assigned.
     */
    private CustomListView lvList = null;
    private NewsListAdapter dataAdapter;
    private DataItemSystem dataSystem;
    /**
     * Shared by the UI thread and the worker threads; the synchronized wrapper makes each single
     * add, get or size call atomic. The adapter is built over this same list object, so loads
     * clear and refill it in place rather than replacing it.
     */
    private List<DataItem> data_list = Collections.synchronizedList(new ArrayList<DataItem>());

    private LinearLayout llLoading;

    private final int GetData = 0;
    private final int Msg_LoadMore = 2;
    private final int Msg_Error = 10;
    private final int Msg_RefreshComment = 101;

    /**
     * Counts from 1 and holds the last page loaded; run() fetches this page and run_LoadMore
     * fetches the one after it.
     */
    private int pageIndex = 1;
    private int pageSize = 20;

    private boolean mShowTime = true;

    private boolean isSearching = false;
    private String SearchKeys = "";
    private boolean mSearching_All = false;

    /**
     * Set while a next-page load is running, so a click, a footer tap or a scroll can't start a
     * second one; run_LoadMore clears it in its finally block whether the load succeeds or fails.
     */
    private boolean mLoadMore = false;

    /**
     * The caller sets these before the first load; ShowTips is passed to the adapter's new-item
     * tip setting.
     */
    public int PID=205;
    public int SubClassID=0;
    public boolean ShowTips = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        appState = (MyApp)mActivity.getApplicationContext();
        dataSystem = new DataItemSystem();

        processDialog = new ProgressDialog(mActivity);
        processDialog.setMessage("数据获取中...");

        // AREA_ID in this preferences file picks the area for every list request, and 0 is used
        // when it is absent.
        sharePre = mActivity.getSharedPreferences("WorkerRight", 0);

        // Footer row offering the next page; it stays attached only while fewer items are loaded
        // than dataSystem.TotalCount.
        foot = ((LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.list_more, null, false);


        header_all = ((LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.search_list_header, null, false);
        header_all.setFocusable(false);
        header_all.setClickable(false);

        // A footer tap loads the next page on a new thread. mLoadMore drops taps made while a load
        // is running, and handler dismisses the dialog when the result message arrives.
        foot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (mLoadMore) {
                    return;
                }
                mLoadMore = true;
                processDialog.show();
                Thread thread = new Thread(run_LoadMore);
                thread.start();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_list, container, false);
        llLoading = (LinearLayout) rootView.findViewById(R.id.llLoading);

        lvList = (CustomListView) rootView.findViewById(R.id.lvList);
        // Pull-to-refresh on the list calls onRefresh, which reloads page 1.
        lvList.setonRefreshListener(this);
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // List positions are one ahead of adapter positions, and a position past the last
                // item is the footer. With 20 items, tapping position 21 gives 20 >= 20, so it
                // starts the next page instead of opening an item.
                if ((arg2 - 1) >= dataAdapter.getCount()) {
                    if(lvList.getFooterViewsCount()>0 && !mLoadMore){
                        mLoadMore = true;
                        processDialog.show();
                        Thread thread = new Thread(run_LoadMore);
                        thread.start();
                        foot.clearFocus();
                    }
                    return;
                }

                // Opens the tapped item in DataContent, keyed by its id and type id; the read flag
                // is changed only on the in-memory item.
                DataItem item = dataAdapter.getSelectedItem((arg2 - 1));
                int typeId = item.getTypeid();

                Bundle bundle = new Bundle();
                bundle.putInt("id", item.getId());
                bundle.putInt("dataType", typeId);
                bundle.putBoolean("ShowTime", true);
                bundle.putBoolean("isNews",true);
                bundle.putBoolean("showRight", false);
                Intent intent = new Intent(mActivity, DataContent.class);
                intent.putExtras(bundle);
                startActivity(intent);
                AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);

                item.setReadFlag("1");
            }
        });

        // When the footer is missing but more items remain, any scroll puts it back. When the
        // footer is present, coming to rest with the last row visible loads the next page. This
        // path shows no progress dialog, unlike the footer tap.
        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (lvList.getFooterViewsCount() < 1) {
                    if (data_list.size() < dataSystem.TotalCount) {
                        // Removing before adding means the list never holds the footer twice; the
                        // same pairing is used wherever the footer is restored.
                        lvList.removeFooterView(foot);
                        lvList.addFooterView(foot);
                    }
                } else {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                            && view.getLastVisiblePosition() == view.getCount() - 1) {
                        if (!mLoadMore) {
                            mLoadMore = true;
                            Thread thread = new Thread(run_LoadMore);
                            thread.start();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                lvList.onScroll(view, firstVisibleItem, visibleItemCount,
                        totalItemCount);
            }
        });

        // A fresh fragment with no data starts the page-1 load and shows the loading view. When
        // the view is recreated over a list that is already filled, the adapter is rebuilt from
        // that list and the footer restored, with no new request.
        if((data_list.size() < 1) && !mSearching_All){
            Thread thread = new Thread(this);
            thread.start();
            llLoading.setVisibility(View.VISIBLE);
        }else{
            if(data_list.size()<dataSystem.TotalCount){
                lvList.removeFooterView(foot);
                lvList.addFooterView(foot);
            }else{
                lvList.removeFooterView(foot);
            }

            dataAdapter = new NewsListAdapter(mActivity,data_list);
            dataAdapter.setShowNewTip(ShowTips);
            lvList.setAdapter(dataAdapter);
        }

        return rootView;
    }

    /**
     * Runs on a worker thread and fetches page pageIndex. On success it shows the new items and
     * saves their XML as history. On failure it shows the saved history, flagged true so handler
     * shows a notice, or else an empty list together with the error text.
     */
    public void run(){
        try {
            // With SubClassID left at its default of 0, this branch shows an empty list and sends
            // no request.
            if((SubClassID<1) || (PID<1)){
                // setList posts the replacement to the same handler before GetData is sent, so the
                // list is already replaced when GetData is handled; the same order holds in the
                // branches below.
                setList(new ArrayList<DataItem>());
                handler.sendEmptyMessage(GetData);
                return;
            }

            int Aid = sharePre.getInt("AREA_ID",0);
            int userPNo = appState.getPNo();
            ResultData data = dataSystem.getDataItemList(PID,SubClassID,Aid, pageSize, pageIndex,userPNo);
            if(data.isSucc()){
                setList((List<DataItem>) data.getData());
                // History is saved under PID and type 2000, the same key getHistory reads. It runs
                // on its own thread, so GetData is sent without waiting for the save.
                SaveHistoryThread tSave = new SaveHistoryThread(PID,2000,data.getXml());
                tSave.start();
                handler.sendEmptyMessage(GetData);
            } else {
                List<DataItem> history = getHistory(PID,2000);
                // History is used only when it holds more than one item; a single saved item takes
                // the error path.
                if(history!=null && history.size()>1){
                    setList(history);
                    Message msg = new Message();
                    // obj set to true tells the GetData case that the list came from history.
                    msg.obj = true;
                    msg.what = GetData;
                    handler.sendMessage(msg);
                } else {
                    setList(new ArrayList<DataItem>());
                    Message msg = new Message();
                    msg.obj = data.getExceptionMessage();
                    msg.what = Msg_Error;
                    handler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the shared list's contents on the UI thread through handler.post. The list object
     * itself is kept because the adapter holds a reference to it.
     */
    private void setList(final List<DataItem> list){
        handler.post(new Runnable() {
            public void run() {
                if(data_list!=null){
                    data_list.clear();
                    data_list.addAll(list);
                } else {
                    data_list = Collections.synchronizedList(list);
                }
            }
        });
    }

    /**
     * Reads the XML saved for this id and type and parses it with dataSystem.readXML; the caller
     * checks the result for null before using it.
     */
    private List<DataItem> getHistory(int dataID,int dataType){
        DatabaseManager db = new DatabaseManager(mActivity);
        String xml = db.getHistoryDataXml(dataID, dataType);
        return dataSystem.readXML(xml);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshCommentCount();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Starts refreshCommentCount on a new thread; onResume calls this each time the fragment comes
     * back.
     */
    private void refreshCommentCount(){
        Thread tRefreshCommentCount = new Thread(refreshCommentCount);
        tRefreshCommentCount.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Created on the UI thread, so each worker result is applied to the views here. The progress
     * dialog is dismissed after every message, whichever case ran.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GetData:
                    // The footer stays only while more items exist. With TotalCount 45 and 20
                    // loaded it is kept; with all 45 loaded it is removed.
                    if(data_list.size() < dataSystem.TotalCount){
                        lvList.removeFooterView(foot);
                        lvList.addFooterView(foot);
                    } else { //没有更多了
                        lvList.removeFooterView(foot);
                    }

                    // The adapter is created once over data_list; later loads only notify it,
                    // because the list object is shared.
                    if(dataAdapter == null){
                        dataAdapter = new NewsListAdapter(mActivity,data_list);
                        dataAdapter.setShowNewTip(ShowTips);
                        dataAdapter.setShowTime(mShowTime);
                        lvList.setAdapter(dataAdapter);
                    } else {
                        dataAdapter.notifyDataSetChanged();
                    }

                    if(data_list.size()>0) {
                        lvList.setVisibility(View.VISIBLE);
                    } else {
                        lvList.setVisibility(View.GONE);
                    }
                    // obj is true only for a history fallback; a null obj means fresh data.
                    boolean isHistory = false;
                    if(msg.obj!=null) isHistory = (Boolean)msg.obj;
                    if(isHistory) Toast.makeText(mActivity,mActivity.getString(R.string.history_msg),Toast.LENGTH_SHORT).show();
                    llLoading.setVisibility(View.GONE);
                    lvList.onRefreshComplete();
                    break;
                case Msg_LoadMore:
                    // Appends the next page to the end of the list, and the footer goes once the
                    // loaded count reaches TotalCount. With TotalCount 45 and pages of 20, page 2
                    // makes 40 and keeps the footer, and page 3 makes 45 and removes it.
                    data_list.addAll((List<DataItem>) msg.obj);
                    if(data_list.size() >= dataSystem.TotalCount){
                        lvList.removeFooterView(foot);
                    }

                    dataAdapter.notifyDataSetChanged();
                    break;
                case Msg_Error:
                    // The list stays visible when earlier items exist, so a failed next page only
                    // shows the error toast.
                    if(data_list.size() <= 0) {
                        lvList.setVisibility(View.GONE);
                    }
                    Toast.makeText(mActivity,mActivity.getString(R.string.network_error),Toast.LENGTH_SHORT).show();
                    llLoading.setVisibility(View.GONE);
                    lvList.onRefreshComplete();
                    break;
                case Msg_RefreshComment:
                    if(dataAdapter != null){
                        dataAdapter.notifyDataSetChanged();
                    }
                    break;
                case MSG_ViewAd:
                    layoutAd2.setVisibility(View.VISIBLE);
                    break;
            }
            processDialog.dismiss();
        }
    };

    @Override
    public void onRefresh() {
        // Pull-to-refresh starts over from page 1. run() then replaces the list rather than
        // appending to it, so pages loaded earlier are dropped.
        pageIndex = 1;
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Requests the page after pageIndex and advances pageIndex only when the request succeeds, so
     * a failed load asks for the same page next time. With pageIndex 1 it asks for page 2, and
     * pageIndex becomes 2 before the items are posted.
     */
    Runnable run_LoadMore = new Runnable() {
        public void run() {
            try {
                int Aid = sharePre.getInt("AREA_ID",0);
                int userPNo = appState.getPNo();
                ResultData data = dataSystem.getDataItemList(PID,SubClassID,Aid, pageSize, (pageIndex+1),userPNo);
                if(data.isSucc()){
                    List<DataItem> sub = (List<DataItem>)data.getData();
                    pageIndex += 1;
                    handler.obtainMessage(Msg_LoadMore, sub).sendToTarget();
                } else {
                    handler.sendEmptyMessage(Msg_Error);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mLoadMore = false;
            }
        }
    };

    /**
     * Sends the ids of all loaded items as one comma-separated string. It then copies back each
     * count found in the returned table, keyed by the id as text, and items whose id is missing
     * keep their count. For example, ids 5 and 9 build "5,9,", which is trimmed to "5,9".
     */
    Runnable refreshCommentCount = new Runnable(){
        public void run(){
            try {
                String pNos = "";
                if(data_list!=null && data_list.size()>0){
                    for(int index=0;index<data_list.size();index++){
                        pNos += (data_list.get(index).getId())+",";
                    }
                }
                // With no items loaded there is nothing to ask for, so no request is made.
                if(pNos.trim().length()<1){
                    return;
                }
                if(pNos.endsWith(",")){
                    pNos = pNos.substring(0, pNos.length()-1);
                }
                ResultData rd = dataSystem.getCommentCountList(pNos);
                if(rd.isSucc()){
                    @SuppressWarnings("unchecked")
                    Hashtable<String, Integer> items = (Hashtable<String, Integer>) rd.getData();
                    if(data_list!=null && data_list.size()>0){
                        for(int index=0;index<data_list.size();index++){
                            DataItem item = data_list.get(index);
                            Integer nNewComment = items.get(String.valueOf(item.getId()));
                            if(nNewComment!=null){
                                item.setCommentCount(nNewComment);
                            }
                        }
                    }
                    // The counts were changed on this worker thread; this message makes the
                    // adapter redraw them on the UI thread.
                    handler.sendEmptyMessage(Msg_RefreshComment);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Writes one page's XML to the database off the UI thread, with the current time as its
     * timestamp. A failure is only printed, and the list already shown is unaffected.
     */
    private class SaveHistoryThread extends Thread{
        private int dataID;
        private int dataType;
        private String dataXml;
        public SaveHistoryThread(int dataID,int dataType,String dataXml){
            this.dataID = dataID;
            this.dataType = dataType;
            this.dataXml = dataXml;
        }

        public void run(){
            try {
                DatabaseManager db = new DatabaseManager(mActivity);
                db.saveHistory(dataID, dataType, dataXml, System.currentTimeMillis());
            } catch (Exception ee){
                ee.printStackTrace();
            }
        }
    }
}
