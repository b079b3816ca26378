/*
 * Tests of the picture pickers, backed by a media store that the test fills itself.
 * MediaStoreProvider is registered under MediaStore.AUTHORITY and answers queries on external
 * images from the static IMAGES list, which the @Before method refills with three PNG files
 * written to external storage. Activities never deliver results to each other here. Each test
 * reads the result code and intent from one activity's shadow and passes them to receiveResult on
 * the activity that started it, rebuilding the chain from the editor to the pop-up to the album.
 * picture() is public and static so other test classes can put files on the card too.
 */
package com.sydara.dgwq.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.StandInTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The picture pickers as the question editor uses them: the pop-up (拍照/从相册选择), the album and its
 * folder list, and the viewers of picked and of downloaded pictures.
 */
public class ImagePickersTest extends StandInTest {
	/**
	 * Every IMAGES row keeps its values in this column order. query() finds each projected
	 * column's slot by its index in this list.
	 */
	private static final List<String> COLUMNS = Arrays.asList(Media._ID, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATA);
	private String camera1, camera2, screenshot;

	/** The phone's media store: the pictures the test put on the SD card, newest first. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * The list is static because Robolectric creates the provider instance, and the test fills
		 * the data before any query runs.
		 */
		static final List<String[]> IMAGES = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The cursor has exactly the columns the caller asked for, in its own order.
			MatrixCursor c = new MatrixCursor(projection);
			// Only the external images URI gets rows. Any other URI gets an empty cursor with the
			// same columns.
			if (uri.equals(Media.EXTERNAL_CONTENT_URI))
				for (String[] image : IMAGES) {
					Object[] row = new Object[projection.length];
					for (int i = 0; i < projection.length; i++)
						row[i] = image[COLUMNS.indexOf(projection[i])];
					c.addRow(row);
				}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void putPicturesOnTheCard() throws Exception {
		camera1 = picture("DCIM/Camera/IMG_1.png");
		camera2 = picture("DCIM/Camera/IMG_2.png");
		screenshot = picture("Pictures/Screenshots/S_1.png");
		// IMAGES is static and outlives each test, so it is emptied before the rows are added
		// again.
		MediaStoreProvider.IMAGES.clear();
		// Rows are added newest first with ids 3, 2 and 1. Bucket b1 (Camera) holds two pictures
		// and b2 (Screenshots) holds one, which gives the counts of 3 and 2 checked in the folder
		// test.
		MediaStoreProvider.IMAGES.add(new String[] { "3", "b1", "Camera", camera2 });
		MediaStoreProvider.IMAGES.add(new String[] { "2", "b2", "Screenshots", screenshot });
		MediaStoreProvider.IMAGES.add(new String[] { "1", "b1", "Camera", camera1 });
		// The provider is registered after IMAGES is filled, so its first query already sees the
		// three rows.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/** A small picture in the phone's storage at the path; its full path. */
	public static String picture(String path) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		// mkdirs creates the folder path on the card, which ImageIO.write does not do.
		f.getParentFile().mkdirs();
		// A blank 40 by 30 RGB image is written as a real PNG, so code that opens the path finds
		// an image file.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
		return f.getAbsolutePath();
	}

	private static IntentForResult nextForResult(Activity a, Class<?> type) {
		IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		// The class is checked before the intent is returned, so the caller can build the next
		// activity from that intent.
		assertEquals(type.getName(), next.intent.getComponent().getClassName());
		return next;
	}

	/** QuestionEdit as PostQuestion opens it for the given first step. */
	private static QuestionEdit questionEdit(String source) {
		Bundle b = new Bundle();
		// With source "upload", the editor starts the picker pop-up for a result as soon as it
		// opens, which the first test reads off its shadow.
		b.putString("source", source);
		b.putBoolean("openSpeech", false);
		return Robolectric.buildActivity(QuestionEdit.class, new Intent(RuntimeEnvironment.getApplication(), QuestionEdit.class)
				.putExtras(b)).setup().get();
	}

	private static ImageSelect album(Intent intent) {
		ImageSelect album = Robolectric.buildActivity(ImageSelect.class, intent).setup().get();
		GridView grid = album.findViewById(R.id.gridview);
		// The album is ready once all three store rows are in the grid.
		waitFor("the album", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		return album;
	}

	private static String cellText(GridView grid, int position, int id) {
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(id)).getText().toString();
	}

	@Test
	public void pickFromTheAlbumHandsThePathsToTheQuestion() {
		QuestionEdit edit = questionEdit("upload");
		IntentForResult pick = nextForResult(edit, SelectPicPopupWindow.class);
		SelectPicPopupWindow popup = Robolectric.buildActivity(SelectPicPopupWindow.class, pick.intent).setup().get();
		popup.findViewById(R.id.btn_pick_photo).performClick();
		IntentForResult select = nextForResult(popup, ImageSelect.class);
		assertEquals(8, select.intent.getIntExtra("MaxSelectCount", 0));
		ImageSelect album = album(select.intent);
		GridView grid = album.findViewById(R.id.gridview);
		// Grid cells follow the store's newest-first order, so cells 0 and 2 select camera2 and
		// camera1.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.image).performClick();
		grid.getAdapter().getView(2, null, grid).findViewById(R.id.image).performClick();
		album.findViewById(R.id.bt).performClick();

		// The album's own result code and intent go to the pop-up, as Android would deliver them
		// to onActivityResult.
		shadowOf(popup).receiveResult(select.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		assertTrue(popup.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
		// The pop-up joins the picked paths, each followed by "||", in grid order.
		assertEquals(camera2 + "||" + camera1 + "||", shadowOf(popup).getResultIntent().getStringExtra("photo_path"));
		// The pop-up's result goes on to the editor through the intent of the first request.
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
		waitFor("the pictures in the question", () -> edit.data_list.size() == 2);
		assertEquals("上传图片(2)", ((Button) edit.findViewById(R.id.btn_image)).getText().toString());
	}

	@Test
	public void folderListNarrowsTheAlbum() {
		Bundle b = new Bundle();	// as SelectPicPopupWindow opens the album
		b.putInt("MaxSelectCount", 8);
		// An empty list of already picked images means the album starts with nothing selected.
		b.putParcelableArrayList("images", new ArrayList());
		ImageSelect album = album(new Intent(RuntimeEnvironment.getApplication(), ImageSelect.class).putExtras(b));
		album.findViewById(R.id.llReload).performClick();
		IntentForResult choose = nextForResult(album, ImageBucketSelect.class);
		ImageBucketSelect folders = Robolectric.buildActivity(ImageBucketSelect.class, choose.intent).setup().get();
		GridView grid = folders.findViewById(R.id.gridview);
		waitFor("the folders", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		// Cell 0 is the all-pictures entry with all 3 rows, cell 1 is Camera with 2, and cell 2 is
		// Screenshots.
		assertEquals("最近照片", cellText(grid, 0, R.id.name));
		assertEquals("3", cellText(grid, 0, R.id.count));
		assertEquals("Camera", cellText(grid, 1, R.id.name));
		assertEquals("2", cellText(grid, 1, R.id.count));
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);	// Screenshots

		assertEquals(Activity.RESULT_OK, shadowOf(folders).getResultCode());
		Intent result = shadowOf(folders).getResultIntent();
		assertEquals("b2", result.getStringExtra("bucketID"));
		assertEquals("Screenshots", result.getStringExtra("bucketName"));
		// With bucket b2 returned, the album reloads and shows only the one screenshot.
		shadowOf(album).receiveResult(choose.intent, Activity.RESULT_OK, result);
		GridView pictures = album.findViewById(R.id.gridview);
		waitFor("the folder's pictures", () -> pictures.getAdapter().getCount() == 1);
	}

	@Test
	public void pickedPictureViewerDeletesAndHandsBackTheRest() {
		// The question draft as QuestionEdit keeps it, with two pictures.
		RuntimeEnvironment.getApplication().getSharedPreferences("WorkerRight", 0).edit().putString("Question_Image",
				"{\"items\":[{\"filename\":\"" + camera1 + "\",\"status\":0,\"resultid\":0,\"zoomfilename\":\"" + camera1 + "\"},"
						+ "{\"filename\":\"" + camera2 + "\",\"status\":0,\"resultid\":0,\"zoomfilename\":\"" + camera2 + "\"}]}")
				.commit();
		// The draft was saved under "WorkerRight" before the editor opened, so with source
		// "content" the editor loads the two pictures from it.
		QuestionEdit edit = questionEdit("content");
		GridView grid = edit.findViewById(R.id.noScrollgridview);
		// Tapping a picture opens the picked-picture viewer for a result.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		IntentForResult view = nextForResult(edit, ImageResultList.class);
		ImageResultList viewer = Robolectric.buildActivity(ImageResultList.class, view.intent).setup().get();
		ViewPager pager = viewer.findViewById(R.id.viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		// The viewer opens on picture 0, so the delete removes camera1 and leaves camera2.
		viewer.findViewById(R.id.photo_bt_del).performClick();
		assertEquals(1, pager.getAdapter().getCount());
		viewer.findViewById(R.id.photo_bt_enter).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		// The pictures left after the delete come back in the "drr" list.
		assertEquals(Arrays.asList(camera2), shadowOf(viewer).getResultIntent().getExtras().getParcelableArrayList("drr"));
		shadowOf(edit).receiveResult(view.intent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
		assertEquals(1, edit.data_list.size());
		assertEquals(camera2, edit.data_list.get(0).getFileName());
		// The editor saves the draft again, and camera1 is no longer in it.
		assertTrue(edit.getSharedPreferences("WorkerRight", 0).getString("Question_Image", "").indexOf(camera1) < 0);
	}

	@Test
	public void downloadedPictureViewerShowsWhatIsThereAndWaitsForTheRest() {
		// The test never creates this file, so the viewer has to treat it as not yet downloaded.
		String missing = Environment.getExternalStorageDirectory() + "/sydara/dgwq/cache/QuestionImage_9.png";
		Bundle b = new Bundle();	// as QuestionDetail opens a question's pictures
		b.putInt("ID", 1);
		// The paths are joined with "||" after each one, the same format the pickers return.
		b.putString("files", camera1 + "||" + missing + "||");
		ImageViewList viewer = Robolectric.buildActivity(ImageViewList.class,
				new Intent(RuntimeEnvironment.getApplication(), ImageViewList.class).putExtras(b)).setup().get();
		ViewPager pager = viewer.findViewById(R.id.viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// Both the delete and confirm buttons are hidden, because these pictures come from a
		// question rather than from the user's picks.
		assertEquals(View.GONE, viewer.findViewById(R.id.photo_bt_del).getVisibility());
		assertEquals(View.GONE, viewer.findViewById(R.id.photo_bt_enter).getVisibility());
		int loading = 0;
		for (int i = 0; i < pager.getChildCount(); i++)
			loading += shadowOf(((ImageView) pager.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.pic_loading ? 1 : 0;
		assertEquals(2, pager.getChildCount());
		assertEquals(1, loading);
	}
}
