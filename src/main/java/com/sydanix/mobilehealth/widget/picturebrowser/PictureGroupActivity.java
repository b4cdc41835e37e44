/*
 * An image picker with three states in one layout: a folder list, a grid of one folder, and a
 * full-screen pager. mPage records which state is shown, and back steps up one level at a time.
 * Once read permission is granted, the media store is read on a worker thread, and the results are
 * posted to the main thread through mMainHandler. The grid checkboxes and the viewer checkbox
 * share one ordered list of selected paths, capped at MAX_SELECT. A system picker fallback copies
 * the chosen content URIs into cache files on another thread and returns those file paths.
 */
package com.sydanix.mobilehealth.widget.picturebrowser;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.sydanix.mobilehealth.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择图片：先按相册（所在文件夹）分组列出手机里的图片，点开一组后以九宫格显示，
 * 点图片全屏查看、左右滑动浏览，勾选后点“完成”。
 * 返回 RESULT_OK，extra "images" 为所选图片的文件路径（ArrayList&lt;String&gt;）。
 *
 * 读不到相册时（未授权等），可以改用系统的图片选择，选中的图片先复制到缓存目录再返回其路径。
 */
public class PictureGroupActivity extends Activity {

	/** 结果中图片路径列表的键 */
	public static final String EXTRA_IMAGES = "images";

	/** 一次最多选择的张数：每张图片都会作为一条消息发出 */
	private static final int MAX_SELECT = 9;

	/**
	 * Distinguishes the permission callback from the system picker result.
	 */
	private static final int REQUEST_CODE_PERMISSION = 1;
	private static final int REQUEST_CODE_SYSTEM_PICK = 2;

	/** 当前显示的是：分组列表、一组的九宫格、全屏浏览 */
	private static final int PAGE_GROUPS = 0;
	private static final int PAGE_GRID = 1;
	private static final int PAGE_VIEWER = 2;

	private TextView mTitleTv;
	private Button mDoneBtn;
	private ListView mGroupLv;
	private GridView mPictureGv;
	private View mEmptyTv;
	private View mSystemBtn;
	private View mViewer;
	private ViewPager mViewerVp;
	private TextView mViewerIndexTv;
	private CheckBox mViewerSelectCb;

	private final List<PictureGroup> mGroups = new ArrayList<PictureGroup>();
	/**
	 * The group shown in the grid and the viewer. It is null until the first showGrid, and
	 * GridAdapter reports zero items while it is null.
	 */
	private PictureGroup mCurrentGroup;
	/** 已选图片的路径，按勾选的先后 */
	private final ArrayList<String> mSelected = new ArrayList<String>();
	private int mPage = PAGE_GROUPS;

	private GroupAdapter mGroupAdapter;
	private GridAdapter mGridAdapter;

	private ImageLoader mImageLoader;
	/**
	 * Thumbnails are cached in memory. The full-size options enable no caching and apply EXIF
	 * orientation.
	 */
	private DisplayImageOptions mThumbOptions;
	private DisplayImageOptions mFullOptions;

	/**
	 * Bound to the main looper so that worker threads can hand view updates back to the UI thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * removeCallbacksAndMessages only drops posts that are already queued. A thread still running
	 * may post afterwards, so each posted runnable checks this flag first.
	 */
	private boolean mDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_group);

		mImageLoader = ImageLoader.getInstance();
		if (!mImageLoader.isInited()) {
			mImageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		// Thumbnails show the placeholder while loading, on failure, and for an empty URI.
		mThumbOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.picture_group_placeholder)
				.showImageOnFail(R.drawable.picture_group_placeholder)
				.showImageForEmptyUri(R.drawable.picture_group_placeholder)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		mFullOptions = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.picture_group_placeholder)
				.imageScaleType(ImageScaleType.EXACTLY)
				.considerExifParams(true)
				.build();

		mTitleTv = (TextView) findViewById(R.id.picture_group_title_tv);
		mDoneBtn = (Button) findViewById(R.id.picture_group_done_btn);
		mGroupLv = (ListView) findViewById(R.id.picture_group_lv);
		mPictureGv = (GridView) findViewById(R.id.picture_group_gv);
		mEmptyTv = findViewById(R.id.picture_group_empty_tv);
		mSystemBtn = findViewById(R.id.picture_group_system_btn);
		mViewer = findViewById(R.id.picture_group_viewer);
		mViewerVp = (ViewPager) findViewById(R.id.picture_group_viewer_vp);
		mViewerIndexTv = (TextView) findViewById(R.id.picture_group_viewer_index_tv);
		mViewerSelectCb = (CheckBox) findViewById(R.id.picture_group_viewer_select_cb);

		mGroupAdapter = new GroupAdapter();
		mGroupLv.setAdapter(mGroupAdapter);
		mGridAdapter = new GridAdapter();
		mPictureGv.setAdapter(mGridAdapter);

		findViewById(R.id.picture_group_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mDoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith(mSelected);
			}
		});
		mSystemBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for openable images. Multiple selection is requested only from API 18;
				// otherwise the single result arrives in getData.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				if (Build.VERSION.SDK_INT >= 18) {
					intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				}
				startActivityForResult(intent, REQUEST_CODE_SYSTEM_PICK);
			}
		});
		mGroupLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes mGroups, where position 0 is the all-images group once loaded.
				showGrid(mGroups.get(position));
			}
		});
		mPictureGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showViewer(position);
			}
		});
		mViewerVp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateViewerHeader(position);
			}
		});
		mViewerSelectCb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The viewer adapter is built from mCurrentGroup.paths, so the pager's current
				// item indexes that same list.
				String path = mCurrentGroup.paths.get(mViewerVp.getCurrentItem());
				// Setting the box from toggle's result undoes the click's own check when the limit
				// is reached.
				mViewerSelectCb.setChecked(toggle(path));
			}
		});

		// The empty group list is shown, and the done button is disabled, before any data arrives.
		showGroups();
		updateDoneButton();

		String permission = readImagesPermission();
		// If permission is already granted, loading starts now; otherwise it starts from
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			loadGroups();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_CODE_PERMISSION);
		}
	}

	/** Android 13 起读取相册图片用 READ_MEDIA_IMAGES */
	private static String readImagesPermission() {
		return Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_IMAGES"
				: Manifest.permission.READ_EXTERNAL_STORAGE;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CODE_PERMISSION) {
			// An empty grantResults, for example from an interrupted request, is treated as a
			// denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				loadGroups();
			} else {
				// 未授权：只能用系统的图片选择
				mEmptyTv.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a missing intent returns nothing, and the activity stays open.
		if (requestCode == REQUEST_CODE_SYSTEM_PICK && resultCode == RESULT_OK && data != null) {
			final List<Uri> uris = new ArrayList<Uri>();
			ClipData clip = data.getClipData();
			if (clip != null) {
				// Multiple picks arrive as ClipData, trimmed to MAX_SELECT. For example, if 12 are
				// chosen, the first 9 non-null URIs are kept.
				for (int i = 0; i < clip.getItemCount() && uris.size() < MAX_SELECT; i++) {
					if (clip.getItemAt(i).getUri() != null) {
						uris.add(clip.getItemAt(i).getUri());
					}
				}
			} else if (data.getData() != null) {
				// A single pick without ClipData comes in getData.
				uris.add(data.getData());
			}
			if (!uris.isEmpty()) {
				copyAndFinish(uris);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back moves from the viewer to the grid, then from the grid to the groups, and only then
		// cancels.
		if (mPage == PAGE_VIEWER) {
			showGrid(mCurrentGroup);
		} else if (mPage == PAGE_GRID) {
			showGroups();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		mDestroyed = true;
		// Drops runnables still queued; posts made after this point are stopped by mDestroyed.
		mMainHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void finishWith(ArrayList<String> paths) {
		// An empty list sets no result and leaves the activity open.
		if (paths.isEmpty()) {
			return;
		}
		Intent data = new Intent();
		// Passes a copy, so the extra does not share the mSelected list.
		data.putStringArrayListExtra(EXTRA_IMAGES, new ArrayList<String>(paths));
		setResult(RESULT_OK, data);
		finish();
	}

	// ---------------------------------------------------------------- 页面切换

	private void showGroups() {
		mPage = PAGE_GROUPS;
		mTitleTv.setText(R.string.picture_group_title);
		mGroupLv.setVisibility(View.VISIBLE);
		// The system picker button appears only on the group list.
		mSystemBtn.setVisibility(View.VISIBLE);
		mPictureGv.setVisibility(View.GONE);
		mViewer.setVisibility(View.GONE);
		// Rebinds the list, since groups may have arrived while another page was showing.
		mGroupAdapter.notifyDataSetChanged();
	}

	private void showGrid(PictureGroup group) {
		mPage = PAGE_GRID;
		mCurrentGroup = group;
		mTitleTv.setText(group.name);
		mGroupLv.setVisibility(View.GONE);
		mSystemBtn.setVisibility(View.GONE);
		// Hides the hint left by a denied permission or an empty load.
		mEmptyTv.setVisibility(View.GONE);
		mViewer.setVisibility(View.GONE);
		mPictureGv.setVisibility(View.VISIBLE);
		// One adapter reads mCurrentGroup, so notifying it rebinds the grid to the newly chosen
		// group.
		mGridAdapter.notifyDataSetChanged();
	}

	private void showViewer(int position) {
		mPage = PAGE_VIEWER;
		mViewer.setVisibility(View.VISIBLE);
		// A new adapter is built on each opening, over the current group's path list.
		mViewerVp.setAdapter(new ViewerAdapter(mCurrentGroup.paths));
		// Passing false jumps straight to the image without a scroll animation.
		mViewerVp.setCurrentItem(position, false);
		// Called directly because setCurrentItem does not report a selection when the position is
		// already current, for example when opening the first image.
		updateViewerHeader(position);
	}

	private void updateViewerHeader(int position) {
		// The index shown is one-based; for example, position 0 of 25 shows "1/25".
		mViewerIndexTv.setText((position + 1) + "/" + mCurrentGroup.paths.size());
		mViewerSelectCb.setChecked(mSelected.contains(mCurrentGroup.paths.get(position)));
	}

	// ---------------------------------------------------------------- 选择

	/**
	 * 切换一张图片的选中状态，返回切换后是否选中；已选满时不再加入并提示。
	 */
	private boolean toggle(String path) {
		// A path that is already selected is removed, which means a deselect. Paths are added only
		// after this fails, so the list never holds duplicates.
		if (mSelected.remove(path)) {
			updateDoneButton();
			return false;
		}
		// The cap is checked after the deselect branch, so a full selection can still be reduced.
		if (mSelected.size() >= MAX_SELECT) {
			Toast.makeText(this, getString(R.string.picture_group_max, MAX_SELECT), Toast.LENGTH_SHORT).show();
			return false;
		}
		mSelected.add(path);
		updateDoneButton();
		return true;
	}

	private void updateDoneButton() {
		if (mSelected.isEmpty()) {
			mDoneBtn.setText(R.string.picture_group_done);
			mDoneBtn.setEnabled(false);
		} else {
			// For example, three selected shows the count 3 against the maximum of 9 through the
			// format string.
			mDoneBtn.setText(getString(R.string.picture_group_done_count, mSelected.size(), MAX_SELECT));
			mDoneBtn.setEnabled(true);
		}
	}

	// ---------------------------------------------------------------- 读取相册

	/**
	 * 在后台查询媒体库里的图片（新的在前），按所在文件夹分组；第一组是全部图片。
	 */
	private void loadGroups() {
		// Runs on its own thread because the media query and the file checks do I/O.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<PictureGroup> groups = queryGroups();
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mDestroyed) {
							return;
						}
						mGroups.clear();
						mGroups.addAll(groups);
						mGroupAdapter.notifyDataSetChanged();
						// The empty hint appears only when nothing was found and the group list is
						// still on screen.
						mEmptyTv.setVisibility(groups.isEmpty() && mPage == PAGE_GROUPS ? View.VISIBLE : View.GONE);
					}
				});
			}
		}, "picture-group-load").start();
	}

	private List<PictureGroup> queryGroups() {
		List<PictureGroup> result = new ArrayList<PictureGroup>();
		String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
		Cursor cursor = null;
		try {
			// The DATA column gives the file path, and rows come newest first by modification
			// date.
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
					null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			// A null cursor yields an empty list.
			if (cursor == null) {
				return result;
			}
			PictureGroup all = new PictureGroup(getString(R.string.picture_group_all));
			Map<String, PictureGroup> byFolder = new LinkedHashMap<String, PictureGroup>();
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				// Skips rows without a path, or whose file no longer exists as a regular file.
				if (path == null || !new File(path).isFile()) {
					continue;
				}
				File folder = new File(path).getParentFile();
				// Keying on the absolute folder path keeps folders with the same display name in
				// separate groups. LinkedHashMap keeps groups in the order they first appear, so
				// the group holding the newest image comes first.
				String key = folder == null ? "" : folder.getAbsolutePath();
				PictureGroup group = byFolder.get(key);
				if (group == null) {
					// Uses the media store bucket name, falling back to the folder name, or to "/"
					// when there is no parent.
					String name = cursor.getString(1);
					if (name == null) {
						name = folder == null ? "/" : folder.getName();
					}
					group = new PictureGroup(name);
					byFolder.put(key, group);
				}
				group.paths.add(path);
				all.paths.add(path);
			}
			// The all-images group comes first. When no files qualify, the result stays empty.
			if (!all.paths.isEmpty()) {
				result.add(all);
				result.addAll(byFolder.values());
			}
		} catch (SecurityException e) {
			// 未授权读取媒体库：返回空列表，界面提示改用系统选择
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * 在后台把系统选择返回的图片复制到缓存目录，再以这些文件的路径结束。
	 */
	private void copyAndFinish(final List<Uri> uris) {
		// Blocks a second pick while copying; the button is re-enabled when the copy ends.
		mSystemBtn.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<String> paths = new ArrayList<String>();
				File dir = new File(getCacheDir(), "picture_group");
				// If the directory cannot be created, paths stays empty and the user sees the
				// failure toast.
				if (dir.isDirectory() || dir.mkdirs()) {
					long stamp = System.currentTimeMillis();
					for (int i = 0; i < uris.size(); i++) {
						// Every name shares one timestamp and differs by index, for example
						// stamp_0.jpg and stamp_1.jpg, and the extension is always .jpg.
						File target = new File(dir, stamp + "_" + i + ".jpg");
						// Failed copies are dropped, and the rest are still returned.
						if (copy(uris.get(i), target)) {
							paths.add(target.getAbsolutePath());
						}
					}
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mDestroyed) {
							return;
						}
						mSystemBtn.setEnabled(true);
						// Only when every copy failed does the user get a toast and the activity
						// stay open.
						if (paths.isEmpty()) {
							Toast.makeText(PictureGroupActivity.this, R.string.picture_group_copy_failed,
									Toast.LENGTH_SHORT).show();
						} else {
							finishWith(paths);
						}
					}
				});
			}
		}, "picture-group-copy").start();
	}

	private boolean copy(Uri uri, File target) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			// openInputStream can return null, which counts as a failure.
			if (in == null) {
				return false;
			}
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int n;
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			// Removes the partly written file after an I/O error.
			target.delete();
			return false;
		} catch (SecurityException e) {
			// A SecurityException comes from opening the source before the target file is created,
			// so there is nothing to delete.
			return false;
		} finally {
			// Both streams are closed on every path, including the early returns.
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
				// 复制已结束，关闭失败不影响结果
			}
		}
	}

	// ---------------------------------------------------------------- 适配器

	/** 一组图片：名称与路径（新的在前） */
	private static class PictureGroup {
		final String name;
		/**
		 * Each group is created only together with its first path, so this list is never empty
		 * once a group is shown.
		 */
		final List<String> paths = new ArrayList<String>();

		PictureGroup(String name) {
			this.name = name;
		}
	}

	private class GroupAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mGroups.size();
		}

		@Override
		public Object getItem(int position) {
			return mGroups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(PictureGroupActivity.this)
						.inflate(R.layout.item_picture_group, parent, false);
			}
			PictureGroup group = mGroups.get(position);
			ImageView cover = (ImageView) convertView.findViewById(R.id.picture_group_cover_iv);
			TextView name = (TextView) convertView.findViewById(R.id.picture_group_name_tv);
			TextView count = (TextView) convertView.findViewById(R.id.picture_group_count_tv);
			name.setText(group.name);
			count.setText(getString(R.string.picture_group_count, group.paths.size()));
			// The first path, the newest image, serves as the cover, and index 0 always exists.
			mImageLoader.displayImage("file://" + group.paths.get(0), cover, mThumbOptions);
			return convertView;
		}
	}

	private class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mCurrentGroup == null ? 0 : mCurrentGroup.paths.size();
		}

		@Override
		public Object getItem(int position) {
			return mCurrentGroup.paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(PictureGroupActivity.this)
						.inflate(R.layout.item_picture_grid, parent, false);
			}
			final String path = mCurrentGroup.paths.get(position);
			ImageView image = (ImageView) convertView.findViewById(R.id.picture_grid_iv);
			final CheckBox check = (CheckBox) convertView.findViewById(R.id.picture_grid_cb);
			mImageLoader.displayImage("file://" + path, image, mThumbOptions);
			// Recycled views carry old state, so the check mark is reset from the selection on
			// every bind.
			check.setChecked(mSelected.contains(path));
			// A new listener is set on each bind so the recycled checkbox toggles the path now
			// shown.
			check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// As in the viewer, toggle's result restores the box when the limit is hit.
					check.setChecked(toggle(path));
				}
			});
			return convertView;
		}
	}

	/** 全屏浏览：每页一张图片，完整显示在屏幕内 */
	private class ViewerAdapter extends PagerAdapter {
		private final List<String> mPaths;

		ViewerAdapter(List<String> paths) {
			mPaths = paths;
		}

		@Override
		public int getCount() {
			return mPaths.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(PictureGroupActivity.this);
			// FIT_CENTER keeps the whole image visible inside the page.
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			mImageLoader.displayImage("file://" + mPaths.get(position), image, mFullOptions);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ImageView image = (ImageView) object;
			// Cancels a pending load so the loader does not fill a view that has been discarded.
			mImageLoader.cancelDisplayTask(image);
			container.removeView(image);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its ImageView itself.
			return view == object;
		}
	}
}
