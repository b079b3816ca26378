/*
 * Shows a grid of device images so the user can choose some and return their paths to the calling
 * screen. The caller may pass a maximum count and the already chosen paths in the extras.
 * AlbumHelper loads the images of mCurrentBucketID on a background thread, and the handler then
 * builds an ImageGridAdapter for them. The reload bar opens ImageBucketSelect, whose returned
 * bucketID replaces the current bucket and reloads the grid. The confirm button merges the
 * adapter's picks into drr and returns them as one "||"-joined string under "selectfile".
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydara.dgwq.R;
import com.sydara.dgwq.tool.AlbumHelper;
import com.sydara.dgwq.util.ImageItem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.wradapter.ImageGridAdapter;
import com.sydara.dgwq.wradapter.ImageGridAdapter.TextCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ImageSelect extends Activity {
	/**
	 * Static, so the placeholder bitmap is decoded on the first create only and reused by later
	 * instances.
	 */
	public static Bitmap bimap = null;
	GridView gridView;
	Button bt;
	ImageGridAdapter adapter; // 自定义的适配器
	AlbumHelper helper;
	public static final String EXTRA_IMAGE_LIST = "imagelist";

	List<ImageItem> dataList;
	private final int Msg_LoadOK = 1;
	private final int RC_SelectBucket = 1; // 选择文件夹
	private String mCurrentBucketID = "top100"; // 当前选择文件夹的id
	private String mButtonText = "";
	private int mMaxSelectCount = 8; // 允许选择的最大数

	private LinearLayout llSelect, llReload;
	private Bundle bundle;

	private Intent intent;

	private TextView main_title;

	private Button back;
	
	private ProgressDialog processDialog;
	
	/**
	 * Paths already chosen; replaced by the caller's "images" list when extras exist, with new
	 * picks appended to it.
	 */
	private List<String> drr = new ArrayList<String>();

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Code 0 shows the limit warning; the adapter is handed mHandler, so it can post this
			// code.
			case 0:
				Toast.makeText(
						ImageSelect.this,
						String.format(
								getText(R.string.msg_max_upload)
										.toString(),
								mMaxSelectCount), 400).show();
				break;
			case Msg_LoadOK:
				// Each load builds a new adapter, so switching buckets drops the grid's earlier
				// picks; the limit and drr go to the adapter with the list.
				adapter = new ImageGridAdapter(ImageSelect.this, dataList,
						mHandler, mMaxSelectCount,drr);
				gridView.setAdapter(adapter);
				adapter.setTextCallback(new TextCallback() {
					public void onListen(int count) {
						// For example, a count of 3 gives mButtonText followed by "(3)"; a count
						// of 0 leaves the plain label.
						String text = mButtonText;
						if (count > 0) {
							text += "(" + count + ")";
						}
						bt.setText(text);
					}
				});

				bt.setText(mButtonText);

				setSelectVisible();

				processDialog.dismiss();

				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.image_select);

		TraceSystem.addTrace(this, "");

		intent = getIntent();
      
		bundle=intent.getExtras();
		
		if(bundle!=null){
			// The limit falls back to 8 when the key is absent.
			mMaxSelectCount=bundle.getInt("MaxSelectCount",8);
			
			// The double cast through List<?> lets the parcelable list be used as a list of path
			// strings.
			drr=(List<String>)(List<?>)bundle.getParcelableArrayList("images");
		}

		main_title = (TextView) findViewById(R.id.main_title);

		mButtonText = getResources().getText(R.string.button_confirm)
				.toString();

		llSelect = (LinearLayout) findViewById(R.id.llSelect);

		back = (Button) this.findViewById(R.id.back);

		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		llReload = (LinearLayout) this.findViewById(R.id.llReload);

		llReload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ImageSelect.this,
						ImageBucketSelect.class);
				startActivityForResult(intent, RC_SelectBucket);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		if (bimap == null) {
			bimap = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_addpic_unfocused);
		}

		processDialog = new ProgressDialog(this);
		processDialog.setMessage("正在处理中...");

		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());
		initView();

		loadImage();
		

		bt = (Button) findViewById(R.id.bt);
		bt.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				ArrayList<String> list = new ArrayList<String>();
				// The chosen paths are the values of adapter.map, collected in that map's
				// iteration order.
				Collection<String> c = adapter.map.values();
				Iterator<String> it = c.iterator();
				while (it.hasNext()) {
					list.add(it.next());
				}

				boolean add=false;
				
				for (int i = 0; i < list.size(); i++) {
					String file=list.get(i);
					// Duplicates are skipped and the limit is applied. For example, with drr
					// holding 7 of 8 paths and two new picks, only the first pick in iteration
					// order is added.
					if (drr.size() < mMaxSelectCount && drr.indexOf(file)<0) {
						drr.add(file);
						add=true;
					}
				}
				
				// A result is set only when something was added. For example, drr of ["a","b"]
				// gives "a||b||", with a trailing separator. If every pick was already present, a
				// toast says so instead.
				if(add){
					String picPath = "";
					for (String path : drr) {
						picPath = picPath + path + "||";
					}
					intent.putExtra("selectfile", picPath);

					setResult(RESULT_OK, intent);
				}else if(list.size()>0){
					Toast.makeText(getApplicationContext(), "所选择的文件已经存在", Toast.LENGTH_SHORT).show();
				}
				
				ImageSelect.this.finish();
			}
		});
	}

	private void loadImage() {
		
		processDialog.show();
		
		Thread t = new Thread(run_LoadImage);
		t.start();

	}

	Runnable run_LoadImage = new Runnable() {

		@Override
		public void run() {

			try {

				// Reads the bucket list before fetching images for mCurrentBucketID. "top100" is
				// the initial id. An exception here still ends the load, with an empty list if
				// nothing was loaded before.
				helper.getImagesBucketList(true);

				dataList = helper.getImageList(mCurrentBucketID);

				mHandler.sendEmptyMessage(Msg_LoadOK);

			} catch (Exception e) {

				e.printStackTrace();

				// A failed load keeps the previous list, or uses an empty one, so the handler can
				// still build the grid and dismiss the dialog.
				if (dataList == null) {
					dataList = new ArrayList<ImageItem>();
				}
				mHandler.sendEmptyMessage(Msg_LoadOK);

			}

		}

	};

	private void setSelectVisible() {
		// The select bar is hidden when the bucket has no images.
		llSelect.setVisibility((dataList != null && dataList.size() > 0) ? View.VISIBLE
				: View.GONE);
	}

	private void initView() {
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		gridView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// A tap on an item only redraws the grid.
				adapter.notifyDataSetChanged();
			}

		});

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case RC_SelectBucket: {
			switch (resultCode) {
			case RESULT_OK:
				// Only a RESULT_OK reply changes the bucket; any other result keeps the current
				// grid.
				Bundle bunde = data.getExtras();
				String bucketID = bunde.getString("bucketID");
				String bucketName = bunde.getString("bucketName");

				mCurrentBucketID = bucketID;

				loadImage();
				break;
			}
		}
			break;
		}
	}
}
