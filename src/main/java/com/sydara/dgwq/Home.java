/*
 * Runs the home screen: a banner of up to five hot-point images at the top, a list of tool
 * entries, and buttons that open other screens. The hot-point list comes from the application
 * state, or from a background GetHotPointList thread that stores the list there and posts
 * MSG_RefreshHotPointImage so bindHotPoint rebuilds the flipper pages and indicator dots on the UI
 * thread. A Timer posts MSG_NextImage every five seconds, and fling gestures on rlTop post next or
 * previous messages. The handler turns the flipper and keeps currentImageIndex and the enabled dot
 * in step. A single tap opens the detail screen for the page at currentImageIndex.
 */
package com.sydara.dgwq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sydara.dgwq.activitys.AskLawyerMain;
import com.sydara.dgwq.activitys.CaseList;
import com.sydara.dgwq.activitys.CommonLawList;
import com.sydara.dgwq.activitys.DataContent;
import com.sydara.dgwq.activitys.EntrustMain;
import com.sydara.dgwq.activitys.IncomeTax;
import com.sydara.dgwq.activitys.Job;
import com.sydara.dgwq.activitys.Login;
import com.sydara.dgwq.activitys.NXJSJ;
import com.sydara.dgwq.activitys.SBCX;
import com.sydara.dgwq.activitys.SYQSJ;
import com.sydara.dgwq.tool.BitmapManager;
import com.sydara.dgwq.tool.NetworkTool;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.DataItemSystem;
import com.sydara.dgwq.util.HotPointFile;
import com.sydara.dgwq.util.HotPointItem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveToHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.ToolsItem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.ToolsListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主页面
 *
 */
public class Home extends Activity implements OnTouchListener,OnGestureListener {
	
	
	/**
	 * Holds one ImageView per hot-point item, in list order, so getHotPointImageView(index) and
	 * the list index name the same page.
	 */
	private ViewFlipper vfTop = null;// 滚动图片控件
	/**
	 * Caps both the number of flipper pages and the number of dots; initPointImageList reads this
	 * many children from pointLayout, so the layout needs at least five dot views.
	 */
	private final int MaxImageCount = 5;       //最多显示五张图片
	/**
	 * Number of banner pages; the handler rotates only when this is above 1, and currentImageIndex
	 * wraps modulo it.
	 */
	private int imgCount = 1;                  //实际显示的图片数量
	
	
	/**
	 * Index of the page on screen, kept in step with vfTop by the handler; showHotPoint and
	 * refreshImageFlag both read it.
	 */
	private int currentImageIndex = 0;   // 当前图片的索引
	private final int MSG_NextImage = 1; // 下一张图片
	private final int MSG_PreImage = 2;  // 上一张图片
	/**
	 * Sent by onFling before each flip, but handleMessage has no case for it, so it falls to the
	 * default branch.
	 */
	private final int MSG_TimeWait = 5;
	private final int MSG_ImageDownloadSucc = 8;
	private final int MSG_ImageDownloadFail = 9;
	
	/**
	 * Posted by GetHotPointList after it stores a new list in appState, so the rebind runs on the
	 * thread that owns the views.
	 */
	private final int MSG_RefreshHotPointImage = 10;
	private final int MSG_SetFirstHotPointImage =11;
	/**
	 * Minimum horizontal travel in pixels: dragging from x=300 to x=220 covers 80, which is over
	 * 50, so it counts as a left swipe.
	 */
	private static final int FLING_MIN_DISTANCE = 50;
	/**
	 * With a threshold of 0, any nonzero horizontal speed passes the velocity test.
	 */
	private static final int FLING_MIN_VELOCITY = 0;
	
	/**
	 * Request codes that onActivityResult compares against to tell which screen returned.
	 */
	private final int RC_SelectModel=1;
	
	private ToolSystem manTool;
	private final int RC_Ask = 2;;
	// 自动滚动图片的间隔时间
	private final int waitTime = 5000;
	private Intent intent;
	private Bundle bundle;
	private Button btn_ask;
	private Button btn_daiban;
	private Button btn_zixuezica;
	private Button login;
	private Button search;
	private ScaleAnimation aniScale; 
	private ScaleAnimation aniScaleBig; 
	private MyApp appState;
	private ListView lvList;
	private List<ToolsItem> listTools;
	private LinearLayout pointLayout;
	private ImageView[] imgs;
	private TextView main_title;
	private RelativeLayout rlTop; 
	private ImageView ivLine; 
	private LinearLayout llTools;
	private LinearLayout llLogin;
	private DataItemSystem manDataItem;
	/**
	 * Target size in pixels handed to BitmapManager when a banner image is downloaded.
	 */
	private final int ImageWidth = 720;
	private final int ImageHeight = 260;
	/**
	 * True once a list is on screen from appState or from a successful download; while false,
	 * onResume starts a download-only thread, so a failed download is retried on the next resume.
	 */
	private boolean HotPointListLoaded   =false;
	
	
	
	/**
	 * 初始化主页面
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		   requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setContentView(R.layout.home);
		 // Everything after setContentView depends on the home layout being inflated first,
		 // because each findViewById below reads from it.
		 TraceSystem.addTrace(this, "");
		 appState = ((MyApp) getApplicationContext());
		 manDataItem=new DataItemSystem();
         manTool=new ToolSystem();
		 mGestureDetector = new GestureDetector(this);//手势监听
		 
		 ivLine = (ImageView)findViewById(R.id.ivLine);
		 main_title = (TextView) findViewById(R.id.main_title);  
		 pointLayout = (LinearLayout) findViewById(R.id.point_layout);   //热点底部位置
		 vfTop = (ViewFlipper) findViewById(R.id.vfTop);                 //ViewFlipper顶部
		 rlTop = (RelativeLayout) findViewById(R.id.rlTop);              //RelativeLayout
		 llTools =(LinearLayout) findViewById(R.id.llTools);             //工具
		 llLogin  = (LinearLayout) findViewById(R.id.llLogin);          //登录菜单
		 // A list left in appState by an earlier run is bound at once. Otherwise a history-only
		 // thread is started, and the onResume that follows onCreate sees the flag still false and
		 // starts the download thread. A first launch therefore starts both threads.
		 List<HotPointItem> list = appState.getHotPoint();
		 if(list!=null && list.size()>0)
		 {
		   HotPointListLoaded = true;
		   bindHotPoint(list);
		 }else
		 {
		   HotPointListLoaded = false;
		   GetHotPointList thread = new GetHotPointList(true,false);
		   thread.start();
		 }
		
		  //RelativeLayout上触摸事件
		 rlTop.setOnTouchListener(this);
		 // The touch listener returns whatever the gesture detector returns, and onDown returns
		 // false. Making the view long-clickable lets the view's own handling consume ACTION_DOWN,
		 // so the later move and up events still arrive and flings can be detected.
		 rlTop.setLongClickable(true);
		 
		
		 //选择模式
		 main_title.setOnClickListener(new OnClickListener()
		 {
		    public void onClick(View v)
		     {
		    	Home.this.selectModel();
		     }
		 });
		 
		 
		 
		 //按钮动画
		 aniScale = new ScaleAnimation(1.0f, 0.95f, 1.0f, 0.95f, ScaleAnimation.RELATIVE_TO_SELF,0.5f,  ScaleAnimation.RELATIVE_TO_SELF,0.5f); 
		 aniScale.setDuration(50);
		 aniScale.setFillAfter(true);
		 //按钮还原放大的动画
		 aniScaleBig = new ScaleAnimation(1.0f, 1.0f, 1.0f,1.0f, ScaleAnimation.RELATIVE_TO_SELF,0.5f,  ScaleAnimation.RELATIVE_TO_SELF,0.5f); 
		 aniScaleBig.setDuration(50);
		 
		 
		// One listener serves both clicks and touches. The login row and search button get only
		// click handling, so they have no press animation.
		ButtonListener btnListener = new ButtonListener(); 
		btn_ask = ((Button) findViewById(R.id.btn_ask));
		btn_ask.setOnClickListener(btnListener);
		btn_ask.setOnTouchListener(btnListener); 

		btn_daiban = (Button) findViewById(R.id.btn_daiban);
		btn_daiban.setOnClickListener(btnListener);
		btn_daiban.setOnTouchListener(btnListener);
		
		btn_zixuezica = (Button) findViewById(R.id.btn_zixuezica);
		btn_zixuezica.setOnClickListener(btnListener);
		btn_zixuezica.setOnTouchListener(btnListener);
		
		login = (Button) findViewById(R.id.login);
		login.setOnClickListener(btnListener);
		llLogin.setOnClickListener(btnListener);
		
		search = (Button) findViewById(R.id.search);
		search.setOnClickListener(btnListener);
		
		
		lvList = (ListView)findViewById(R.id.lvList);
		listTools = this.getToolsList(0);
		ToolsListAdapter dataAdapter = new ToolsListAdapter(this, listTools);
		lvList.setAdapter(dataAdapter);
		//工具点击
		lvList.setOnItemClickListener(new  OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1,int pos,
					long arg3) {
				// Dispatches on the item's id, not its row position, so the order in getToolsList
				// can change without changing where each row leads.
				ToolsItem selected = listTools.get(pos);
				if(selected!=null)
				{
					switch(selected.getId())
					{
					case 1://法律
						intent = new Intent(Home.this, CommonLawList.class);
						Home.this.startActivity(intent);
						AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
						break;
					case 10://案例
						intent = new Intent(Home.this, CaseList.class);
						Home.this.startActivity(intent);
						AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
						break;
					case 2://个人所得税
						intent = new Intent(Home.this, IncomeTax.class);
						Home.this.startActivity(intent);
						AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
						break;
					case 4://社保查询
						intent = new Intent(Home.this, SBCX.class);
						Home.this.startActivity(intent);
						AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
						break;
					case 5://年休假
						intent = new Intent(Home.this, NXJSJ.class);
						Home.this.startActivity(intent);
						AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
						break;
					case 6://试用期
						intent = new Intent(Home.this, SYQSJ.class);
						Home.this.startActivity(intent);
						AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
						break;
					
					case 8://找工作
						intent = new Intent(Home.this, Job.class);
						Home.this.startActivity(intent);
						AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
						break;					
					case 9://更多
						intent = new Intent(Home.this, GongJu.class);
						Home.this.startActivity(intent);
						AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
						break;
					default:
						break;
					}
				}
			}
		});

		//图片切换定时
		timer = new Timer();
		// The task field is created with the instance, so it exists before this call; scheduling
		// starts its first run after waitTime.
		timer.schedule(task, waitTime, waitTime);
		
		
		
		
		 
		//延时加载
		 Handler t = new Handler();
		   Runnable r = new Runnable(){  
		   @Override  
	       public void run() {
			  // Runs after a 500 ms delay so the layout has measured both views. Example: if
			  // llTools is 900 px tall and lvList is 600 px, the spare 300 px exceeds 160 and the
			  // adapter is rebuilt with getToolsList(1).
			  int h = llTools.getHeight() - lvList.getHeight();
		      if(h>160)
		      {		    	 
					  listTools = getToolsList(1);
					  ToolsListAdapter dataAdapter = new ToolsListAdapter(Home.this, listTools);
					  lvList.setAdapter(dataAdapter);
			   }

	       }

		   };

		   t.postDelayed(r, 500);//延迟500毫秒
	}
	
	
	private void selectModel()
	{
	}

	
	
   @Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		
		 // A RESULT_OK from the model picker sets the title from its "Title" extra. A RESULT_OK
		 // from the ask-type picker forwards typeID and typeName unchanged into a new
		 // AskLawyerMain screen.
		 if (requestCode == RC_SelectModel)
		 {
			 
			 if(resultCode == RESULT_OK){
				 bundle = data.getExtras();
				 if(bundle != null){
					 String title = bundle.getString("Title");
					 this.setTitle(title);
				 }
			}
		 }else if(requestCode == RC_Ask)
		 {

			 if(resultCode == RESULT_OK){
				 bundle = data.getExtras();
				 if(bundle != null){
					 String typeName = bundle.getString("typeName");
					 int typeID = bundle.getInt("typeID");
					 
					 Intent iAsk = new Intent(this, AskLawyerMain.class);
					 Bundle b = new Bundle();
					 b.putInt("typeID", typeID);
					 b.putString("typeName", typeName);
					 iAsk.putExtras(b);
 					 startActivity(iAsk);
				 }
			}
			 
		 }
        
  }  	

	
	//设置标题
	private void setTitle(String title)
	{
		// Appends a down-pointing triangle so the title reads as a drop-down.
		main_title.setText(title+"\u25bc");
	}
    
	
	//初始化
	protected void onResume()
	{
		super.onResume();
		// A PNo above 0 is treated as a signed-in user, so the login row and its divider line are
		// hidden; otherwise both are shown again.
		if(appState.getPNo()>0)
		{
			ivLine.setVisibility(View.GONE);
			llLogin.setVisibility(View.GONE);
		}else
		{
			ivLine.setVisibility(View.VISIBLE);
			llLogin.setVisibility(View.VISIBLE);
		}
		
		// Rechecked on every resume, so a failed download is retried each time the screen returns
		// to the front.
		if(!HotPointListLoaded)
		{
		  GetHotPointList thread = new GetHotPointList(false,true);
		  thread.start();
		}
	}
	
	//注销
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelling both the timer and its task stops MSG_NextImage from being posted after the
		// activity is gone.
		if(timer!=null)
		{
			timer.cancel();
			timer = null;
		}
		if(task!=null)
		{
			task.cancel();
			task = null;
		}
	}
	
	class ButtonListener implements OnClickListener,OnTouchListener
	{		
		/**
		 * Chooses the target screen by the clicked view's id; an id that matches none of the
		 * branches does nothing.
		 */
		public void onClick(View v) {
			int controlID = v.getId();
			
			if(controlID == R.id.btn_ask)//提案子
			{
				Home.this.openAsk();
			}
			else if(controlID == R.id.btn_daiban)
			{
				intent = new Intent(Home.this, DaiBan.class);
				Home.this.startActivity(intent);
				AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
			}
			else if(controlID == R.id.btn_zixuezica)//我帮你查询一下（自学自查）
			{
				intent = new Intent(Home.this, ZiXueZiCa.class);
				Home.this.startActivity(intent);
				AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
			}
			else if(controlID == R.id.login || controlID == R.id.llLogin) //登录
			{
				 intent = new Intent(Home.this, Login.class);
				Home.this.startActivity(intent);
				AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
			}
			else if(controlID == R.id.search) //搜索
			{
				 intent = new Intent(Home.this, Search.class);
				Home.this.startActivity(intent);
				AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
			}
			
		}
		
		//按钮动画
		public boolean onTouch(View view, MotionEvent event) {  
			// Returning false lets the button go on to its normal click handling after the
			// animation starts.
			if (event.getAction() == MotionEvent.ACTION_UP) { 
				view.startAnimation(aniScaleBig);  
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) { 
				view.startAnimation(aniScale);  
			}  
			return false;  
		} 
	
	} //end listener
	

	//图片切换计时器
	private Timer timer;
	/**
	 * Runs on the Timer's own thread, so it does no view work itself and only posts a message for
	 * the handler to act on.
	 */
	TimerTask task = new TimerTask() {

		@Override
		public void run() {

			handler.sendEmptyMessage(MSG_NextImage);
		}
	};
	
	/**
	 * Enables the dot at currentImageIndex and disables the rest, so the enabled state marks the
	 * current page; imgs has imgCount entries from initPointImageList.
	 */
	private void refreshImageFlag()
	{
		for (int i = 0; i < imgs.length; i++) 
		{
			if (i != currentImageIndex) 
			{
				imgs[i].setEnabled(false);
			} else 
			{
				imgs[i].setEnabled(true);
			}
		}
	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NextImage:
				if (imgCount>1) {
					vfTop.setInAnimation(getApplicationContext(),
							R.anim.right_in);
					vfTop.setOutAnimation(getApplicationContext(),
							R.anim.left_out);
					vfTop.showNext();
					// Wraps in step with the flipper. Example: with imgCount 3 and index 2, the
					// index becomes 3 % 3 = 0 as showNext moves from the last page back to the
					// first.
					currentImageIndex = (++currentImageIndex) % imgCount;
					refreshImageFlag();
				}

				break;

			case MSG_PreImage:
				if (imgCount>1) {
					vfTop.setInAnimation(getApplicationContext(),
							R.anim.left_in);
					vfTop.setOutAnimation(getApplicationContext(),
							R.anim.right_out);
					vfTop.showPrevious();
					// Moving back from page 0 goes to imgCount - 1, the same wrap that
					// showPrevious makes.
					if (currentImageIndex > 0) {
						currentImageIndex = (--currentImageIndex);
					} else {
						currentImageIndex = imgCount - 1;
					}

					refreshImageFlag();
				}
				break;
                
            // The message carries a HotPointFile with an absolute path and a page index; the file
            // is decoded into that page only if it exists and the page is still present.
            case MSG_ImageDownloadSucc:
            	HotPointFile hf = (HotPointFile)msg.obj;
            	String file = hf.getFile();
            	int index = hf.getIndex();
            	
            	File f = new File(file);
        		if(f.exists())
        		{
        			ImageView iv = getHotPointImageView(index);
					if(iv!=null)
					{
        			    Bitmap bitmap = getLoacalBitmap(file);
        			    iv.setImageBitmap(bitmap);     
					}  
        		}        		
				break;
				
			// Rebinding rebuilds every flipper page and dot from the list currently held in
			// appState.
			case MSG_RefreshHotPointImage:
				//获取最新的热点
				
				List<HotPointItem> list = appState.getHotPoint();
				bindHotPoint(list);
				break;
			case MSG_SetFirstHotPointImage:
				vfTop.setDisplayedChild(0);
				break;

				
               default:
			     break;
			}
			super.handleMessage(msg);
		}
	};
	
	//工具列表
	private List<ToolsItem> getToolsList(int addCount)
	{
		// Builds a fixed set of seven entries; each id must match a case in the list click switch
		// to open a screen.
		List<ToolsItem> list = new ArrayList<ToolsItem>();
		
		ToolsItem item = new ToolsItem();
		item.setId(1);
		item.setTitle("\u6cd5\u5f8b");
		list.add(item);
		
		ToolsItem item1 = new ToolsItem();
		item1.setId(10);
		item1.setTitle("\u6848\u4f8b");
		list.add(item1);
		
		ToolsItem item2 = new ToolsItem();
		item2.setId(2);
		item2.setTitle("\u4e2a\u7a0e\u8ba1\u7b97");
		list.add(item2);
		
		ToolsItem item3 = new ToolsItem();
		item3.setId(4);
		item3.setTitle("\u793e\u4fdd\u67e5\u8be2");
		list.add(item3);
		
		ToolsItem item4 = new ToolsItem();
		item4.setId(5);
		item4.setTitle("\u5e74\u4f11\u5047");
		list.add(item4);
		
		ToolsItem item5 = new ToolsItem();
		item5.setId(6);
		item5.setTitle("\u8bd5\u7528\u671f");
		list.add(item5);
		
		ToolsItem item6 = new ToolsItem();
		item6.setId(9);
		item6.setTitle("\u66f4\u591a\u2026");
		list.add(item6);
		
		return list;
	}
	
	//打开提问页
	private void openAsk()
	{
		intent = new Intent(Home.this, AskLawyerMain.class);
		Home.this.startActivity(intent);	
		AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
	}
	
	//打开委托主页
	private void openEntrust()
	{
		intent = new Intent(Home.this, EntrustMain.class);
		Home.this.startActivity(intent);		
		AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
	}
	
	
	//显示单独提交
	private void showNoQuestionBox(){
	  // The positive button opens the ask screen and the negative one opens the entrust screen;
	  // any exception while building or showing the dialog is caught, and then no dialog appears.
	  try
	  {
		new AlertDialog.Builder(this).setTitle(getText(R.string.entrust_no_question_title))// 设置标题
			.setMessage(getText(R.string.entrust_no_question_remark))     // 设置内容 
			// 设置确定按钮
			.setPositiveButton(getText(R.string.button_quick_ask), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					//加律师
					Home.this.openAsk();
				}
			})
			// 设置取消按钮
			.setNegativeButton(getText(R.string.button_look), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					Home.this.openEntrust();
				}
			})
			.create()// 创建对话框
			.show();// 显示对话框
		
	  }catch(Exception e)
	  {
	  }
	}

	//显示提问后委托
	private void showHasQuestionBox()
	{
		// Same shape as showNoQuestionBox, with the roles swapped: the positive button opens
		// entrust and the negative one opens ask.
		try
		  {
		new AlertDialog.Builder(this).setTitle(getText(R.string.entrust_has_question_title))// 设置标题
				.setMessage(getText(R.string.entrust_has_question_remark))     // 设置内容 
				// 设置确定按钮
				.setPositiveButton(getText(R.string.button_quick_entrust), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						//加律师
						Home.this.openEntrust();
					}
				})
				// 设置取消按钮
				.setNegativeButton(getText(R.string.button_ask_first), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Home.this.openAsk();
					}
				})
				.create()// 创建对话框
				.show();// 显示对话框
		  }catch(Exception e)
		  {
		  }
	}

	//显示新闻
	private void showHotPoint()
	{
		List<HotPointItem> list = appState.getHotPoint();
		// Guards against an empty list and against an index past the end, for example when a
		// refresh has brought in a shorter list.
		if(list==null || list.size()<1) return;
		if(list.size()<=currentImageIndex) return;
		HotPointItem hot = list.get(currentImageIndex);
		int id = hot.getId();
		// Items with an id below 1 open nothing. Otherwise the id is passed to DataContent with
		// dataType 2001.
		if(id>=1)
		{
			 bundle = new Bundle();
			 bundle.putInt("id", id);
			 bundle.putInt("dataType", 2001);
			 intent = new Intent(Home.this, DataContent.class);
			 intent.putExtras(bundle);
			 Home.this.startActivity(intent);
			 AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
		}
	}
	
  @Override
   public boolean onTouch(View v, MotionEvent event) {
	  // Feeds every touch on the banner to the gesture detector, which calls back onFling and
	  // onSingleTapUp below.
	  return mGestureDetector.onTouchEvent(event);
   }

	  @Override
	  public void onLongPress(MotionEvent e) {
		
	} 

//图片切换的手势识别
private GestureDetector mGestureDetector;

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A start x larger than the end x is a right-to-left swipe and shows the next page; the
		// reverse shows the previous page.
		if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY){
			handler.sendEmptyMessage(MSG_TimeWait);
			handler.sendEmptyMessage(MSG_NextImage);
		} else if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY){
			handler.sendEmptyMessage(MSG_TimeWait);
			this.handler.sendEmptyMessage(MSG_PreImage);
		}
		return false;
	}

	/**
	 * The remaining gesture callbacks are required by OnGestureListener; they do nothing, and the
	 * ones returning a boolean return false.
	 */
	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
	   // A tap opens the detail screen for the page showing at that moment.
	   showHotPoint();
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	
	
	private void waitAutoShow()
	{
	}
	
	
	
	
	private void bindHotPoint(List<HotPointItem> list)
	{
		// Returns at once for a null or empty list, leaving the current pages as they are.
		if(list==null || list.size()<1)
		{
			return;
		}
		
		
		// Example: a list of 8 items gives imgCount 8, which is capped to 5; since the list is not
		// empty, the lower bound of 1 is already met.
		imgCount = list.size();
		if(imgCount>MaxImageCount){
			imgCount = MaxImageCount;
		}
		if(imgCount <1)     
		{
			imgCount = 1;
		}
		
		//创建底部图片方式
		boolean hasNew = false;//有无需要下载的文件
		
		 
		
		
		  this.initHotPointImage(list);
		  // initHotPointImage ends by hiding every dot, so this second call is what makes the
		  // first imgCount dots visible again.
		  this.initPointImageList(imgCount);
		 
		
         //加载数据
		  String cachePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/sydara/dgwq/cache/";
          for(int index=0;index<imgCount;index++)
          {
        	   HotPointItem item = list.get(index);        	 
        	   ImageView iv = getHotPointImageView(index);
				if(iv!=null)
				{
				   String fileName = item.getImageFile().trim();		
				   // An item with a blank file name is skipped and its page keeps the loading
				   // image.
				   if(fileName.length()<1) continue; 
				   String file = cachePath+fileName;
		  		   File f = new File(file);
		  		   // Only files missing from the cache are fetched. BitmapManager is given the
		  		   // URL, the file name twice, the target view and the 720x260 size.
		  		   if(!f.exists())
			       {
		  			  
		  			   String url = "http://api.hotpoint.example/V1/download/BigImage.aspx?imgid="+item.getId();
		  			   
		  			  hasNew = true;
		        	   //异步下载
		        	   if(iv!=null) 
					   {
						  iv.setVisibility(View.VISIBLE);
			        	  BitmapManager.INSTANCE.loadBitmap(url,fileName,fileName,   iv,ImageWidth,ImageHeight);
					   }
			      }
			    }
          }
          //有更新
          if(hasNew)
          {
        	  // When any download was started, waitAutoShow is posted to run 10 ms later on this
        	  // thread.
        	  Handler t = new Handler();
       		   Runnable r = new Runnable(){  
       		   @Override  
   	       public void run() {
      		     waitAutoShow();
   	          }
   	         };

   		   t.postDelayed(r, 10);//延迟10毫秒
          }
      }
		
	
	/**
	 * Reuses the first count children of pointLayout as dots. getChildAt returns null past the
	 * last child, so the layout must hold at least count dots, and count must be at least 1
	 * because imgs[0] is used.
	 */
	private void initPointImageList(int count)
	{
		imgs = new ImageView[count];
		for(int i=0;i<count;i++)
		{
			imgs[i] = (ImageView)pointLayout.getChildAt(i);
			imgs[i].setEnabled(false);
			imgs[i].setTag(i);
			imgs[i].setVisibility(View.VISIBLE);
		}
		
		imgs[0].setEnabled(true);
		// A single page needs no indicator, so its lone dot is hidden.
		if(imgCount==1)
		{
			imgs[0].setVisibility(View.GONE);
		}
	}
	
	private ImageView getHotPointImageView(int index)
	{
      // ViewGroup.getChildAt returns null for an index out of range, which is why callers check
      // the result.
      ImageView img = (ImageView)vfTop.getChildAt(index);
	  return img;
	}
	
	
	
  

	/**
	 * Replaces all pages with count loading placeholders and hides every dot.
	 */
	private void initHotPointImage(int count)
	{
		vfTop.removeAllViews();
		for(int n=0;n<count;n++)
		{ 
			vfTop.addView(getImageView());
		}
		for (int i = 0; i < pointLayout.getChildCount(); i++)
		{
			ImageView im = (ImageView)pointLayout.getChildAt(i);
			im.setVisibility(View.GONE);
		}
	}
	
	
	
	//加载缓存中的图片
	private void initHotPointImage(List<HotPointItem> list)
	{
		int count = Math.min(list.size(), MaxImageCount);
		imgCount = count;
		// imgCount is set to the list size, capped at MaxImageCount, and the dots are set up for that count.
		this.initPointImageList(imgCount);
		
		
		String cachePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/sydara/dgwq/cache/";
		
		// Clearing first keeps repeated refreshes from piling up pages.
		vfTop.removeAllViews();
		int e = 0;
		for(HotPointItem item:list)
		{
			// Stops after count items, so the number of pages matches imgCount and the dots.
			if(e>=count) break;
			ImageView iv = this.getImageView();
			   
					  String strFile = cachePath+item.getImageFile();
					  e++;
					  File file = new File(strFile);
			  		   // A cached file is decoded straight into the page. Without one, the loading
			  		   // drawable is also set as the background behind the placeholder image from
			  		   // getImageView.
			  		   if(file.exists())
					   {
			  			  Bitmap bitmap = Util.getLoacalBitmap(strFile);
			               iv.setImageBitmap(bitmap);              
					   }else
					   {
						   iv.setBackgroundResource(R.drawable.top_loading);
					   }
			   
			vfTop.addView(iv);
		}
		// Hides every dot, undoing initPointImageList above; bindHotPoint shows them again
		// afterwards.
		for (int i = 0; i < pointLayout.getChildCount(); i++)
		{
			ImageView im = (ImageView)pointLayout.getChildAt(i);
			im.setVisibility(View.GONE);
		}
	}
	
	private ImageView getImageView()
	{
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.top_loading);
		// FIT_XY stretches each image to fill the banner, whatever its aspect ratio.
		imageView.setScaleType(ScaleType.FIT_XY);
		return imageView;
	}
	
	/** 
     * 加载本地图片 
     * @param url 
     * @return 
     */  
    public static Bitmap getLoacalBitmap(String url) {  
         // Returns null when the file is missing; BitmapFactory also gives null for data it cannot
         // decode, and setImageBitmap(null) then clears the page.
         try {  
              FileInputStream fis = new FileInputStream(url);  
              return BitmapFactory.decodeStream(fis);  
         } catch (FileNotFoundException e) {  
              e.printStackTrace();  
              return null;  
         }  
    } 
    
    
    
    
    private String getFilePath()
  	{  
  	    // Builds the app's private files folder by hand so the path in the success message names
  	    // the file that DownloadHotPointImage wrote with openFileOutput.
  	    return "/data/data/"+getPackageName()+"/"+"files/";  
  	}
    //获取热点列表
    private class GetHotPointList extends Thread {
		/**
		 * showHistory loads the cached list and download fetches a new one; onCreate starts a
		 * history-only thread and onResume starts a download-only one.
		 */
		private boolean showHistory =false;
		private boolean download  = true;
		public GetHotPointList(boolean showHistory,boolean download){
			this.showHistory = showHistory;
			this.download  = download;
		}
		public void run() {
			// The pair dataID 0 and 6000 keys the history entry, and both getHistory and
			// SaveToHistoryThread use it, so a list saved after a download is read back on a later
			// start.
			int dataID = 0;  
			if(showHistory)
			{
				   //载入历史
				     String text = manTool.getHistory(dataID,6000,Home.this);
			         // Empty history text means nothing is cached, and the banner waits for the
			         // download.
			         if(text.length()>0)
			         {
			    		List<HotPointItem> list = manDataItem.readHotPointXML(text);
			    		appState.setHotPoint(list);
			    		handler.sendEmptyMessage(MSG_RefreshHotPointImage);
			         }
			}
			
		  	if(download)
		  	{
		       ResultData result = manDataItem.getHotPointList();
			   // On success the raw XML is saved on its own thread, the parsed list goes into
			   // appState, and the flag is set so later resumes skip the download. On failure
			   // nothing changes and the flag stays false.
			   if(result.isSucc()==true)
			   {
				   //保存到历史
					 SaveToHistoryThread saveHistory = new SaveToHistoryThread(dataID,6000,result.getXml(),Home.this);
					 saveHistory.start(); 
				   
					 List<HotPointItem> list =(List<HotPointItem>)result.getData();
					 appState.setHotPoint(list);
					 HotPointListLoaded = true;		
					 handler.sendEmptyMessage(MSG_RefreshHotPointImage);
			   }
		  	}//end if
		}
	}
    
 

 //下载热点图片
	private class DownloadHotPointImage extends Thread {
		
		private String file;	
		private String url;
		private int    index;
		
		public DownloadHotPointImage(int index,String file,String url){
			this.index = index;
			this.file = file;
			this.url = url;
		}
		/**
		 * Opens the URL, reads the status and length, and on HTTP 200 writes the body to a private
		 * file under the given name. It then posts a success message with the page index and full
		 * path, or a failure message.
		 */
		public void run() {
		   HttpURLConnection httpConn = null;
		   try  
			{ 
			httpConn = NetworkTool.openUrl(url);
			int respondCode = NetworkTool.connect(httpConn);
			int dataLength = NetworkTool.getDataLength(httpConn); 
			if(respondCode == HttpURLConnection.HTTP_OK)//200:success
			{
				FileOutputStream fos = null;
				try {
					fos = openFileOutput(file, Context.MODE_PRIVATE);
				} catch (FileNotFoundException e) {
					Log.v("down_Exception","00");
					e.printStackTrace();
					
				}
				boolean downloadResult = NetworkTool.download2File(httpConn,fos,dataLength);
				if(downloadResult) 
				{
					Message msg = new Message();
					msg.what = MSG_ImageDownloadSucc;
					HotPointFile hf = new HotPointFile();
					hf.setIndex(index);
					hf.setFile(getFilePath()+file);
					msg.obj = hf;
					handler.sendMessage(msg);
				}else{
					// MSG_ImageDownloadFail has no case in handleMessage, so the page keeps
					// whatever image it already shows.
					handler.sendEmptyMessage(MSG_ImageDownloadFail);				
				}		
			}else{
				handler.sendEmptyMessage(MSG_ImageDownloadFail);
			}	
			}catch(Exception eee){
				eee.getMessage();
			} finally
			{
				// Runs even when an exception was caught above, so the connection is released on
				// every path.
				NetworkTool.disconnect(httpConn);
			}
			return;
		}
	}
	
	  /**
	   * Only defers to the superclass, so the rotation timer keeps posting while the screen is
	   * paused and stops only in onDestroy.
	   */
	  @Override  
	    protected void onPause() {  
	        super.onPause();  
	    }  
 
}
