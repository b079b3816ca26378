/*
 * Screen where a logged-in user submits or edits their lawyer registration: three required images
 * (photo, practice license, qualification certificate) plus several text fields. On creation it
 * fetches the user's existing record on a worker thread and passes it to a main-thread handler.
 * The handler then either fills the form and loads the images, or restores an unsent draft from
 * shared preferences. Saving validates the form and then runs an add or an update on another
 * worker thread, depending on whether a server record number has been loaded. Drafts are written
 * to preferences on destroy while no record exists, and cleared after a successful submit.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.listener.LocationListener;
import com.sydara.dgwq.tool.Bimp;
import com.sydara.dgwq.tool.BitmapTool;
import com.sydara.dgwq.util.LawyerData;
import com.sydara.dgwq.util.LawyerSystem;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implements LocationListener so the app object can call onComplete or onError after a relocation
 * that the location link starts.
 */
public class LawyerEdit extends Activity implements LocationListener {
	private LawyerSystem manLawyer;
	private MyApp appinfo;
	/**
	 * Message codes for the handler's switch. They must stay compile-time constants with distinct
	 * values, because they are used as case labels.
	 */
	private final int Msg_AddFail = 0;
	private final int Msg_AddSucc = 1;
	private final int Msg_LoadDataFail = 2;
	private final int Msg_LoadDataSucc = 3;
	private final int MSG_ImageLoadSucc = 10;
	private final int MSG_ImageLoadFail = 11;
	private final int Msg_UpdateSucc = 12;
	private final int Msg_UpdateFail = 13;

	private ProgressDialog processDialog;
	private EditText etRealName, etMobile, etLicense, etDescription, etAddress,
			etQualification, etOrg;
	private SharedPreferences sharePre;
	private Intent intent;
	private Bundle bundle;
	private Button back, btnSave;
	private ProgressBar pbPhoto, pbZyz, pbZgz;

	private TextView tvLocation;
	private TextView tvUserName;

	private LinearLayout llAll;
	private ImageView ivPhoto;// 图片
	private ImageView ivPhotoAdd; // 选择图片
	private ImageView ivImageZyz; // 执业证
	private ImageView ivZyzAdd; // 选择执业证
	private ImageView ivImageZgz; // 资格证
	private ImageView ivZgzAdd; // 选择资格证

	/**
	 * Request codes match the ImageType values below one for one, because selectImage passes an
	 * image type as the request code and onActivityResult compares it with these. Changing one set
	 * without the other breaks that matching.
	 */
	private final int RC_Upload_Image = 1;
	private final int RC_Upload_Image_Zyz = 2;
	private final int RC_Upload_Image_Zgz = 3;

	/**
	 * Image kinds, used as handler arg1 and sent to the server as TypeID when downloading a stored
	 * image.
	 */
	private final int ImageType_Photo = 1;
	private final int ImageType_LicenseImage = 2;
	private final int ImageType_QualificationImage = 3;
	/**
	 * Blocks a second submit while an add or update thread is running. It is set true inside the
	 * worker thread and reset by the handler on success or failure.
	 */
	private boolean isPosting = false;
	/**
	 * Written only by onComplete from the location callback.
	 */
	private double mLatitude = 0.0;
	private double mLongitude = 0.0;
	private double mRadius = 0.0;
	private ToolSystem tool = new ToolSystem();

	/**
	 * Local file paths for photo, license and qualification. An empty string means nothing is
	 * chosen, so a tap opens the picker. A non-empty value is what gets shown, viewed and
	 * uploaded; it is filled by picking, by draft restore or by download.
	 */
	private String mUploadFile = "";
	private String mUploadFileZyz = "";
	private String mUploadFileZgz = "";

	/**
	 * Image IDs from the loaded server record, 0 until one is loaded. mPNo is the record number: 0
	 * means no record yet, which makes save call add instead of update and makes onDestroy keep a
	 * draft.
	 */
	private int mPhotoID = 0;
	private int mLicenseImageID = 0;
	private int mQualificationImageID = 0;
	private int mPNo = 0;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lawyer_edit);
		manLawyer = new LawyerSystem();
		appinfo = (MyApp) getApplicationContext();
		// Mode 0 is a private preferences file. saveToCache reopens the same name, so both must
		// agree for drafts to round-trip.
		sharePre = getSharedPreferences("WorkerRight", 0);

		// One dialog is shared by location lookup, add and update. The handler dismisses it after
		// every message, and the location callbacks dismiss it too.
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("正在处理中...");

		intent = getIntent();
		bundle = intent.getExtras();

		llAll = (LinearLayout) findViewById(R.id.llAll);
		etRealName = (EditText) findViewById(R.id.etRealName);
		etMobile = (EditText) findViewById(R.id.etMobile);
		etLicense = (EditText) findViewById(R.id.etLicense);
		etOrg = (EditText) findViewById(R.id.etOrg);
		etDescription = (EditText) findViewById(R.id.etDescription);
		etAddress = (EditText) findViewById(R.id.etAddress);
		etQualification = (EditText) findViewById(R.id.etQualification);
		tvLocation = (TextView) findViewById(R.id.tvLocation);
		ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
		ivPhotoAdd = (ImageView) findViewById(R.id.ivPhotoAdd);
		pbPhoto = (ProgressBar) findViewById(R.id.pbPhoto);
		pbZyz = (ProgressBar) findViewById(R.id.pbZyz);
		pbZgz = (ProgressBar) findViewById(R.id.pbZgz);

		tvUserName = (TextView) findViewById(R.id.tvUserName);

		ivImageZyz = (ImageView) findViewById(R.id.ivImageZyz);
		ivZyzAdd = (ImageView) findViewById(R.id.ivZyzAdd);
		ivImageZgz = (ImageView) findViewById(R.id.ivImageZgz);
		ivZgzAdd = (ImageView) findViewById(R.id.ivZgzAdd);

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LawyerEdit.this.finish();
				LawyerEdit.this.overridePendingTransition(0, R.anim.left2right);
			}
		});

		// Tapping an empty slot opens the picker, and tapping a filled slot opens the viewer. The
		// small add icons below always open the picker, which lets the user replace an image.
		ivPhoto.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mUploadFile.length() < 1) {
					selectImage(ImageType_Photo);
				} else {
					viewImage(mUploadFile);
				}
			}
		});
		ivImageZyz.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUploadFileZyz.length() < 1) {
					selectImage(ImageType_LicenseImage);
				} else {
					viewImage(mUploadFileZyz);
				}
			}
		});
		ivImageZgz.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUploadFileZgz.length() < 1) {
					selectImage(ImageType_QualificationImage);
				} else {
					viewImage(mUploadFileZgz);
				}
			}
		});
		ivPhotoAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImage(ImageType_Photo);
			}
		});

		ivZyzAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImage(ImageType_LicenseImage);
			}
		});
		ivZgzAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImage(ImageType_QualificationImage);
			}
		});

		// The label is wrapped in u tags and rendered through Html.fromHtml so it shows underlined
		// like a link.
		tvLocation.setText(Html.fromHtml("<u>" + this.getText(R.string.title_location) + "</u>"));
		tvLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog stays up until onComplete or onError. Both unregister this listener
				// again.
				processDialog.show();
				appinfo.setLocationListener(LawyerEdit.this);
				appinfo.ReLocation();
			}
		});

		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in a fixed order: the three images, then name, then mobile (present
				// and passing IsMobile), then license number, then qualification number. The first
				// failure shows a toast and stops. Organization, address and description are
				// optional.
				String strRealName = etRealName.getText().toString().trim();
				String strMobile = etMobile.getText().toString().trim();
				String strLicense = etLicense.getText().toString().trim();
				String strQualification = etQualification.getText().toString().trim();

				if (mUploadFile.trim().length() < 1) {
					Toast.makeText(LawyerEdit.this, "必须上传律师照片", Toast.LENGTH_SHORT).show();
				} else if (mUploadFileZyz.trim().length() < 1) {
					Toast.makeText(LawyerEdit.this, "必须上传执业证", Toast.LENGTH_SHORT).show();
				} else if (mUploadFileZgz.trim().length() < 1) {
					Toast.makeText(LawyerEdit.this, "必须上传资格证", Toast.LENGTH_SHORT).show();
				} else if (strRealName.length() < 1) {
					Toast.makeText(LawyerEdit.this, "必须输入姓名", Toast.LENGTH_SHORT).show();
					etRealName.requestFocus();
				} else if (strMobile.length() < 1) {
					Toast.makeText(LawyerEdit.this, "必须输入手机号码", Toast.LENGTH_SHORT).show();
					etMobile.requestFocus();
				} else if (strMobile.length() > 0 && !PublicSystem.IsMobile(strMobile)) {
					etMobile.requestFocus();
					Toast.makeText(LawyerEdit.this, "手机号码不合法，请重新输入", Toast.LENGTH_SHORT).show();
				} else if (strLicense.length() < 1) {
					Toast.makeText(LawyerEdit.this, "必须输入律师执业证号", Toast.LENGTH_SHORT).show();
					etLicense.requestFocus();
				} else if (strQualification.length() < 1) {
					Toast.makeText(LawyerEdit.this, "必须输入资格证号", Toast.LENGTH_SHORT).show();
					etQualification.requestFocus();
				} else {
					Util.hideSoftInput(LawyerEdit.this);
					// Login and in-flight checks come only after the form is valid. mPNo chooses
					// between creating a record and updating the loaded one.
					if (appinfo.getPNo() < 1) {
						openLogin();
						Toast.makeText(LawyerEdit.this, "必须登录后才能提交", Toast.LENGTH_SHORT).show();
					} else if (isPosting) {
						Toast.makeText(LawyerEdit.this, "正在提交中", Toast.LENGTH_SHORT).show();
					} else {
						if (mPNo < 1) {
							AddLawyer();
						} else {
							UpdateLawyer();
						}
					}
				}
			}
		});
		// The record is fetched only when logged in. Otherwise the login screen opens and the form
		// stays blank; onResume may then prefill the mobile number.
		if (appinfo.getPNo() > 0) {
			getLawyerData();
		} else {
			Toast.makeText(this, "必须登录后才能提交律师信息", Toast.LENGTH_LONG).show();
			openLogin();
		}
	}

	/**
	 * Also called after a successful add or update, so mPNo picks up the new record number and the
	 * next save becomes an update.
	 */
	private void getLawyerData() {
		GetLawyerThread thread = new GetLawyerThread();
		thread.start();
	}

	private class GetLawyerThread extends Thread {
		public GetLawyerThread() {

		}

		public void run() {
			// This network call blocks, so it runs off the main thread. The result goes through
			// the handler because views may only be touched on the UI thread.
			ResultData data = manLawyer.getLawyerDataByUser();
			if (data.isSucc()) {
				Message msg = new Message();
				msg.what = Msg_LoadDataSucc;
				msg.obj = data.getData();
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(Msg_LoadDataFail);
			}
		}
	}

	private void openLogin() {
		Intent intent = new Intent(LawyerEdit.this, Login.class);
		startActivity(intent);
		LawyerEdit.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
	}

	/**
	 * The image type doubles as the request code, which is how onActivityResult knows which slot
	 * the picked file belongs to. MaxSelectCount 1 asks the picker for a single image.
	 */
	private void selectImage(int resultType) {
		// 打开本地图片
		Intent intentPic = new Intent(LawyerEdit.this, SelectPicPopupWindow.class);
		Bundle b = new Bundle();
		b.putInt("MaxSelectCount", 1);
		intentPic.putExtras(b);
		LawyerEdit.this.startActivityForResult(intentPic, resultType);
	}

	/**
	 * The form is read into a LawyerData on the UI thread before the worker starts, because
	 * EditText must not be read from a background thread.
	 */
	private void AddLawyer() {
		processDialog.show();
		LawyerData lawyer = fillLawyerData();
		AddLawyerThread thread = new AddLawyerThread(lawyer);
		thread.start();
	}

	private void UpdateLawyer() {
		processDialog.show();
		LawyerData lawyer = fillLawyerData();
		UpdateLawyerThread thread = new UpdateLawyerThread(lawyer);
		thread.start();
	}

	/**
	 * Text is sent as typed, not trimmed, although validation trimmed it. The files array has
	 * fixed positions: 0 photo, 1 license, 2 qualification.
	 */
	private LawyerData fillLawyerData() {
		LawyerData lawyer = new LawyerData();
		lawyer.setPno(mPNo);
		lawyer.setName(etRealName.getText().toString());
		lawyer.setMobile(etMobile.getText().toString());
		lawyer.setLicense(etLicense.getText().toString());
		lawyer.setAddress(etAddress.getText().toString());
		lawyer.setOrganization(etOrg.getText().toString());
		lawyer.setDescription(etDescription.getText().toString());
		lawyer.setUserPNo(appinfo.getPNo());
		lawyer.setPhotoID(mPhotoID);
		lawyer.setQualification(etQualification.getText().toString());

		String[] files = new String[3];
		files[0] = mUploadFile;
		files[1] = mUploadFileZyz;
		files[2] = mUploadFileZgz;
		lawyer.setFiles(files);
		return lawyer;
	}

	private class AddLawyerThread extends Thread {
		private LawyerData lawyer;

		public AddLawyerThread(LawyerData lawyer) {
			this.lawyer = lawyer;
		}

		public void run() {
			// The request counts as successful only when the call succeeds and its payload is
			// Boolean true. Anything else reports data.getErrorCode() in arg1 for getErrorMessage.
			isPosting = true;
			ResultData data = manLawyer.addLawyer(lawyer);

			boolean succ = data.isSucc();
			if (succ && ((Boolean) data.getData())) {
				Message msg = new Message();
				msg.what = Msg_AddSucc;
				handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.arg1 = data.getErrorCode();
				msg.what = Msg_AddFail;
				handler.sendMessage(msg);
			}
		}
	}

	private class UpdateLawyerThread extends Thread {
		private LawyerData lawyer;

		public UpdateLawyerThread(LawyerData lawyer) {
			this.lawyer = lawyer;
		}

		public void run() {
			isPosting = true;
			ResultData data = manLawyer.updateLawyer(lawyer);
			boolean succ = data.isSucc();
			if (succ && ((Boolean) data.getData())) {
				Message msg = new Message();
				msg.what = Msg_UpdateSucc;
				handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.arg1 = data.getErrorCode();
				msg.what = Msg_UpdateFail;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, the
	 * main thread, so every case may update views. The dialog is dismissed after any message,
	 * including ones that did not show it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Clears the draft and reloads, so the new record number replaces mPNo and later saves
			// become updates.
			case Msg_AddSucc:
				Toast.makeText(LawyerEdit.this, "提交成功！我们将会审核您提交的资料", Toast.LENGTH_SHORT).show();
				isPosting = false;
				getLawyerData();
				clearCache();
				break;
			case Msg_AddFail:
			case Msg_UpdateFail:
				isPosting = false;
				int errorCode = msg.arg1;
				String errorMsg = getErrorMessage(errorCode);
				Toast.makeText(LawyerEdit.this, errorMsg, Toast.LENGTH_SHORT).show();
				break;
			// A null record or a record number below 1 means nothing is stored on the server yet,
			// so the saved draft is restored instead.
			case Msg_LoadDataSucc: {
				LawyerData data = (LawyerData) msg.obj;
				if (data == null || data.getPno() < 1) {
					bindFromCache();
					Toast.makeText(LawyerEdit.this, "还没提交律师信息，信息填写完整后按提交按钮", Toast.LENGTH_LONG).show();
				} else {
					mPNo = data.getPno(); // 初始化信息；
					etRealName.setText(data.getName());
					etMobile.setText(data.getMobile());
					etLicense.setText(data.getLicense());
					etOrg.setText(data.getOrganization());
					etDescription.setText(data.getDescription());
					etAddress.setText(data.getAddress());
					etQualification.setText(data.getQualification());

					mPhotoID = data.getPhotoID();
					mLicenseImageID = data.getLicenseImageID();
					mQualificationImageID = data.getQualificationImageID();

					llAll.setVisibility(View.VISIBLE);

					String photoFileName = data.getPhotoFileName();
					String licenseFileName = data.getLicenseImageFileName();
					String qualificationFileName = data.getQualificationImageFileName();
					int pno = data.getPno();
					// An image is fetched only when the record has both an ID and a file name for
					// it.
					if (mPhotoID > 0 && photoFileName.length() > 0) {
						setImage(pno, photoFileName, ImageType_Photo);
					}
					if (mLicenseImageID > 0 && licenseFileName.length() > 0) {
						setImage(pno, licenseFileName, ImageType_LicenseImage);
					}
					if (mQualificationImageID > 0 && qualificationFileName.length() > 0) {
						setImage(pno, qualificationFileName, ImageType_QualificationImage);
					}
				}
			}
				break;
			case Msg_LoadDataFail:
				Toast.makeText(LawyerEdit.this, "律师信息加载失败，请再重新打开。", Toast.LENGTH_SHORT).show();
				break;
			// The decoded bitmap arrives in obj and its image type in arg1, both set by
			// DownloadImageThread.
			case MSG_ImageLoadSucc: {
				int imageType = msg.arg1;
				Bitmap b = (Bitmap) msg.obj;
				setImage(imageType, b);
				setLoading(imageType, false);
			}
				break;
			case MSG_ImageLoadFail: {
				int imageType = msg.arg1;
				String downloadError = "";
				if (imageType == ImageType_Photo) {
					downloadError = "律师照片下载失败";
				} else if (imageType == ImageType_LicenseImage) {
					downloadError = "执业证图片下载失败";
				} else if (imageType == ImageType_QualificationImage) {
					downloadError = "资格证图片下载失败";
				}
				Toast.makeText(LawyerEdit.this, downloadError, Toast.LENGTH_SHORT).show();
				setLoading(imageType, false);
				break;
			}
			case Msg_UpdateSucc: {
				Toast.makeText(LawyerEdit.this, "提交成功", Toast.LENGTH_SHORT).show();
				isPosting = false;
				clearCache();
				getLawyerData();
				break;
			}
			}
			processDialog.dismiss();
		}
	};

	/**
	 * Codes 1, 2, 3 and 6 have fixed messages: missing data, duplicate license number, not the
	 * owner, and image upload error. Any other code gets a generic retry message that includes it,
	 * so 5 ends with "(code:5)".
	 */
	private String getErrorMessage(int errorCode) {
		String result;
		if (errorCode == 1) {
			result = "缺少必要的数据，无法保存";
		} else if (errorCode == 2) {
			result = "律师执业证号已经存在，不能重复提交";
		} else if (errorCode == 6) {
			result = "上传图片错误";
		} else if (errorCode == 3) {
			result = "不是所有者，不能修改";
		} else {
			result = "保存失败，请重试。(code:" + errorCode + ")";
		}
		return result;
	}

	/**
	 * A first back press finishes with the slide-out animation. The event is still passed to
	 * super, which also handles back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			this.finish();
			this.overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs after onCreate and again after returning from Login. It fills an empty mobile field
	 * with the login name only when that name passes IsMobile.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (etMobile.getText().toString().trim().length() < 1) {
			String loginName = appinfo.getLoginName();
			if (PublicSystem.IsMobile(loginName)) {
				etMobile.setText(loginName);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onComplete(double latitude, double longitude, double radius, String address) {
		mLatitude = latitude;
		mLongitude = longitude;
		mRadius = radius;
		etAddress.setText(address);
		appinfo.removeLocationListener();
		processDialog.dismiss();
	}

	@Override
	public void onError() {
		appinfo.removeLocationListener();
		processDialog.dismiss();
	}

	/**
	 * Each request code maps to its image slot. A cancelled pick or a null result leaves the slot
	 * unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_Upload_Image) {
			// 请求上传头像
			if (resultCode == RESULT_OK && data != null) {
				String paths = data.getStringExtra("photo_path");
				setSelectImage(paths, ImageType_Photo);
			}
		} else if (requestCode == RC_Upload_Image_Zyz) {
			// 请求上传执业证
			if (resultCode == RESULT_OK && data != null) {
				String paths = data.getStringExtra("photo_path");
				setSelectImage(paths, ImageType_LicenseImage);
			}
		} else if (requestCode == RC_Upload_Image_Zgz) {
			// 请求上传资格证
			if (resultCode == RESULT_OK && data != null) {
				String paths = data.getStringExtra("photo_path");
				setSelectImage(paths, ImageType_QualificationImage);
			}
		}
	}

	/**
	 * The picker can return several paths joined by "||". Each non-empty one is resized and stored
	 * in the same slot, so the last one wins: "a.jpg||b.jpg" leaves b.jpg as the upload file.
	 */
	private void setSelectImage(String paths, int imageTypeID) {
		String[] aPath = paths.split("\\|\\|");
		for (String imagePath : aPath) {
			if (imagePath.length() >= 1) {
				ImageView ivImage = ivPhoto;
				if (imageTypeID == ImageType_LicenseImage) {
					ivImage = ivImageZyz;
				} else if (imageTypeID == ImageType_QualificationImage) {
					ivImage = ivImageZgz;
				}
				String uploadFile = zoomImage(imagePath, ivImage);
				if (uploadFile.length() > 0) {
					setUploadFile(imageTypeID, uploadFile);
				} else {
					Toast.makeText(this, "没有文件可上传，请重新选择图片", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Decodes a downsized bitmap through Bimp and shows it right away. It then saves a copy in the
	 * app cache folder, named by the current millis plus the source extension, so "x/pic.png"
	 * becomes "<millis>.png". It returns that copy's path, or "" on out-of-memory, I/O failure or
	 * a failed save.
	 */
	private String zoomImage(String fileName, ImageView iv) {
		String s = "";
		try {
			Bitmap bmp = Bimp.revitionImageSize(fileName);
			iv.setImageBitmap(bmp);

			String onlyFileName = System.currentTimeMillis() + "";
			String extName = Util.getExtensionName(fileName);
			if (extName.length() > 0) {
				onlyFileName += "." + extName;
			}
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/sydara/dgwq/cache/";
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
	 * A draft is kept only while no server record exists. Once a record is loaded, the server copy
	 * is the reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPNo < 1) {
			saveToCache();
		}
	}

	/**
	 * The viewer gets every current image path and the position of the tapped one.
	 */
	private void viewImage(String fileName) {
		Intent intent = new Intent(LawyerEdit.this, ImageViewList.class);
		String fileList = getFiles();
		int index = getIndex(fileName, fileList);

		Bundle b = new Bundle();
		b.putInt("ID", index);
		b.putString("files", fileList);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * Only non-empty entries are counted, and names are compared case-insensitively. For "p||z||"
	 * and fileName "z" the result is 1. A name not in the list gives 0.
	 */
	private int getIndex(String fileName, String fileList) {
		int index = 0;
		String[] aFile = fileList.split("\\|\\|");
		int pos = 0;
		for (String f : aFile) {
			if (f.trim().length() >= 1) {
				if (f.equalsIgnoreCase(fileName)) {
					index = pos;
					break;
				}
				pos++;
			}
		}
		return index;
	}

	/**
	 * Builds the list in the order photo, license, qualification, each entry followed by "||".
	 * Empty slots are skipped, which shifts the positions of the slots after them.
	 */
	private String getFiles() {
		String result = "";
		if (mUploadFile.length() > 0) {
			result += mUploadFile + "||";
		}
		if (mUploadFileZyz.length() > 0) {
			result += mUploadFileZyz + "||";
		}
		if (mUploadFileZgz.length() > 0) {
			result += mUploadFileZgz + "||";
		}

		return result;
	}

	/**
	 * The local path is the cache folder plus the server-supplied file name. A name whose
	 * canonical path leaves that folder, such as "../x.jpg", is dropped before anything is loaded.
	 */
	private void setImage(int pno, String fileName, int imageTypeID) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/sydara/dgwq/cache/";
		String file = path + fileName;
		File f = new File(file);
		if (!isInsideFolder(new File(path), f)) {
			return;
		}
		setLoading(imageTypeID, true);
		// A cached copy is shown directly. Otherwise the image is downloaded with a signature that
		// GetSN builds from record number, type and timestamp; the same timestamp is sent as ran.
		if (f.exists()) {
			setImageFromFile(file, imageTypeID);
		} else {
			long t = System.currentTimeMillis();
			String[] as = new String[3];
			as[0] = String.valueOf(pno);
			as[1] = String.valueOf(imageTypeID);
			as[2] = String.valueOf(t);

			String sign = tool.GetSN(as);
			String url = "https://api.appservice.example/V1/download/LawyerAllImage.ashx?pno=" + pno + "&TypeID=" + imageTypeID + "&access_token=" + appinfo.getAccessToken() + "&ran=" + t + "&sign=" + sign;
			DownloadImageThread thread = new DownloadImageThread(file, url, imageTypeID);
			thread.start();
		}
	}

	/**
	 * The trailing separator stops a sibling such as "cache2/x" from matching the "cache" prefix.
	 * A failure to resolve either path counts as outside.
	 */
	private boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Type values other than the three known kinds are ignored.
	 */
	private void setUploadFile(int imageTypeID, String fileName) {
		if (imageTypeID == ImageType_Photo) {
			mUploadFile = fileName;
		} else if (imageTypeID == ImageType_LicenseImage) {
			mUploadFileZyz = fileName;
		} else if (imageTypeID == ImageType_QualificationImage) {
			mUploadFileZgz = fileName;
		}
	}

	private void setImage(int imageTypeID, Bitmap b) {
		if (imageTypeID == ImageType_Photo) {
			ivPhoto.setImageBitmap(b);
		} else if (imageTypeID == ImageType_LicenseImage) {
			ivImageZyz.setImageBitmap(b);
		} else if (imageTypeID == ImageType_QualificationImage) {
			ivImageZgz.setImageBitmap(b);
		}
	}

	private void setLoading(int imageTypeID, boolean isShow) {
		if (imageTypeID == ImageType_Photo) {
			pbPhoto.setVisibility(isShow ? View.VISIBLE : View.GONE);
		} else if (imageTypeID == ImageType_LicenseImage) {
			pbZyz.setVisibility(isShow ? View.VISIBLE : View.GONE);
		} else if (imageTypeID == ImageType_QualificationImage) {
			pbZgz.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Fetches the image URL, decodes it, saves it to the target cache path and records that path
	 * as the slot's file. Malformed URLs and I/O errors both end in MSG_ImageLoadFail for that
	 * type.
	 */
	private class DownloadImageThread extends Thread {
		private String fileName;
		private String url;
		private int imageTypeID;

		public DownloadImageThread(String fileName, String url, int imageTypeID) {
			this.fileName = fileName;
			this.url = url;
			this.imageTypeID = imageTypeID;
		}

		public void run() {
			try {
				Bitmap bitmap = BitmapFactory.decodeStream((InputStream) new URL(url).getContent());
				Util.saveImage(fileName, bitmap);
				setUploadFile(imageTypeID, fileName);

				Message msg = new Message();
				msg.obj = bitmap;
				msg.what = MSG_ImageLoadSucc;
				msg.arg1 = imageTypeID;
				handler.sendMessage(msg);
				return;

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			Message msg = new Message();
			msg.what = MSG_ImageLoadFail;
			msg.arg1 = imageTypeID;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Takes a snapshot of the three paths and all text fields for the draft.
	 */
	private void saveToCache() {
		saveToCache(mUploadFile, mUploadFileZyz, mUploadFileZgz, etRealName.getText().toString(), etMobile.getText().toString(), etLicense.getText().toString(), etQualification.getText().toString(),
				etOrg.getText().toString(), etAddress.getText().toString(), etDescription.getText().toString());
	}

	/**
	 * Passing blanks makes saveToCache remove every draft key.
	 */
	private void clearCache() {
		saveToCache("", "", "", "", "", "", "", "", "", "");
	}

	// 还原备份；
	private void bindFromCache() {
		setImageFromFile(sharePre.getString("Lawyer_PhotoFileName", ""), ImageType_Photo);
		setImageFromFile(sharePre.getString("Lawyer_LicenseFileName", ""), ImageType_LicenseImage);
		setImageFromFile(sharePre.getString("Lawyer_QualificationFileName", ""), ImageType_QualificationImage);

		etRealName.setText(sharePre.getString("Lawyer_RealName", ""));

		String mobile = sharePre.getString("Lawyer_Mobile", "").trim();
		if (mobile.length() > 0) {
			if (!etMobile.getText().toString().equalsIgnoreCase(mobile)) {
				etMobile.setText(mobile);
			}
		}

		etLicense.setText(sharePre.getString("Lawyer_License", ""));
		etQualification.setText(sharePre.getString("Lawyer_QualificationNumber", ""));
		etOrg.setText(sharePre.getString("Lawyer_Org", ""));
		etAddress.setText(sharePre.getString("Lawyer_Address", ""));
		etDescription.setText(sharePre.getString("Lawyer_Description", ""));
	}

	/**
	 * Also sets the slot's upload path, so a restored image counts as present during save
	 * validation.
	 */
	private void setImageFromFile(String file, int imageType) {
		if (file.length() > 0) {
			File f = new File(file);
			if (f.exists()) {
				setLoading(imageType, true);
				Bitmap b = BitmapTool.getLoacalBitmap(file);
				setImage(imageType, b);
				setUploadFile(imageType, file);
				setLoading(imageType, false);
			}
		}
	}

	/**
	 * A non-blank value is stored and a blank one is removed, so reading a key with default ""
	 * gives back the same result. commit writes synchronously before returning.
	 */
	private void saveToCache(String photoFileName, String licenseFileName, String qualificationFileName, String realName, String mobile, String license, String qualificationNumber, String org,
			String address, String description) {
		SharedPreferences.Editor sharedata = getSharedPreferences("WorkerRight", 0).edit();
		if (photoFileName.trim().length() > 0) {
			sharedata.putString("Lawyer_PhotoFileName", photoFileName);
		} else {
			sharedata.remove("Lawyer_PhotoFileName");
		}
		if (licenseFileName.trim().length() > 0) {
			sharedata.putString("Lawyer_LicenseFileName", licenseFileName);
		} else {
			sharedata.remove("Lawyer_LicenseFileName");
		}
		if (qualificationFileName.trim().length() > 0) {
			sharedata.putString("Lawyer_QualificationFileName", qualificationFileName);
		} else {
			sharedata.remove("Lawyer_QualificationFileName");
		}
		if (realName.trim().length() > 0) {
			sharedata.putString("Lawyer_RealName", realName);
		} else {
			sharedata.remove("Lawyer_RealName");
		}
		if (mobile.trim().length() > 0) {
			sharedata.putString("Lawyer_Mobile", mobile);
		} else {
			sharedata.remove("Lawyer_Mobile");
		}
		if (license.trim().length() > 0) {
			sharedata.putString("Lawyer_License", license);
		} else {
			sharedata.remove("Lawyer_License");
		}
		if (qualificationNumber.trim().length() > 0) {
			sharedata.putString("Lawyer_QualificationNumber", qualificationNumber);
		} else {
			sharedata.remove("Lawyer_QualificationNumber");
		}
		if (org.trim().length() > 0) {
			sharedata.putString("Lawyer_Org", org);
		} else {
			sharedata.remove("Lawyer_Org");
		}
		if (address.trim().length() > 0) {
			sharedata.putString("Lawyer_Address", address);
		} else {
			sharedata.remove("Lawyer_Address");
		}
		if (description.trim().length() > 0) {
			sharedata.putString("Lawyer_Description", description);
		} else {
			sharedata.remove("Lawyer_Description");
		}
		sharedata.commit();
	}

	/**
	 * Resets the three upload paths and every text field. The image IDs and mPNo are left
	 * unchanged.
	 */
	private void clear() {
		mUploadFile = "";
		mUploadFileZyz = "";
		mUploadFileZgz = "";
		etRealName.setText("");
		etMobile.setText("");
		etLicense.setText("");
		etQualification.setText("");
		etOrg.setText("");
		etAddress.setText("");
		etDescription.setText("");
	}
}
