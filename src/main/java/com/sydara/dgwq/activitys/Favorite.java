/*
 * Shows the signed-in user's saved favorites as a paged list. Each page is fetched on a background
 * thread, and the result is posted to a Handler that updates the ListView on the main thread. The
 * runnables, the delete thread and the handler share the items list, pageIndex and the mLoadMore
 * flag. A user who is not signed in is sent to Login first, and the first page loads when that
 * screen returns signed in. Deleting an entry reloads the list from page one. If a detail screen
 * reports that an entry was un-favorited, only that entry is dropped.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.FavoriteItem;
import com.sydara.dgwq.util.FavoriteSystem;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.FavoriteListAdapter;

import java.util.ArrayList;
import java.util.List;

public class Favorite extends Activity {

  private FavoriteListAdapter favoriteAdapter;

  private Intent intent;

  /**
   * Loaded favorites in display order, so a list position is also an index here. run_Load replaces
   * the whole list, and Msg_LoadMore appends to it.
   */
  private List<FavoriteItem> items;

  private Button back, set, search;

  private PublicSystem manPub;

  private FavoriteSystem man;

  private LinearLayout llResult;

  private ProgressDialog processDialog;

  private final int DeleteMenuID = Menu.FIRST;

  private final int OpenMenuID = Menu.FIRST + 1;

  private View foot;

  private ListView lv;

  private MyApp appState;

  /**
   * User number read from MyApp; a value below 1 is treated as signed out.
   */
  private int userPNo=0;

  /**
   * The last page fetched, counted from 1. run_Load resets it to 1, and run_LoadMore asks for
   * pageIndex+1 but increments it only after a successful fetch.
   */
  private int pageIndex=1;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.setContentView(R.layout.favorite);

    TraceSystem.addTrace(this,"");

    manPub = new PublicSystem();
    man = new FavoriteSystem();

    processDialog = new ProgressDialog(this);
    processDialog.setMessage("数据获取中...");

    llResult = (LinearLayout) this.findViewById(R.id.llResult);
    setScreenView();

    appState = (MyApp) this.getApplicationContext();

    lv = (ListView) this.findViewById(R.id.lvList);
    // The list stays hidden until the first load decides, from the item count, whether to show it.
    lv.setVisibility(View.INVISIBLE);
    this.registerForContextMenu(lv);

    back = (Button) findViewById(R.id.back);
    set = (Button) findViewById(R.id.set);
    search = (Button) findViewById(R.id.search);

    set.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        intent = new Intent(Favorite.this, Set.class);
        startActivity(intent);
        Favorite.this.overridePendingTransition(R.anim.right2left,
            R.anim.hold);
      }
    });
    search.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        intent = new Intent(Favorite.this, Search.class);
        startActivity(intent);
        Favorite.this.overridePendingTransition(R.anim.right2left,
            R.anim.hold);
      }
    });

    back.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Favorite.this.finish();
        Favorite.this.overridePendingTransition(0, R.anim.left2right);
      }
    });

    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The footer "more" row; a tap on it fetches the next page.
    foot = inflater.inflate(R.layout.list_more, null, false);

    foot.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // favoriteAdapter stays null until the first load finishes. mLoadMore keeps a second page
        // fetch from starting while one is already running.
        if (favoriteAdapter != null && !mLoadMore) {
          mLoadMore = true;
          processDialog.show();
          Thread thread = new Thread(run_LoadMore);
          thread.start();
        }
      }
    });
    lv.addFooterView(foot);
    lv.setOnItemClickListener(new OnItemClickListener() {
      public void onItemClick(AdapterView<?> arg0, View arg1, int position,
          long arg3) {
        // The footer sits just after the last item, so with 20 items its position is 20, which
        // equals getCount().
        if (position >= favoriteAdapter.getCount()) {
          if (lv.getFooterViewsCount() > 0 && !mLoadMore) {
            mLoadMore = true;
            processDialog.show();
            Thread thread = new Thread(run_LoadMore);
            thread.start();

            foot.clearFocus();
          }
        }else{
          FavoriteItem item = (FavoriteItem) items.get(position);
          openItem(item);
        }
      }
    });
    lv.setOnScrollListener(new OnScrollListener() {
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // With no footer, every page is already loaded, so scrolling starts nothing.
        if (lv.getFooterViewsCount() < 1) {
          return;
        }
        switch (scrollState) {
        case OnScrollListener.SCROLL_STATE_IDLE: {

          // When scrolling stops with the last row or footer in view, the next page loads
          // automatically, without showing the progress dialog.
          if (view.getLastVisiblePosition() == (view.getCount() - 1)
              && !mLoadMore) {

            mLoadMore = true;
            Thread thread = new Thread(run_LoadMore);
            thread.start();
          }
        }
          break;
        }
      }

      public void onScroll(AbsListView view, int firstVisibleItem,
          int visibleItemCount, int totalItemCount) {
      }
    });

    userPNo = appState.getPNo();

    // A signed-out user goes to Login under RC_Login, and onActivityResult starts the load if
    // sign-in succeeds.
    if (userPNo < 1) {
      Toast.makeText(this, "必须登录才能查看收藏记录", Toast.LENGTH_SHORT).show();

      Intent intent = new Intent(Favorite.this, Login.class);
      bundle = new Bundle();
      intent.putExtras(bundle);
      startActivityForResult(intent, RC_Login);
      Favorite.this.overridePendingTransition(R.anim.right2left,
          R.anim.hold);

    } else {
      processDialog.show();

      Thread thread = new Thread(run_Load);
      thread.start();
    }
  }

 @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // A long press on the footer gives a position past the items, so no menu is built for it.
    if (((AdapterContextMenuInfo) menuInfo).position >= items.size())
      return;
    menu.setHeaderTitle("收藏夹操作");
    menu.add(0, OpenMenuID, 1, "打开");
    menu.add(0, DeleteMenuID, 2, "删除");
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item
        .getMenuInfo();
    // The menu position is used directly as an index into items; onCreateContextMenu builds no
    // menu for positions past the items.
    FavoriteItem fItem = (FavoriteItem) items.get(menuInfo.position);

    switch (item.getItemId()) {
    case DeleteMenuID:
      processDialog.show();
      // The delete runs on its own thread. If it succeeds, Msg_DelSucc reloads page one; if it
      // fails, Msg_Error only shows a toast.
      DelFavorite thread = new DelFavorite(userPNo,fItem.getDataTypeID(),fItem
          .getDataPNo());
      thread.start();
      break;

    case OpenMenuID:
      this.openItem(fItem);
      break;
    }

    return super.onContextItemSelected(item);
  }

  Runnable run_Load = new Runnable() {
    public void run() {
      try {
        // When signed out, an empty list is still posted as a first load, so the screen shows no
        // entries.
        if (userPNo<1) {
          items = new ArrayList<FavoriteItem>();
          handler.sendEmptyMessage(Msg_FirstLoad);
        } else {
          pageIndex = 1;
          ResultData data = man.getFavoriteByUserPNo(userPNo,pageIndex);
          if (data.isSucc()) {
            items = (List<FavoriteItem>) data.getData();
            handler.sendEmptyMessage(Msg_FirstLoad);
          } else {
            // On failure items is set to an empty list, so Msg_Error's size check treats the
            // screen as empty and hides the list.
            items = new ArrayList<FavoriteItem>();
            handler.sendEmptyMessage(Msg_Error);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
  };

  /**
   * Holds the user and entry keys fixed when the delete starts, so they do not depend on later
   * changes to items.
   */
  private class DelFavorite extends Thread {
    private int userNo;

    private int dataTypeID;

    private int dataPNo;

    public DelFavorite(int userNo,int dataTypeID,int dataPNo) {
      this.userNo = userNo;
      this.dataTypeID = dataTypeID;
      this.dataPNo = dataPNo;
    }

    public void run() {
      boolean bSucc= man.deleteFavoriteByUserPNo(userNo,dataTypeID, dataPNo);
      if (bSucc) {
        handler.sendEmptyMessage(Msg_DelSucc);
      } else {
        handler.sendEmptyMessage(Msg_Error);
      }
    }
  }

  /**
   * Passes the entry's number as "id" and its type as "dataType". The detail screen opens under
   * RC_View so it can report an un-favorite back.
   */
  private void openItem(FavoriteItem item) {
    int typeId = item.getDataTypeID();
    int nDataPNo = item.getDataPNo();

    bundle = new Bundle();
    bundle.putInt("id", nDataPNo);
    bundle.putInt("dataType", typeId);

    // data type 1007 is opened as a question
    if(typeId==1007){
      intent = new Intent(Favorite.this, QuestionDetail.class);
    }
    else{
      intent = new Intent(Favorite.this, DataContent.class);
    }
    intent.putExtras(bundle);
    startActivityForResult(intent, RC_View);
    Favorite.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case RC_View:
      switch (resultCode) {
      case RESULT_OK:
        // Reads the "isUnFavorite", "id" and "dataType" extras that the detail screen sets on its
        // result.
        Bundle bunde = data.getExtras();

        boolean unFovarite = bunde.getBoolean("isUnFavorite", false);
        if (unFovarite) {
          int dataID = bunde.getInt("id", 0);
          int dataType = bunde.getInt("dataType", 0);

          // Only the local list changes here; nothing is fetched again from the server.
          RemoveItem(dataID, dataType);
          favoriteAdapter.notifyDataSetChanged();
        }
        break;
      }
      break;

   case RC_Login:
      if (resultCode == RESULT_OK) {
        // Re-reads the app state because Login may have changed the stored user number.
        appState = (MyApp) this.getApplicationContext();
        boolean isLogined = data.getExtras().getBoolean("isLogined", false);
        if (isLogined) {

          userPNo = appState.getPNo();
          processDialog.show();

          Thread thread = new Thread(run_Load);
          thread.start();
        }
      }
      break;
    }
  }

  /**
   * Removes the first entry matching both number and type. The break stops the loop right after
   * the removal, before the shifted indices are used.
   */
  private void RemoveItem(int dataID, int dataType) {
    for (int i = 0; i < items.size(); i++) {
      FavoriteItem item = items.get(i);
      if (item.getDataPNo() == dataID && item.getDataTypeID() == dataType) {
        items.remove(item);
        break;
      }
    }
  }

  Runnable run_LoadMore = new Runnable() {
    public void run() {
      try {
        if (userPNo<1) {
          items = new ArrayList<FavoriteItem>();
          handler.sendEmptyMessage(Msg_LoadMore);
        } else {
          // If the fetch fails, pageIndex stays the same, so the next attempt asks for the same
          // page again.
          ResultData data = man.getFavoriteByUserPNo(userPNo,pageIndex+1);
          if (data.isSucc()) {
            List<FavoriteItem> sub = (List<FavoriteItem>) data.getData();
            pageIndex++;

            handler.sendMessage(handler.obtainMessage(Msg_LoadMore, sub));
          } else {
            handler.sendEmptyMessage(Msg_Error);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // The flag is cleared after success, failure or an exception, so later scrolls or taps can
        // start another fetch.
        mLoadMore = false;
      }
    }
  };

  /**
   * Set on the main thread before a page fetch starts and cleared by the worker thread when it
   * ends.
   */
  private boolean mLoadMore = false;

  private final int Msg_FirstLoad = 1;

  private final int Msg_LoadMore = 2;

  private final int Msg_DelSucc = 3;

  private final int Msg_Error = -1;

  private final int RC_View = 1;

  private final int RC_Login = 2;

  private Bundle bundle;

  /**
   * Created on the main thread, so every list, adapter and toast update below runs there,
   * whichever thread sent the message.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case Msg_FirstLoad:
        // A new adapter is built on each first load, because run_Load replaced the items list that
        // the old adapter held.
        favoriteAdapter = new FavoriteListAdapter(Favorite.this,items);
        // The footer is added back if an earlier load removed it, for example when a reload after
        // a delete leaves more pages than before.
        if (lv.getFooterViewsCount() < 1) {
          lv.addFooterView(foot);
        }
        lv.setAdapter(favoriteAdapter);
        
        if (items.size() > 0) {
          lv.setVisibility(View.VISIBLE);
        } else {
          lv.setVisibility(View.GONE);
        }

        // man.TotalCount is the total from the last fetch. With 20 items shown and a total of 20,
        // the footer goes away and no more pages are requested.
        if (items.size() >= man.TotalCount) {
          lv.removeFooterView(foot);
        }
        break;
      case Msg_LoadMore:
        if (msg.obj != null) {
          // Appends the page carried in msg.obj; a null page adds nothing but still rechecks the
          // total.
          items.addAll((List<FavoriteItem>) msg.obj);
        }

        if (items.size() >= man.TotalCount) {
          lv.removeFooterView(foot);
        }

        favoriteAdapter.notifyDataSetChanged();
        break;

      case Msg_DelSucc:
        Toast.makeText(Favorite.this, "删除成功", Toast.LENGTH_SHORT).show();

        // After a delete the list is reloaded from the first page, so totals and paging reflect
        // the server state.
        processDialog.show();

        Thread thread = new Thread(run_Load);
        thread.start();
        break;

      case Msg_Error:
        if(items.size()<=0){
          lv.setVisibility(View.GONE);
        }

        Toast.makeText(Favorite.this, getString(R.string.network_error),
            Toast.LENGTH_SHORT).show();
        break;

      }
      // Runs for every message, closing the dialog that any load or delete opened.
      processDialog.dismiss();
    }
  };

  /**
   * Only the background changes with orientation; the list and its data are kept.
   */
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    setScreenView();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      // Back ends the screen with the same slide-out animation as the back button. The key is
      // still passed to the superclass afterwards.
      Favorite.this.finish();
      Favorite.this.overridePendingTransition(0, R.anim.left2right);
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * Picks the portrait or landscape background from the current screen orientation.
   */
  private void setScreenView() {
    if (Util.ScreenOrient(Favorite.this) == Configuration.ORIENTATION_PORTRAIT) {
      llResult.setBackgroundResource(R.drawable.set_bg);
    } else {
      llResult.setBackgroundResource(R.drawable.set_bg_land);
    }
  }

  protected void onResume() {
    super.onResume(); // Always call the superclass method first
    // Reports the screen's resume and pause to Baidu's statistics service so its visits are
    // counted.
    StatService.onResume(this);
  }

  protected void onPause() {
    super.onPause(); // Always call the superclass method first
    StatService.onPause(this);
  }
}
