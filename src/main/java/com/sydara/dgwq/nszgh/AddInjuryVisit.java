/*
 * Fragment that collects an injury hospital-visit form with up to eight photos and posts it to the
 * server through ZGHSystem. onCreate builds the shared image list and the speech dialog, and
 * starts a thread that fetches the hospital list for selectHospital. onCreateView wires the views
 * and restores the form and images cached in the "WorkerRight" preferences. Picked photos are
 * shrunk on LoadImageThread and the form is sent on PostThread; both report back as messages to
 * the handler, which updates the UI on the looper thread. data_list and drr hold the same images
 * (items and original paths) and must change together.
 */
package com.sydara.dgwq.nszgh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.AskLawyerMain;
import com.sydara.dgwq.activitys.ImageResultList;
import com.sydara.dgwq.activitys.Login;
import com.sydara.dgwq.activitys.SelectPicPopupWindow;
import com.sydara.dgwq.fragment.DatePickerFragment;
import com.sydara.dgwq.listener.ListActionListener;
import com.sydara.dgwq.tool.Bimp;
import com.sydara.dgwq.tool.BitmapTool;
import com.sydara.dgwq.util.ImageUploadItem;
import com.sydara.dgwq.util.RefreshListener;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.util.ZGHSystem;
import com.sydara.dgwq.wradapter.ImageSelectResultAdapter;
import com.sydara.dgwq.wradapter.TitleListAdapter;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speech results arrive through the RecognizerDialogListener callbacks. onDelete receives an
 * Integer position to drop an image.
 */
public class AddInjuryVisit extends Fragment implements RecognizerDialogListener,ListActionListener{
	/**
	 * Request codes are matched in onActivityResult, and Msg_ and MSG_ values are matched in the
	 * handler's switch. The message values 0, 1, 9, 10 and 11 must stay distinct from each other
	 * because one switch handles all of them.
	 */
	private final int RC_Login = 1;
	private final int RC_Speed_Title = 3;
	private final int RC_Speed_Content = 4;
	private final int RC_Upload_Image = 5;
	private final int RC_View_Image = 6;
	private final int Msg_PostFail = 0;
	private final int Msg_PostSucc = 1;
	private final int RC_Ask = 2;
	private static final int MSG_ImageLoadComplete = 9;
    private static final int MSG_ImageLoadZoomFail = 10;
    private static final int MSG_ImageLoadExist = 11;
	private int userPNo = 0;
	private int mNl;
	private int mXb;
	private String mContent = "";
	private String mNickname = "";
	private MyApp appState = null;
	/**
	 * The adapter keeps the list object it was given in onCreateView, so after that this list must
	 * only be cleared or modified in place, never reassigned.
	 */
	public static List<ImageUploadItem> data_list = null;
	private RefreshListener mListener;
	private EditText content;
	
	private Button btn_post,btn_image;
	private ImageButton btnAudioContent;
	private FragmentActivity mActivity;
	private SharedPreferences sharePre;
	private ProgressDialog processDialog;
	private Bundle bundle;
	private Intent intent;
	private boolean isPosting = false;
	private RecognizerDialog isrDialog = null;
	private InitListener mInitListener;
	private GridView noScrollgridview;
	private ImageSelectResultAdapter adapter;
	private String mDw = "";
	private String mZyrq = "";
	private String mXm="";
	private String mSj="";
	private String mYy="";
	private String mCw = "";
	private String mKs = "";
	/**
	 * Caps both the picker selection (openLoadImage) and the grid's extra add cell
	 * (setImageListVisible).
	 */
	private int maxImageCount = 8;
	private EditText etDw,etZyrq,etName,etSj,etYy,etCw,etNl,etKs;
	private ImageView ivImage;
	private ProgressBar pbLocation;
	private LinearLayout llEdit,llAllContent;
	private ImageUploadItem mCurrentItem;
	private RadioButton rbMale,rbFemale;
	/**
	 * Original paths of the images in data_list, in the same order. This list is passed to the
	 * picker and the viewer, and the viewer's returned list decides which items survive.
	 */
	private List<String> drr = new ArrayList<String>();
	/**
	 * Used only to check that the admission-date text parses; the text itself, not the parsed
	 * Date, is what gets posted.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Stays empty until GetHospitalThread succeeds; while it is empty, selectHospital shows
	 * nothing.
	 */
	private List<String> lHospital = new ArrayList<String>();
	
	/**
	 * The host activity may or may not implement RefreshListener; if it doesn't, mListener stays
	 * null and the success handler skips the callback.
	 */
	@Override  
    public void onAttach(Activity activity) {  
        super.onAttach(activity);  
        try {  
        	mListener = (RefreshListener) activity;  
        } catch (ClassCastException e) {  
        }
    }
	
	/**
	 * Must run before onCreateView, which builds the adapter on data_list and restores cached
	 * images into it.
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		// Every creation replaces the static list, so images from an earlier instance are dropped
		// here and reloaded from the cache later.
		data_list = Collections.synchronizedList(new ArrayList<ImageUploadItem>());
		mInitListener = new InitListener() {
            @Override
            public void onInit(int code) {             
            }
        };
        isrDialog = new RecognizerDialog(mActivity, mInitListener);
        isrDialog.setListener(this);
        Util.SetSpeechParameter(isrDialog);
		appState = (MyApp) mActivity.getApplicationContext();
		sharePre = mActivity.getSharedPreferences("WorkerRight", Activity.MODE_PRIVATE);
		processDialog = new ProgressDialog(getActivity());
		processDialog.setMessage("正在处理中...");
		// The hospital fetch starts as early as possible so the list is likely ready when the user
		// taps etYy.
		GetHospitalThread tHispotal = new GetHospitalThread();
		tHispotal.start();
	}
	
	/**
	 * Order matters here. content must be found before setValueFromCache writes into it, and the
	 * adapter must exist before bindImageList calls notifyDataSetChanged.
	 */
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View rootView;
		rootView = inflater.inflate(R.layout.nszgh_fragment_addinjuryvisit, container, false);
		Bundle args = getArguments();
		llAllContent = (LinearLayout)rootView.findViewById(R.id.llAllContent);
		llEdit = (LinearLayout)rootView.findViewById(R.id.llEdit);
		ivImage = (ImageView)rootView.findViewById(R.id.ivImage);
		etName = (EditText)rootView.findViewById(R.id.etName);
		etDw = (EditText)rootView.findViewById(R.id.etDw);
		etZyrq = (EditText)rootView.findViewById(R.id.etZyrq);
		etNl = (EditText)rootView.findViewById(R.id.etNl);
		etSj = (EditText)rootView.findViewById(R.id.etSj);
		etYy = (EditText)rootView.findViewById(R.id.etYy);
		etCw = (EditText)rootView.findViewById(R.id.etCw);
		etKs = (EditText)rootView.findViewById(R.id.etKs);
		rbMale = (RadioButton)rootView.findViewById(R.id.rbMale);
		rbFemale = (RadioButton)rootView.findViewById(R.id.rbFemale);
		
		noScrollgridview = (GridView) rootView.findViewById(R.id.noScrollgridview);
		// 防止item间出现细线
		noScrollgridview.setSelector(new ColorDrawable(0));
		adapter = new ImageSelectResultAdapter(mActivity, data_list);
		adapter.setMaxCount(maxImageCount);
		noScrollgridview.setAdapter(adapter);
		noScrollgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position equal to data_list.size() is the cell after the last image, which opens
				// the picker. Any smaller position opens the viewer at that index. With 3 images,
				// tapping position 3 picks more and tapping 1 views the second image.
				if(position==data_list.size()){
					openLoadImage();
				}else{
					Intent intent;
					intent = new Intent(mActivity,ImageResultList.class);
					Bundle b = new Bundle();
					b.putInt("ID",position);
					b.putBoolean("onlyView", false);
					// The viewer returns the edited path list under the same "drr" key, and the
					// RC_View_Image branch handles it.
					b.putParcelableArrayList("drr", (ArrayList) drr);
					intent.putExtras(b);
					startActivityForResult(intent,RC_View_Image); 
				}						
			}
		});		
		
		processDialog = new ProgressDialog(mActivity);
		processDialog.setMessage("正在处理中...");
		userPNo = appState.getPNo();
		
		btn_post= (Button)rootView.findViewById(R.id.btn_post);
		btn_image = (Button)rootView.findViewById(R.id.btn_image);
		
		content = (EditText) rootView.findViewById(R.id.content);
		btnAudioContent = (ImageButton) rootView.findViewById(R.id.btnAudioContent);
		
		setValueFromCache();
		// The cached value is JSON written by saveInjuryVisitCache. The empty default makes
		// bindImageList just clear both lists.
		String imageList = sharePre.getString("InjuryVisit_Image", "");
		bindImageList(imageList);
		
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etZyrq.getWindowToken(), 0);
		// The date field opens the picker on both click and focus, with the keyboard hidden, so
		// the date is chosen rather than typed; setZYRQ is the public way to fill it.
		etZyrq.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Util.hideSoftInput(mActivity);
				showDatePickerDialog();
			}
		});
		etZyrq.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            	Util.hideSoftInput(mActivity);
            	if(hasFocus) {
            		showDatePickerDialog();
            	}
            }
        });
		
		// The hospital field uses the same click/focus pattern to open the fetched hospital list.
		etYy.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Util.hideSoftInput(mActivity);
				selectHospital(mActivity);
			}
		});
		etYy.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            	Util.hideSoftInput(mActivity);
            	if(hasFocus) {
            		selectHospital(mActivity);
            	}
            }
        });
		
		btnAudioContent.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Focus is moved to content first because onResult inserts recognized text into
				// whichever field has focus.
				content.requestFocus();
				showIsrDialog();
			}
		});				
		
		btn_image.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				openLoadImage();
			}
		});
		ivImage.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				openLoadImage();
			}
		});		
		
		btn_post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postEntrust();
			}
		});
		// This only warns; postEntrust checks the login again and opens Login if it is still
		// missing.
		userPNo = appState.getPNo();
		if(userPNo<1){
			Toast.makeText(mActivity,this.getText(R.string.nszgh_msg_gsts_no_login),Toast.LENGTH_SHORT).show();
		}
		return rootView;
	}
	
	/**
	 * Restores every form field from the InjuryVisit_* keys. The sex value is "男" or "女" as
	 * written by getSexText; any other value, including the empty default, leaves both radio
	 * buttons unchecked.
	 */
	private void setValueFromCache(){
		etDw.setText(sharePre.getString("InjuryVisit_Dw", ""));
		etZyrq.setText(sharePre.getString("InjuryVisit_Zyrq", ""));
		etName.setText(sharePre.getString("InjuryVisit_Xm", ""));
		etSj.setText(sharePre.getString("InjuryVisit_Sj", ""));
		etNl.setText(sharePre.getString("InjuryVisit_Nl", ""));
		etYy.setText(sharePre.getString("InjuryVisit_Yy", ""));
		etCw.setText(sharePre.getString("InjuryVisit_Cw", ""));
		etKs.setText(sharePre.getString("InjuryVisit_Ks", ""));
		content.setText(sharePre.getString("InjuryVisit_Sqjs", ""));
		String xb = sharePre.getString("InjuryVisit_Xb", "");
		if(xb.equalsIgnoreCase("男")){
			rbMale.setChecked(true);
		}else if(xb.equalsIgnoreCase("女")){
			rbFemale.setChecked(true);
		}else{
			rbMale.setChecked(false);
			rbFemale.setChecked(false);
		}
	}
	
	public void setZYRQ(String zyrq){
		etZyrq.setText(zyrq);
	}
	
	/**
	 * Validates the fields in a fixed order and stops at the first failure with a toast (and, for
	 * most fields, focus on that field). The trimmed values go into the m* fields that
	 * addInjuryVisit reads. Age must parse as an int: " 35 " becomes 35, while "3a" shows the
	 * age-format toast.
	 */
	private void postEntrust() {
		mDw = etDw.getText().toString().trim();
		if(mDw.length()<1){
			etDw.requestFocus();
			Toast.makeText(mActivity, "必须输入单位", Toast.LENGTH_SHORT).show();
			return;
		}
		
		mXm = etName.getText().toString().trim();
		if(mXm.length()<1){
			etName.requestFocus();
			Toast.makeText(mActivity, "必须输入姓名", Toast.LENGTH_SHORT).show();
			return;
		}
		if(!rbMale.isChecked()&&!rbFemale.isChecked()){
			Toast.makeText(mActivity, "必须选择性别", Toast.LENGTH_SHORT).show();
			return;
		}
		// Posted sex code: 1 for rbMale, 2 for rbFemale.
		if(rbMale.isChecked()){
			mXb = 1;
		}else if(rbFemale.isChecked()){
			mXb = 2;
		}else{
			mXb = 0;
		}
		mSj = etSj.getText().toString().trim();
		if(mSj.length()<1){
			etSj.requestFocus();
			Toast.makeText(mActivity, "必须输入手机号码", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String strNl = etNl.getText().toString().trim();
		if(strNl.length()<1){
			etNl.requestFocus();
			Toast.makeText(mActivity, "必须输入年龄", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			mNl = Integer.parseInt(strNl);
		} catch (Exception e1) {
			e1.printStackTrace();
			Toast.makeText(mActivity, "年龄格式错误", Toast.LENGTH_SHORT).show();
			return;
		}
		
		mYy= etYy.getText().toString().trim();
		if(mYy.length()<1){
			etYy.requestFocus();
			Toast.makeText(mActivity, "必须输入医院", Toast.LENGTH_SHORT).show();
			return;
		}
		
		mZyrq = etZyrq.getText().toString().trim();
		if(mZyrq.length()<1){
			etZyrq.requestFocus();
			Toast.makeText(mActivity, "必须输入住院日期", Toast.LENGTH_SHORT).show();
			return;
		}
		// DateFormat.parse(String) reads from the start of the text, so "2020/01/01" fails while a
		// valid yyyy-MM-dd prefix passes.
		try {
			format.parse(mZyrq);
		} catch (ParseException e) {
			e.printStackTrace();
			Toast.makeText(mActivity, "住院日期格式错误", Toast.LENGTH_SHORT).show();
			return;
		}
		
		mKs = etKs.getText().toString().trim();
		if(mKs.length()<1){
			etKs.requestFocus();
			Toast.makeText(mActivity, "必须输入科室", Toast.LENGTH_SHORT).show();
			return;
		}
		mCw= etCw.getText().toString().trim();
		if(mCw.length()<1){
			etCw.requestFocus();
			Toast.makeText(mActivity, "必须输入床位", Toast.LENGTH_SHORT).show();
			return;
		}
		
		mContent = content.getText().toString().trim();
		if (mContent.length() <1) {
			
			Toast.makeText(mActivity, "必须输入伤情介绍", Toast.LENGTH_SHORT).show();
			return;
		}		
		Util.hideSoftInput(mActivity);
		userPNo = appState.getPNo();
		// Without a login, Login is opened with RC_Login. onActivityResult has no branch for that
		// code, so the user has to press post again afterwards.
		if(userPNo<1){
			Toast.makeText(mActivity,this.getText(R.string.nszgh_msg_gsts_no_login),Toast.LENGTH_SHORT).show();
			intent = new Intent(mActivity, Login.class);
			startActivityForResult(intent, RC_Login);
		}else{
			// isPosting blocks a second submission until the handler receives Msg_PostSucc or
			// Msg_PostFail.
			if(isPosting){
				Toast.makeText(mActivity, "正在处理之前的提交，请稍后再提交", Toast.LENGTH_SHORT).show();
			}else{
				addInjuryVisit();
			}
		}
	}
	
	/**
	 * Sets isPosting before starting the thread and hands PostThread copies of the validated
	 * values and the file list, so later edits to the form don't affect the request in flight.
	 */
	private void addInjuryVisit(){
		processDialog.show();
		isPosting = true;
		String[] files = getUploadFiles();
		PostThread threadPost = new PostThread(mDw,mZyrq,mXm,mXb,mNl,mSj,mYy,mCw,mContent,mKs,files);
		threadPost.start();
	}
	
	/**
	 * For each image, an item whose upload result id is positive contributes its original file
	 * name; any other item contributes its shrunk copy. Items with ids 5 and 0 yield {original1,
	 * zoom2}. An empty list yields an empty array.
	 */
	private String[] getUploadFiles(){
		ArrayList<String> lFile = new ArrayList<String>();
		if(data_list!=null&&data_list.size()>0){
			for(ImageUploadItem item : data_list){
				if(item.getUploadResultID()>0)
					lFile.add(item.getFileName());
				else
					lFile.add(item.getZoomFileName());
			}
		}
		String[] strings = new String[lFile.size()];
		lFile.toArray(strings);
		return strings;
	}
	
	public void showIsrDialog() {
        isrDialog.show();
        Toast t = Toast.makeText(mActivity, getText(R.string.msg_start_speed),
                Toast.LENGTH_SHORT);
        t.show();
    }
	
	private void openLoadImage(){
		// The limit counts drr, the path list, so it relies on drr staying in step with data_list.
		if (drr.size() >= maxImageCount) {
			Toast.makeText(mActivity, String.format(mActivity.getText(R.string.msg_max_upload).toString(), maxImageCount), Toast.LENGTH_SHORT).show();
		} else {
			Intent intentPic = new Intent(mActivity,SelectPicPopupWindow.class);
			Bundle b = new Bundle();
			b.putInt("MaxSelectCount",maxImageCount);
			b.putParcelableArrayList("images", (ArrayList) drr);
			intentPic.putExtras(b);
			startActivityForResult(intentPic, RC_Upload_Image);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		StatService.onResume(this);
	}
	
	/**
	 * Dispatches on the request code; results with any other code are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_Speed_Content) {// 内容语音输入
			if (resultCode == mActivity.RESULT_OK && data != null) {
				ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// Appends only the first recognized alternative to the end of the current text.
				content.setText(content.getText()+text.get(0));	
			}
		} else if (requestCode == RC_Upload_Image) {// 添加图片
			if (resultCode == mActivity.RESULT_OK&&data!=null) {
				// The picker returns all chosen paths in one string joined by "||". The progress
				// dialog opened here is closed by the handler once LoadImageThread reports.
				String paths = data.getStringExtra("photo_path");
				processDialog.show();
				LoadImageThread tLoad = new LoadImageThread(paths);
				tLoad.start();
			}
		} else if (requestCode == RC_Ask) {			
			if (resultCode == mActivity.RESULT_OK) {
				bundle = data.getExtras();
				if (bundle != null) {
					// The chosen type is passed on unchanged to AskLawyerMain.
					String typeName = bundle.getString("typeName");
					int typeID = bundle.getInt("typeID");
					Intent iAsk = new Intent(mActivity,AskLawyerMain.class);
					Bundle b = new Bundle();
					b.putInt("typeID", typeID);
					b.putString("typeName", typeName);
					iAsk.putExtras(b);
					startActivity(iAsk);
				}
			}
		}else if (requestCode == RC_View_Image) {// 查看图片，并删除	
			if (resultCode == mActivity.RESULT_OK&&data!=null) {				
				// The viewer's list replaces drr. Every data_list item whose file name is not in
				// it (case-insensitive) is removed. With items a.jpg and b.jpg and a returned list
				// [a.jpg], b.jpg is dropped.
				drr = (List) data.getExtras().getParcelableArrayList("drr");
				if(drr!=null){
					//移除已经删除的图片项
					if(data_list.size()>0){
						List<ImageUploadItem> lDel = new ArrayList<ImageUploadItem>();
						for(ImageUploadItem item : data_list){
							String fileName = item.getFileName();
							boolean finded = false;
							for(String f : drr){
								if(f.equalsIgnoreCase(fileName)){
									finded = true;					
								}
							}
							if(!finded){
								lDel.add(item);
							}
						}
						if(lDel.size()>0){
							data_list.removeAll(lDel);
							setImageListVisible();
						}
					}
					
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
				}
			}
		} 
	}
	
	
	/**
	 * Runs off the UI thread. It shrinks each new path into a cache file and adds it to data_list
	 * and drr, then signals MSG_ImageLoadComplete once at the end.
	 */
	private class LoadImageThread extends Thread {
		private String paths;
		
		public LoadImageThread(String paths){
			this.paths = paths;
		}

		@Override
		public void run() {
			if(paths!=null&&paths.length()>=1){
				// The split takes a regex, so both bars are escaped. "a.jpg||b.jpg" gives two
				// paths; empty pieces are skipped below.
				String[] aPath = paths.split("\\|\\|");
				for (String imagePath : aPath) {
					if (imagePath.length() >= 1) {
						boolean exist = false;
						// A path is skipped if an item already holds it (case-insensitive). The
						// list grows inside this loop, so "a.jpg||a.jpg" adds a.jpg only once.
						for (ImageUploadItem item : data_list) {
							if (item.getFileName().equalsIgnoreCase(imagePath)) {
								exist = true;
								break;
							}
						}
						if (!exist) {
							String newFile = zoomImage(imagePath);
							// A failed shrink only sends a toast message for that path; the loop
							// goes on with the remaining paths.
							if (newFile.length() < 1) {
								handler.sendEmptyMessage(MSG_ImageLoadZoomFail);
							} else {
								ImageUploadItem newItem = new ImageUploadItem();
								newItem.setFileName(imagePath);
								newItem.setZoomFileName(newFile);
								newItem.setBmp(BitmapTool.getLoacalBitmap(newFile));
								data_list.add(newItem);
								drr.add(imagePath);
							}
						}
					}
				}
				handler.sendEmptyMessage(MSG_ImageLoadComplete);
			}
		}
	}
	
	/**
	 * Writes a resized copy of the image into the external cache directory and returns its full
	 * path, or "" on OutOfMemoryError, IOException or a failed save. LoadImageThread treats "" as
	 * failure.
	 */
	private String zoomImage(String fileName) {
		String s;
		try {
			Bitmap bmp = Bimp.revitionImageSize(fileName);
			// 降低图片从而减小文件大小
			String onlyFileName = System.currentTimeMillis() + "";
			String extName = Util.getExtensionName(fileName);
			if (extName.length() > 0) {
				onlyFileName = onlyFileName + "." + extName;
			}
			// 构造Bitmap写入文件
			String path = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/sampledev/dgwq/cache/";
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			s = path + onlyFileName;
			if (!BitmapTool.saveBitmap(bmp, s)) {
				s = "";
			}
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			s = "";
		} catch (IOException exio) {
			exio.printStackTrace();
			s = "";
		}
		return s;
	}
	
	/**
	 * 999000, 1 and 2 each map to their own string resource. Any other code, including the -1 used
	 * when no ResultData came back, gets the common message.
	 */
	private String getPostErrorMsg(int errorCode){
		String result = "";
		if (errorCode == 999000) {
			result = getText(R.string.msg_postquestion_networkerror).toString();
		} else if (errorCode == 1) {
			result = getText(R.string.msg_postquestion_fast).toString();
		} else if (errorCode == 2) {
			result = getText(R.string.msg_postquestion_noscore).toString();
		} else {
			result = getText(R.string.msg_postquestion_common).toString();
		}
		return result;
	}
	@Override
	public void onDestroy() {
		super.onDestroy(); 
	}
	
	/**
	 * Asks for confirmation. Confirming dismisses the dialog and finishes the host activity;
	 * cancelling only dismisses it. Exceptions from building the dialog are printed and ignored.
	 */
	protected void dialog() {
		try{
	        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	        builder.setMessage("确定要退出委托律师窗口吗？")
	        .setTitle("提示")  
	        .setPositiveButton("确定", new DialogInterface.OnClickListener() {  
	             public void onClick(DialogInterface dialog, int which) {  
	                 dialog.dismiss();  
	                 mActivity.finish();
	             }  
	        }) 
	        .setNegativeButton("取消", new DialogInterface.OnClickListener() {  
	             public void onClick(DialogInterface dialog, int which) {  
	                 dialog.dismiss();  
	             }  
	        });  
	        builder.create().show(); 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }

	/**
	 * Only error code 20006 is handled: it opens the app's system settings page and shows the
	 * record-failure toast. All other errors are ignored.
	 */
	@Override
	public void onError(SpeechError error) {
		if (error.getErrorCode() == 20006) {
            Util.showInstalledAppDetails(mActivity, mActivity.getPackageName());
            Toast t = Toast.makeText(mActivity,
                    getText(R.string.msg_record_fail), Toast.LENGTH_LONG);
            t.show();
        }
	}

	@Override
	public void onResult(RecognizerResult results, boolean isLast) {
		String text = Util.parseGrammarResult(results.getResultString());
		if(content.isFocused()){
			int cursor = content.getSelectionStart();// 获取当前光标位置
			content.getText().insert(cursor, text);// 光标所在位置插入文字  
		}else if(etName.isFocused()){
			int cursor = etName.getSelectionStart();// 获取当前光标位置
			etName.getText().insert(cursor, text);// 光标所在位置插入文字  
		}
	}

	/**
	 * obj is an Integer index into data_list. The item is removed from data_list and its original
	 * path from drr, then the button label and grid height are refreshed.
	 */
	@Override
	public void onDelete(Object obj) {
		if(obj!=null){
			int pos = (Integer)obj;
			mCurrentItem = data_list.get(pos);
			data_list.remove(mCurrentItem);
			drr.remove(mCurrentItem.getFileName());
			mCurrentItem = null;
			setUploadImageButtonText();			
			setImageListVisible();
		}
	}
	
	/**
	 * Appends the image count when there is at least one image: with 3 images the label becomes
	 * the base text plus "(3)".
	 */
	private void setUploadImageButtonText(){
		btn_image.setText(this.getText(R.string.button_upload_image)+(data_list.size()>0?"("+data_list.size()+")":""));
	}
	
	/**
	 * Public so the host can store the current form; the success handler also calls it to
	 * overwrite the cache with the cleared form.
	 */
	public void saveToCache(){
		saveInjuryVisitCache(etDw.getText().toString(),etZyrq.getText().toString(),
				etName.getText().toString(),getSexText().toString(),etSj.getText().toString(),
				etNl.getText().toString(),etYy.getText().toString(),etCw.getText().toString(),content.getText().toString(),etKs.getText().toString());
	}
	
	private String getSexText(){
		return rbMale.isChecked()?"男":(rbFemale.isChecked()?"女":"");
	}
	
	/**
	 * Writes every field under its InjuryVisit_* key, and the images as
	 * {"items":[{filename,status,resultid,zoomfilename},...]}. An empty image list, or a
	 * JSONException while building it, stores "". commit writes synchronously before returning.
	 */
	private void saveInjuryVisitCache(String dw,String zyrq,
			String xm,String xb,String sj,String nl,String yy,String cw,String sqjs,String ks){
		SharedPreferences.Editor sharedata = mActivity.getSharedPreferences("WorkerRight", Activity.MODE_PRIVATE).edit();
		sharedata.putString("InjuryVisit_Dw", dw);
		sharedata.putString("InjuryVisit_Zyrq", zyrq);
		sharedata.putString("InjuryVisit_Xm", xm);
		sharedata.putString("InjuryVisit_Xb", xb);
		sharedata.putString("InjuryVisit_Sj", sj);
		sharedata.putString("InjuryVisit_Nl", nl);
		sharedata.putString("InjuryVisit_Yy", yy);
		sharedata.putString("InjuryVisit_Cw", cw);
		sharedata.putString("InjuryVisit_Sqjs", sqjs);
		sharedata.putString("InjuryVisit_Ks", ks);			
		String strList = "";
		try {
			JSONObject jsonObject = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			for(ImageUploadItem item : data_list){
				JSONObject jitem = new JSONObject();
				jitem.put("filename", item.getFileName());
				jitem.put("status", item.getStatus());
				jitem.put("resultid", item.getUploadResultID());
				jitem.put("zoomfilename", item.getZoomFileName());
				jsonArray.put(jitem);
			}
			if(jsonArray.length()>0){
				jsonObject.put("items", jsonArray);
				strList = jsonObject.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sharedata.putString("InjuryVisit_Image", strList);											
		sharedata.commit();
	}
	
	/**
	 * Clears both image lists, then rebuilds them from the cached JSON. An entry is kept only when
	 * both its original file and its shrunk file still exist. If a JSONException occurs, entries
	 * added before it remain and the adapter refresh and grid resize are skipped.
	 */
	private void bindImageList(String josn){
		data_list.clear();
		drr.clear();
		if(josn!=null&&josn.trim().length()>=1){
			JSONArray array;
			try {
				array = new JSONObject(josn).getJSONArray("items");
				for(int index=0;index < array.length();index++){
					JSONObject item = array.getJSONObject(index);
					ImageUploadItem image = new ImageUploadItem();
					String fileName = item.getString("filename");
					String zoomfileName = item.getString("zoomfilename");
					image.setFileName(fileName);
					image.setZoomFileName(zoomfileName);
					image.setStatus(item.getInt("status"));
					image.setUploadResultID(item.getInt("resultid"));
					image.setBmp(BitmapTool.getLoacalBitmap(zoomfileName));
					File f = new File(fileName);
					File fz = new File(zoomfileName);
					if(f.exists()&&fz.exists()){				
						data_list.add(image);
						drr.add(fileName);
					}
				}
				adapter.notifyDataSetChanged();
				setImageListVisible();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sizes the grid to whole rows of 4 cells, 72dp each, counting one extra add cell while below
	 * the maximum. With 5 images, 6 cells give 2 rows (144dp); with 8 images, 8 cells also give 2
	 * rows; with none, the grid is hidden.
	 */
	private void setImageListVisible(){
		if(data_list.size()>0){
			noScrollgridview.setVisibility(View.VISIBLE);
			int lineHeight = Util.dip2px(mActivity, 72); 
			ViewGroup.LayoutParams params = noScrollgridview.getLayoutParams();
			int itemCount;
			if(data_list.size()<maxImageCount){
				itemCount = data_list.size()+1;
			}else{
				itemCount = data_list.size();
			}
			int temp = itemCount%4;
			params.height=(temp==0? itemCount/4: itemCount/4+1)*lineHeight;
			noScrollgridview.setLayoutParams(params);
		}else{
			noScrollgridview.setVisibility(View.GONE);
		}
	}
	
	 /**
	  * Shows DatePickerFragment through this fragment's FragmentManager under the "datePicker"
	  * tag.
	  */
	 public void showDatePickerDialog() {
		    DatePickerFragment datePicker = new DatePickerFragment();
		    datePicker.show(getFragmentManager(), "datePicker");
	}
	
	 /**
	  * Replaces lHospital only on success; on failure the empty list stays and selectHospital does
	  * nothing.
	  */
	 private class GetHospitalThread extends Thread{
		@Override
		public void run() {
			ZGHSystem man = new ZGHSystem();
			ResultData result = man.getInjuryVisitHospitalList();
			if(result.isSucc()){
				lHospital = (List<String>)result.getData();
			}
		}
	}
	 
	 /**
	  * Shows the fetched hospitals in a list dialog; tapping one fills etYy and closes the dialog.
	  * Any exception while building the dialog is printed and ignored.
	  */
	 public void selectHospital(Context context){
		 try{
			 if(lHospital==null||lHospital.size()<1){
				 return;
			 }
			 AlertDialog.Builder builder=new AlertDialog.Builder(context);
			 final AlertDialog dlg = builder.create();
			 LayoutInflater inflater = dlg.getLayoutInflater();
			 View view  = inflater.inflate(R.layout.nszgh_injuryvisit_hospital_pop, null);
			 dlg.setView(view);
			 ListView lvList = (ListView)view.findViewById(R.id.lvList);
			 
			 final TitleListAdapter adapterHospital = new TitleListAdapter(context,lHospital);
			 lvList.setAdapter(adapterHospital);
			 lvList.setOnItemClickListener(new AdapterView.OnItemClickListener(){   
		         @Override   
		         public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {      
		        	    String name = lHospital.get(pos);
		        		etYy.setText(name);
		        		dlg.dismiss();
		         }   
		     });
			 dlg.show();
		 }catch (Exception ex){
			 ex.printStackTrace();
		 }
	}
	
	/**
	 * Holds its own copies of the posted values so the request does not read the form widgets from
	 * a background thread.
	 */
	private class PostThread extends Thread {
		private String dw;
		private String zyrq;
		private String xm;
		private int xb;
		private int nl;
		private String sj;
		private String yy;
		private String cw;
		private String content;
		private String ks;
		private String[] files;
		public PostThread(String dw,String zyrq,String xm,int xb,int nl,String sj,String yy,String cw,String content,String ks,String[] files){
			this.dw=dw;
			this.zyrq=zyrq;
			this.xm=xm;
			this.xb=xb;
			this.nl=nl;
			this.sj=sj;
			this.yy=yy;
			this.cw=cw;
			this.content = content;
			this.files = files;
			this.ks = ks;
		}

		/**
		 * Performs the server call on this thread and reports through the handler. On failure, the
		 * ResultData travels in msg.obj so the handler can read its error code.
		 */
		@Override
		public void run() {
			ZGHSystem man = new ZGHSystem();
			ResultData result = man.addInjuryVisit(dw,zyrq,xm,xb,nl,sj,yy,cw,content,ks,files);
			if(result.isSucc()){
				handler.sendEmptyMessage(Msg_PostSucc);
			}else{
				Message msg = new Message(); 
				msg.what = Msg_PostFail; 
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Created during fragment construction with the no-argument constructor, so it delivers
	 * messages on the looper of the constructing thread, where it touches the views and the
	 * progress dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_PostSucc:
				Toast.makeText(mActivity, "提交成功。我们将会与您联系，请保持手机畅通。", Toast.LENGTH_LONG).show();
				isPosting = false;
				if(mListener!=null){
					// The listener gets content's text before the fields are cleared below; moving
					// this after the reset would pass an empty string.
					mListener.onPostQuestion("",content.getText().toString());
				}
				etDw.setText("");
		        etZyrq.setText("");
		        etName.setText("");
		        etNl.setText("");
		        etSj.setText("");
		        etYy.setText("");
		        etCw.setText("");
		        content.setText("");
		        etKs.setText("");
		        // The form resets with male preselected, and saveToCache then stores that cleared
		        // state, including "男" as the sex.
		        rbMale.setChecked(true);
		        rbFemale.setChecked(false);
		        data_list.clear();
		        drr.clear();
		        setImageListVisible();
		        saveToCache();
				break;
			case Msg_PostFail:
				isPosting = false;
				// -1 stays the code when msg.obj is null, which selects the common error message.
				int errorCode = -1;
				if(msg.obj!=null){
					ResultData rdResult = (ResultData)msg.obj;
					errorCode = rdResult.getErrorCode();	
				}
				Toast.makeText(mActivity,getPostErrorMsg(errorCode),Toast.LENGTH_SHORT).show();				
				break;
			case MSG_ImageLoadComplete:
				setImageListVisible();
				adapter.notifyDataSetChanged();
				processDialog.dismiss();
				break;
			case MSG_ImageLoadZoomFail:
				Toast.makeText(mActivity, "成生图片缩略图失败", Toast.LENGTH_SHORT).show();
				break;
			case MSG_ImageLoadExist:
				break;
			}
			// Runs for every message type, so a zoom-failure message also closes the dialog while
			// loading is still in progress.
			processDialog.dismiss();
		}
	};
}
