/*
 * Shows the bundled gallery images, which are listed in a string-array resource, in a swipeable
 * pager with captions the user can toggle. The caption setting survives when the activity is
 * recreated. The inner adapter builds one viewer fragment per position from parallel file, title
 * and caption arrays, and keeps weak references to live fragments so the caption toggle can reach
 * pages that are off screen. Share copies the asset into app files and hands it out through a file
 * provider. Set-wallpaper first checks storage permission, then exports the asset, registers it
 * with the media store and offers an attach-data chooser. A receiver, registered in onCreate and
 * unregistered in onDestroy, shows a success toast only after a direct stream set.
 */
package com.mivorio.dev693312.app717373;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery118133_Content extends MivorioActivity implements ViewPager.OnPageChangeListener  {

	/**
	 * Static, so one helper is shared by every instance of this screen; shouldShowPromo asks it
	 * with the key "none".
	 */
	private static MivorioActivity.PromoHelper promoHelper = new MivorioActivity.PromoHelper();
	int pendingIndex = -1;
	/**
	 * When true, onCreate opens the pager at the page given by the "index_position" intent extra.
	 */
	private boolean useIndexExtra = true;
	/**
	 * Gates the wallpaper menu and context entries and setWallpaper itself; setWallpaper also
	 * passes it as exportImage's forWallpaper flag.
	 */
	private boolean wallpaperEnabled = !DeviceUtils.isWallpaperDisabled();
	private boolean shareEnabled = true;
	private boolean captionsEnabledDefault = true;

	/**
	 * Toasts once per wallpaper set made by this screen, then clears the flag so later wallpaper
	 * changes from elsewhere stay silent.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set true just before WallpaperManager.setStream and reset on failure, so the receiver toasts
	 * only for this screen's own direct sets.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Captions visible now: restored from "CaptionState" on recreation, saved in
	 * onSaveInstanceState and passed to each fragment getItem creates.
	 */
	private boolean captionState = captionsEnabledDefault;
	private ImageLoader imageLoader = null;

    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;

	private Uri exportImage(int index, boolean forWallpaper) {

		String assetPath = getAssetPath(index);
		if (assetPath == "")
			return null;

		Uri assetUri = Uri.parse(assetPath);
		if (assetUri == null)
			return null;

		String extension;
		String filename = assetUri.getLastPathSegment();
		int dotPos = filename.lastIndexOf(".");
		// The extension keeps its leading dot, e.g. ".jpg"; a name without a dot has none.
		extension = dotPos < 0 ? "" : filename.substring(dotPos);

		// For wallpaper the base name becomes "wallpaper" and the asset's extension is kept, e.g.
		// "sunset.png" gives "wallpaper.png"; with an empty name it becomes "wallpaper.jpg".
		if (forWallpaper) {
			if ((filename != null) && !"".equals(filename)) {
				dotPos = filename.lastIndexOf(".");
				extension = dotPos < 0 ? "" : filename.substring(dotPos);
				filename = "wallpaper";
			} else {
				filename = "wallpaper";
				extension = ".jpg";
			}
		} else if ((filename == null) || "".equals(filename)) {
			filename = "image";
			extension = ".jpg";
		}
		File saveDir = null;
		// From API 8 the public Pictures directory is used; older builds build the same path by
		// hand under the external storage root.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			saveDir = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), File.separator + "Sri Annan Swamigal");
		} else {
			saveDir = new File(android.os.Environment.getExternalStorageDirectory() + File.separator + "Pictures" +  File.separator + "Sri Annan Swamigal");
		}
		
        // The mkdirs result is not checked; a failure here surfaces later as an IOException from
        // the copy.
        if (!saveDir.exists())
        {
        	saveDir.mkdirs();
        }
		
		String unique = saveDir.getAbsolutePath();
		if (unique != null) {
			unique = uniqueFileUri(saveDir.getAbsolutePath(), filename, extension);
		}
		Uri fileUri;
		File file;
		if (unique != null) {
			fileUri = Uri.parse(unique);
			file = fileUri != null ? new File(fileUri.getPath()) : null;
		} else {
			fileUri = null;
			file = null;
		}
		if (file != null) {
			try {
				AssetManager assetManager = getResources().getAssets();
				copyAssetToFile(assetManager.openFd(assetPath), file);
				// The scan broadcast lets the media store index the new file, which is what the
				// DATA lookup in setWallpaper hopes to find.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				file.delete();
			}

		}
		return fileUri;
	}

	private static String uniqueFileUri(String path, String filename, String extension) {
		String filenameWithExtension = filename + extension;

		File file = new File(path, filenameWithExtension);
		int n = 0;
		while (file.exists()) {
			n++;

			filenameWithExtension = filename + n + extension;
			file = new File(path, filenameWithExtension);
		}

		return "file://" + path + File.separator + filenameWithExtension;
	}

	/**
	 * Indexes outside the adapter are ignored, e.g. position + 1 on the last page. instantiateItem
	 * returns the existing fragment or creates one, and also updates fragmentRefs.
	 */
	private void applyFragmentState(int index,
			boolean captionsEnabled, boolean animate) {
		if ((index < 0) || (index >= pagerAdapter.getCount()))
			return;
		PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter
				.instantiateItem(pager, index);
		if (fragment != null) {
			fragment.setCaptionVisible(captionsEnabled, animate);
		}
	}

	/**
	 * Streams in 8 KB chunks and closes both streams in finally, input first. Errors are printed
	 * and rethrown so exportImage can delete the target.
	 */
	private static void copyAssetToFile(AssetFileDescriptor input, File target) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			int n;
			byte[] buf = new byte[8192];
			inputStream = new BufferedInputStream(input.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(target));
			while ((n = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
				if (outputStream != null)
					outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Copies the asset into the app's files directory as the current time in milliseconds plus the
	 * asset's extension, so repeated shares get distinct names. It then attaches a content Uri as
	 * EXTRA_STREAM. Any exception shows a toast with the asset name and returns null.
	 */
	private Intent createShareIntent(int index) {
		if (!shareEnabled) {
			return null;
		}
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");

		String assetPath = getAssetPath(index);
		if (assetPath == "")
			return null;
		String extension;
		String filename;
		File cacheFile;
		// The extension is taken from the whole asset path, so it includes the leading dot, e.g.
		// ".jpg".
		int dotPos = assetPath.lastIndexOf(".");
		extension = dotPos < 0 ? "" : assetPath.substring(dotPos);
		filename = System.currentTimeMillis() + extension;
		cacheFile = new File(getFilesDir(), filename);
		try (InputStream in = getAssets().open(assetPath);
				FileOutputStream fos = new FileOutputStream(cacheFile)) {
			byte[] buffer = new byte[1024];

			int length;

			while ((length = in.read(buffer, 0, buffer.length)) > 0) {
				fos.write(buffer, 0, length);
			}

        // The receiving app reads through a content Uri under authority package name + ".provider"
        // and the read grant added next, not through a raw file path.
        Uri fileUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", cacheFile);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.unable_to_open_file, new File(assetPath).getName()),
					Toast.LENGTH_LONG).show();
			return null;
		}
		return intent;
	}

	/**
	 * Wraps the share intent in a chooser titled share_using; a null from createShareIntent passes
	 * through so callers skip startActivity.
	 */
	private Intent createShareChooser(int index) {
		if (!shareEnabled) {
			return null;
		}

		Intent intent = createShareIntent(index);
		if (intent == null)
			return null;

		return Intent.createChooser(intent, getString(R.string.share_using));
    }

	/**
	 * Maps a page index to its path under the gallery asset folder. It returns "" for an
	 * out-of-range index or an empty array entry, and every caller checks for that.
	 */
	private String getAssetPath(int index) {
		String[] filenames = getResources().getStringArray(R.array.Gallery118133_photo_files);
		
		if ((index >= 0) && (index < filenames.length)) {
			String filename = filenames[index];
			if (!"".equals(filename))
				return "Gallery118133/gallery_717373_693312_118133/" + filename;
		}
		return "";
	}

    /**
     * Uses one of two routes. Before Gingerbread, unless WallpaperSupport.prefersChooser() is
     * true, the asset stream goes straight to WallpaperManager. Otherwise the image is exported,
     * resolved to a media-store content Uri and offered through an ACTION_ATTACH_DATA chooser. A
     * direct stream set is used as a fallback.
     */
    private void setWallpaper(int index) {

		if (!wallpaperEnabled) {
			return;
		}

		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperSupport.prefersChooser()) {
			String assetPath = getAssetPath(index);
			if (assetPath == "")
				return;

			try {
				// Set before setStream so the WALLPAPER_CHANGED broadcast raises the success
				// toast; cleared in the catch so a failure leaves no stale flag.
				wallpaperPending = true;

				AssetManager assetManager = getResources().getAssets();
				try (InputStream inputStream = assetManager.open(assetPath)) {
					WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
					wallpaperManager.setStream(inputStream);
				}

				return;
			} catch (IOException e) {
				wallpaperPending = false;
				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				return;
			}
		}

		if (wallpaperEnabled) {
			String assetPath = getAssetPath(index);
			if (assetPath == "")
				return;

			// wallpaperEnabled is always true here, so the export is named "wallpaper" plus the
			// asset's extension.
			Uri fileUri = exportImage(index, wallpaperEnabled);
			File image = new File(fileUri.getPath());
			String imagePath = image.getAbsolutePath();
			ContentResolver cr = getContentResolver();
			String[] projection = {MediaStore.Images.Media._ID};

			// Looks up the media-store row whose DATA column equals the exported file's absolute
			// path.
			String selection = MediaStore.Images.Media.DATA + "=? ";
			String[] selectionArgs = {imagePath};

			Uri imageUri = null;
			Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection, selection, selectionArgs, null);

			// The scan requested in exportImage runs asynchronously, so the row may not exist yet;
			// the else branch covers that case.
			if ((cursor != null) && cursor.moveToFirst()) {
				// added to gallery provider
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			} else if (image.exists()) {
				// still on disk; add to gallery provider
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, imagePath);
				imageUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
			if (cursor != null)
				cursor.close();

			if (imageUri != null) {
				Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
				intent.setDataAndType(imageUri, "image/*");

				intent.putExtra("mimeType", "image/*");
				// The chosen app gets read and write access to the content Uri.
				intent.addFlags(
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION
				);

				Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				try {
					startActivity(chooser);
				} catch (ActivityNotFoundException e) {
					if (WallpaperSupport.hasPicker()) {
						WallpaperSupport.showPicker(this);
					} else {
						try {
							if (assetPath != "") {
								try {
									wallpaperPending = true;
									AssetManager assetManager = getResources().getAssets();
									try (InputStream inputStream = assetManager.open(assetPath)) {
										WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
										wallpaperManager.setStream(inputStream);
									}
									return;
								} catch (IOException e1) {
									wallpaperPending = false;
									Toast.makeText(this, R.string.failed_to_set_wallpaper,
											Toast.LENGTH_LONG).show();
									return;
								}
							}
						} catch (NullPointerException ignored) {}
						return;
					}
				}
			}
			return;
		}
    }

	/**
	 * Shared with onRequestPermissionsResult, which resumes the wallpaper set only for this code.
	 */
	private static final int REQUEST_STORAGE_PERMISSION_FOR_WALLPAPER = 2;
	private int permissionRequestCode;

	/**
	 * With storage permission already granted it sets the current page as wallpaper at once.
	 * Otherwise it requests permission, first showing a rationale dialog when the system asks for
	 * one. onRequestPermissionsResult finishes the job on grant.
	 */
	private void checkStoragePermissionAndSet() {
		permissionRequestCode = REQUEST_STORAGE_PERMISSION_FOR_WALLPAPER;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Only OK triggers the permission request; Cancel just dismisses
								// the dialog.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Gallery118133_Content.this,
												new String[]{WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									default:
										return;
								}
							};
						};
				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.create()
						.show();
				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[]{WRITE_EXTERNAL_STORAGE},
					REQUEST_STORAGE_PERMISSION_FOR_WALLPAPER);
			return;
		}

		setWallpaper(pager.getCurrentItem());
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a drag, both the left page and the page entering from the right get the current
		// caption state without animation.
		applyFragmentState(position, captionState, false);
		applyFragmentState(position + 1, captionState, false);
	}

	@Override
	protected final boolean isAdFree() {
		return true;
	}

	@Override
	public final void onPageSelected(int position) {
		pager.activeView = null;
		applyFragmentState(position, captionState, false);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getScreenName() {
		return "Photo";
	}

	@Override
	protected final String getScreenTitle() {
		return getString(R.string.Gallery118133_activity_title);
	}

	@Override
	protected final boolean shouldShowPromo() {
		return promoHelper.shouldShow(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.photo_main);
	}

	@Override
	protected final int getThemeStyle() {
		int result = super.getThemeStyle();
		// The unpinned detail styles are swapped for their pinned counterparts; any other style
		// passes through unchanged.
		if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
			result = R.style.DetailOverrides_PinnedWithBackgroundImage;
		else if (result == R.style.DetailOverrides_UnpinnedNoImage)
			result = R.style.DetailOverrides_PinnedNoImage;
		return result;
	}

	@Override
	public final void setupAds() {
		super.setupAds();
		AdHelper.addAdView(this,
				findViewById(R.id.contentAdLayout),
				AdBanner.Direction.UP
		);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = pager.getCurrentItem();
		if (position == -1) return super.onContextItemSelected(item);
		// Group ids match onCreateContextMenu: 1 is wallpaper, 3 is share; group 2 is consumed
		// without action.
		switch (item.getGroupId()) {
		case 1: // set as wallpaper
			if (wallpaperEnabled) checkStoragePermissionAndSet();
			return true;
		case 2:
			return true;
		case 3: // share
			if (shareEnabled) {
				Intent chooser = createShareChooser(position);
				if (chooser != null) {
					startActivity(chooser);
				}
		    }
			return true;
		}
		return super.onContextItemSelected(item);
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleRes(R.string.Gallery118133_activity_title);
		// Missing saved state uses the default; a bundle without the key gives true.
		captionState = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabledDefault;
		imageLoader = ImageLoader.getInstance(this);

		IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, wallpaperFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		pager = findViewById(R.id.pager);
		// A 16dp gap converted to pixels and truncated, e.g. 24 px at density 1.5 or 32 px at 2.0.
		pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		if (useIndexExtra) {
			Bundle extras = getIntent().getExtras();
			// A missing extras bundle or a missing key gives -1, which leaves the pager on page 0.
			int position = extras != null ? extras.getInt("index_position", -1) : -1;
			if (position != -1) {
				pager.setCurrentItem(position, false);
			}
		}
		AdHelper.addAdView(this,
				findViewById(R.id.contentAdLayout),
				AdBanner.Direction.UP
		);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			// These group ids are what onContextItemSelected switches on.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!captionsEnabledDefault) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled) {
			// Share is added in code as an always-visible action with its own icon, rather than
			// coming from the inflated menu.
			MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.captions:
			// The current page animates the change; cached neighbours switch instantly, and pages
			// created later pick up captionState in getItem.
			captionState = !captionState;
			int pageIndex = pager.getCurrentItem();
			applyFragmentState(pageIndex, captionState, true);
			for (int i = 0; i < pagerAdapter.getCount(); ++i) {
				Fragment cached = null;
				WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
				if (ref != null) {
					cached = ref.get();
				}
				PhotoViewerFragment fragment = (PhotoViewerFragment)cached;
				// The current page is skipped because it was already updated with animation; a
				// cleared or absent reference yields null and is skipped too.
				if ((i == pageIndex) || (fragment == null)) continue;
				fragment.setCaptionVisible(captionState, false);
			}
			return true;
		case R.id.set_as_wallpaper:
			checkStoragePermissionAndSet();
			return true;
		case R.id.share:
			Intent chooser = createShareChooser(pager.getCurrentItem());
			if (chooser != null) {
				startActivity(chooser);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_STORAGE_PERMISSION_FOR_WALLPAPER: {
			// An empty result array, as when the request is interrupted, counts as a denial.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setWallpaper(pager.getCurrentItem());
			}
			return;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			captionState = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putBoolean("CaptionState", captionState);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

    /**
     * The state pager adapter creates and destroys fragments as the user swipes. fragmentRefs maps
     * each position to its latest fragment weakly, so the caption toggle can reach them without
     * keeping them alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            Resources res;

            Fragment fragment = null;
            if ((res = getResources()) != null) {
                String[] photoPaths = res.getStringArray(R.array.Gallery118133_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery118133_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery118133_photo_captions);
                if ((photoPaths != null) && (photoTitles != null) && (photoCaptions != null)) {
					// All three arrays are indexed by the same position, so titles and captions
					// need at least as many entries as files, whose length sets getCount.
					fragment = PhotoViewerFragment.newInstance("Gallery118133/gallery_717373_693312_118133/" + photoPaths[position], photoTitles[position], photoCaptions[position], captionState, imageLoader);
				}
            }
            return fragment;
        }

        @Override
        public final int getCount() {
            return getResources().getStringArray(R.array.Gallery118133_photo_files).length;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object result = super.instantiateItem(container, position);
            if (result != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) result;
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    // The previous reference for this position is cleared before it is replaced
                    // with the current fragment.
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return result;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The map entry stays, but its reference is cleared, so later lookups yield null.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }
    }
}
