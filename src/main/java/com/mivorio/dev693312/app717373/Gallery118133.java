/*
 * Shows the photos bundled in the app's assets as a grid of square thumbnails. A tap opens a
 * detail activity, and a context menu can set a photo as wallpaper or share it. onCreate sizes the
 * thumbnails from the display and attaches PhotoAdapter, whose PhotoViewHolder sends taps to
 * openPhotoContent and puts the adapter position in each menu item's id. onContextItemSelected
 * gets the storage permission, keeps the position in pendingItemId and calls applyWallpaper,
 * either directly or later from onRequestPermissionsResult. applyWallpaper exports the asset to
 * the pictures directory and offers it through a "set as" chooser, and wallpaperPending links the
 * direct-set fallback to the receiver that shows the success toast.
 */
package com.mivorio.dev693312.app717373;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gallery activity showing the thumbnails of the photos bundled in the app's assets.
 *
 * The layout of this activity is defined in
 * /res/layout/photo_index_main.xml
 *
 * @see PhotoAdapter
 */
public class Gallery118133
    extends MivorioActivity
    implements ItemClickListener
{
    /**
     * Found in onCreate; when the layout has no view with this id, no layout manager or adapter is
     * set up.
     */
    protected RecyclerView  recyclerView;
    PhotoAdapter            photoAdapter;
    protected RecyclerView.LayoutManager layoutManager;

    /**
     * -1 means the theme has not been resolved yet, so onCreate asks ThemeResolver only once per
     * instance.
     */
    int themeId = -1;

    /**
     * Static so that the static nested PhotoViewHolder can read it when building the context menu;
     * it decides both whether the share item appears and whether the share handler acts.
     */
    private static boolean shareEnabled = true;
    /**
     * Computed once when the class loads and shared by the menu builder and the wallpaper
     * handlers, so the wallpaper item is offered only when applyWallpaper will act on it.
     */
    private static boolean wallpaperEnabled = !DeviceUtils.isWallpaperDisabled();

    private static PromoHelper promoHelper = new PromoHelper();

    private int pendingPosition = -1;
    /**
     * The photo position kept across an asynchronous permission request, so
     * onRequestPermissionsResult can apply the wallpaper for the same photo the user picked.
     */
    private int pendingItemId;
    /**
     * Request code used by the rationale dialog's permission request; it is set to 2 before each
     * use.
     */
    int permissionRequestCode;

    /**
     * True only while a direct WallpaperManager.setStream call is waiting for the system's
     * wallpaper-changed broadcast; failures clear it so later unrelated changes show no toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so its lifetime matches the
     * activity's.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();

    /**
     * Both values are set in onCreate from the display size before the adapter is created, and the
     * adapter gets its own copy of the size.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;

    /**
     * 0 = list
     * 1 = columns
     */
    private int layoutMode = 1;

    private Uri exportPhotoToPictures(int position, boolean wallpaper) {
        String fullPath = getPhotoPath(position);
        String fileUrl = "";
        String processedName;
        String processedExtension;

        // An empty entry in the photo array means no file exists for this position.
        if (fullPath == "") {
            return null;
        }

        Uri uri = Uri.parse(fullPath);
        if (uri == null) {
            return null;
        }

        // The last segment of the asset path is the file name, e.g. "sunset.jpg", from which the
        // extension ".jpg" is split off below.
        processedName = uri.getLastPathSegment();
        // A name without a dot has no extension.
        int dot = processedName.lastIndexOf(".");
        processedExtension = dot < 0 ? "" : processedName.substring(dot);

        // Wallpaper copies share one base name, so repeated exports are told apart only by the
        // counter that uniqueFileUrl appends.
        if (wallpaper) {
            if (processedName == null || "".equals(processedName)) {
                processedName = "wallpaper";
                processedExtension = ".jpg";
            } else {
                processedExtension = dot < 0 ? "" : processedName.substring(dot);
                processedName = "wallpaper";
            }
        } else {
            if (processedName == null || "".equals(processedName)) {
                processedName = "image";
                processedExtension = ".jpg";
            }
        }

        // API changed at level 8:
        // Environment.getExternalStoragePublicDirectory(String type)
        File path;
        // From API 8 the public pictures directory is asked for directly; older versions build the
        // same Pictures path under the external storage root by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            path = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Sri Annan Swamigal");
        } else {
            path = new File(Environment.getExternalStorageDirectory() + File.separator +
                            "Pictures" + File.separator + "Sri Annan Swamigal");
        }

        // create sub directory if it does not exist yet
        if (!path.exists()) {
            // The result of mkdirs is not checked; if the folder is still missing, opening the
            // output file throws an IOException, which the copy's catch block handles.
            path.mkdirs();
        }

        fileUrl = path.getAbsolutePath();
        if (fileUrl != null) {
            fileUrl = uniqueFileUrl(fileUrl, processedName, processedExtension);
        }

        Uri newPhotoUri = null;
        File newPhoto = null;
        if (fileUrl != null) {
            newPhotoUri = Uri.parse(fileUrl);
            if (newPhotoUri != null) {
                newPhoto = new File(newPhotoUri.getPath());
            }
        }

        if (newPhoto != null) {
            try {
                // AssetFileDescriptor opening only works for assets stored uncompressed in the
                // package; otherwise it throws and the catch block removes the target file.
                copyStream(getResources().getAssets().openFd(fullPath), newPhoto);
                // tell the media scanner to scan the new file
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newPhotoUri));
            } catch (IOException e) {
                e.printStackTrace();
                // Removes the partly written or empty target so no broken image is left in the
                // pictures folder.
                newPhoto.delete();
            }
        }

        // The URI is returned even when the copy failed, but a partial copy is deleted, so a caller
        // that needs the file has to check that it exists.
        return newPhotoUri;
    }

    private static String uniqueFileUrl(String destinationDirectory, String fileName, String
                                        extension) {
        int counter = 0;
        String originalName = fileName;
        String originalExtension = extension;
        File file;

        String newFileUrl = originalName + originalExtension;
        file = new File(destinationDirectory, newFileUrl);
        while (file.exists()) {
            counter++;
            newFileUrl = originalName + counter + originalExtension;
            file = new File(destinationDirectory, newFileUrl);
        }

        newFileUrl = "file://" + destinationDirectory + File.separator + newFileUrl;

        return newFileUrl;
    }

    /**
     * Copies the asset's bytes to outputFile through an 8 KB buffer. Errors are printed and
     * rethrown so exportPhotoToPictures can delete the target.
     */
    private static void copyStream(AssetFileDescriptor inputFd, File outputFile) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        byte[] buffer;
        int read;

        try {
            buffer = new byte[8192];

            input = new BufferedInputStream(inputFd.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(outputFile));

            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the buffered output flushes its last bytes, so a failure here is rethrown
            // like a copy failure.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps a gallery position to an asset path by putting the gallery folder in front of the entry
     * in photo_files; an empty entry yields "". The adapter takes its positions from
     * photo_index_files, so both arrays must list the photos in the same order, and a position
     * past the end of this array throws.
     */
    private String getPhotoPath(int position) {
        String fullPath;
        String[] originalPaths = getResources().getStringArray(R.array.Gallery118133_photo_files);

        if (!"".equals(originalPaths[position])) {
            fullPath = "Gallery118133/gallery_717373_693312_118133/" + originalPaths[position];
        } else {
            fullPath = "";
        }

        return fullPath;
    }

    /**
     * Set the selected photo as wallpaper.
     *
     * Below API level 9, unless wallpaper support reports otherwise, the photo stream is handed to
     * WallpaperManager directly. Otherwise the photo is exported to the pictures directory and
     * offered to the user through a "set as" chooser.
     *
     * @param position index of the photo in the gallery
     */
    private void applyWallpaper(int position) {
        if (!wallpaperEnabled) {
            return;
        }

        String fullPath;

        // API 9 and later, or devices where WallpaperSupport prefers the chooser, use the export
        // and "set as" chooser path; older devices set the wallpaper from the asset stream at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.prefersChooser()) {
            if (!wallpaperEnabled) {
                return;
            }

            fullPath = getPhotoPath(position);
            if (fullPath != "") {
                Uri newUri;
                // Exported as a "wallpaper" copy, because wallpaperEnabled is always true at this
                // point.
                Uri photoUri = exportPhotoToPictures(position, wallpaperEnabled);
                File image = new File(photoUri.getPath());

                String filePath = image.getAbsolutePath();
                // Looks up the MediaStore row whose DATA column is the exported file's path, to
                // get a content URI that other apps can open.
                Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Images.Media._ID },
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[] { filePath }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    newUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                  String.valueOf(id));
                } else if (image.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    newUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    // No row and no file means the copy failed, and nothing is launched.
                    newUri = null;
                }
                if (cursor != null) {
                    cursor.close();
                }

                if (newUri != null) {
                    // ACTION_ATTACH_DATA is the "set as" action; the grant flags let the chosen
                    // app open the MediaStore URI.
                    Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);

                    attachIntent.setDataAndType(newUri, "image/*");

                    attachIntent.putExtra("mimeType", "image/*");

                    attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                          Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    attachIntent = Intent.createChooser(attachIntent,
                                                        getString(R.string.set_as_chooser_title));
                    // The chooser is started with FLAG_ACTIVITY_NEW_TASK, so it runs in its own
                    // task.
                    attachIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        startActivity(attachIntent);
                    } catch (ActivityNotFoundException e) {
                        // Nothing handles the chooser: fall back to the wallpaper picker,
                        // or set the photo stream directly
                        if (WallpaperSupport.hasPicker()) {
                            WallpaperSupport.showPicker(this);
                            return;
                        }

                        try {
                            if (fullPath != "") {
                                // Set before setStream so that the wallpaper-changed broadcast
                                // this causes finds the flag true and shows the success toast.
                                wallpaperPending = true;
                                try (InputStream photoStream = getResources().getAssets().open(fullPath)) {
                                    WallpaperManager wm = WallpaperManager.getInstance(this);
                                    wm.setStream(photoStream);
                                }
                            }
                        } catch (IOException ioe) {
                            // Cleared on failure so that a later wallpaper change made elsewhere
                            // does not show a success toast.
                            wallpaperPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                .show();
                        } catch (NullPointerException npe) {
                        }
                    }
                }
            }
        } else {
            // Direct path: the asset stream is passed to WallpaperManager and closed by
            // try-with-resources after the call.
            fullPath = getPhotoPath(position);
            if (fullPath != "") {
                try {
                    wallpaperPending = true;
                    try (InputStream image = getResources().getAssets().open(fullPath)) {
                        WallpaperManager wm = WallpaperManager.getInstance(this);
                        wm.setStream(image);
                    }
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                        .show();
                }
            }
        }
    }

    /**
     * onContextItemSelected is called when a context menu item is selected by the user
     * @param item The item selected by the user
     * @return true if the item was handled here, otherwise the result of the superclass
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group ids pick the action, as added in PhotoViewHolder.onCreateContextMenu: 1 sets the
        // wallpaper and 3 shares the photo.
        boolean result = true;
        // The item id carries the adapter position of the photo, as set in
        // PhotoViewHolder.onCreateContextMenu. RecyclerView.NO_POSITION goes to the superclass.
        int position = item.getItemId();
        String photoPath;

        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Writing the exported photo requires the storage permission
                if (wallpaperEnabled) {
                    // permissionRequestCode is also the request code of the dialog's permission
                    // request. It must stay 2 to match the direct request below and the check in
                    // onRequestPermissionsResult.
                    permissionRequestCode = 2;
                    // Saved before any asynchronous request, since this method returns before the
                    // user answers and only the saved position reaches onRequestPermissionsResult.
                    pendingItemId = position;
                    // The permission we need isn't granted to us at this time
                    if (ContextCompat.checkSelfPermission(this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        // If the user has denied the permission before, a dialog explains the
                        // request first, and only its positive button sends the request.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String message = getString(R.string.file_save_permission_request);

                            DialogInterface.OnClickListener dialogClickListener =
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // "YES" button clicked
                                                ActivityCompat.requestPermissions(
                                                                    Gallery118133.this,
                                                                    new String[] {
                                                                        Manifest.permission
                                                                                 .WRITE_EXTERNAL_STORAGE },
                                                                    permissionRequestCode);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                // "NO" button clicked
                                                break;
                                        }
                                    }
                                };

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .create()
                                .show();
                        } else {
                            // Request the permission directly
                            ActivityCompat.requestPermissions(this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        2);
                        }
                        // The result arrives in onRequestPermissionsResult()
                        return true;
                    }
                    // The permission is already granted, so the wallpaper is applied at once.
                    applyWallpaper(pendingItemId);
                }
                break;
            case 2:
                break;
            case 3:
                // Sharing passes a content URI made of the app's FileAssetProvider authority and
                // the asset path, e.g.
                // ".../provider.FileAssetProvider/Gallery118133/gallery_717373_693312_118133/sunset.jpg".
                // The MIME type is image/jpeg whatever the file's extension.
                Intent shareIntent = null;
                if (shareEnabled) {
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");

                    photoPath = getPhotoPath(position);
                    if (photoPath != "") {
                        shareIntent.putExtra(Intent.EXTRA_STREAM,
                                             Uri.parse("content://com.mivorio.dev693312.app717373.provider.FileAssetProvider/"
                                                       + photoPath));

                        // Create intent to show chooser
                        shareIntent = Intent.createChooser(shareIntent,
                                                           getString(R.string.share_using));
                    } else {
                        shareIntent = null;
                    }
                }
                // Nothing is started when sharing is off or the position has no file.
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Reports the wallpaper and share items as handled here, including when a permission
        // request is still pending.
        return result;
    }

    /**
     * Reacts to the system's wallpaper-changed broadcast, but shows the success toast only when
     * this activity set the wallpaper directly. The chooser path never sets wallpaperPending, so
     * no toast follows it.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
                    .show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static adapter that reads the thumbnail file names from photo_index_files once in its
     * constructor; the item count is the length of that array.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;

        private int thumbnailSize;
        private ImageLoader imageLoader = null;
        private ItemClickListener clickListener;

        int photoArrayId = R.array.Gallery118133_photo_index_files;
        String[] photoFiles;
        Resources resources;

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
            if (viewHolder == null || viewHolder.thumbnail == null) {
                return;
            }

            // The thumbnail is tagged with its file name before loading; a drawable returned at
            // once is shown and the tag cleared, and otherwise the view is left for the
            // ImageLoadTask.
            String filename = "Gallery118133/gallery_717373_693312_118133/" + photoFiles[position];
            ImageLoadTask task = new ImageLoadTask(viewHolder.thumbnail, filename);
            viewHolder.thumbnail.setTag(filename); //will be used to check for the need to update the view

            BitmapDrawable src = imageLoader.loadDrawable(filename, task);

            if (src != null) {
                viewHolder.thumbnail.setImageDrawable(src);
                viewHolder.thumbnail.setTag(null);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                                   .inflate(R.layout.index_grid_entry, viewGroup, false);
            // Each holder gets the square size from the activity and the click listener that
            // receives taps.
            return new PhotoViewHolder(v, thumbnailSize, clickListener);
        }

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;

            private ItemClickListener clickListener;

            @Override
            public final void onClick(View view) {
                if (clickListener != null) {
                    // The position is passed on unchanged, so it can be RecyclerView.NO_POSITION
                    // while the layout is changing.
                    int position = getAdapterPosition();
                    clickListener.openPhotoContent(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position becomes the menu item's id, and the group id selects the
                // action in onContextItemSelected. Items are added only for actions that are
                // turned on.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (Gallery118133.wallpaperEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }

                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }

            public PhotoViewHolder(View itemView, int thumbnailSize, ItemClickListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;

                itemView.setOnClickListener(this);
                // The context menu is registered only when at least one action exists, so a long
                // press never opens a menu with only a title.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Every thumbnail is a square of thumbnailSize pixels, so that the grid
                    // columns fill the screen width.
                    thumbnail.setLayoutParams(
                                new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }
        }

        public PhotoAdapter(Context context, int thumbnailSize, ItemClickListener clickListener) {
            super();

            this.inflater = LayoutInflater.from(context);
            this.imageLoader = ImageLoader.getInstance(context);
            this.resources = context.getResources();
            this.photoFiles = resources.getStringArray(photoArrayId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

    }

    @Override
    public final void openPhotoContent(int position) {
        Intent intent;

        // The detail activity is found by name at runtime; FLAG_ACTIVITY_CLEAR_TOP reuses a
        // running instance on the back stack, and the position is passed under "index_position".
        try {
            Class<?> contentClass = Class.forName("com.mivorio.dev693312.app717373.Gallery118133_Content");
            intent = new Intent(this, contentClass);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);

            IntentLauncher.launch(this, intent);
        } catch(ClassNotFoundException e) {
            // No content activity for the gallery, so nothing is opened
        }
    }

    @Override
    protected final boolean isAdFree() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getScreenName() {
        return "Photo Index";
    }

    @Override
    protected final String getScreenTitle() {
        return getString(R.string.Gallery118133_activity_title);
    }

    @Override
    protected final boolean shouldShowPromo() {
        // The promotion decision is handed to the shared PromoHelper with the key "none".
        return promoHelper.shouldShow(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setupAds() {
        super.setupAds();
        AdHelper.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered before anything else and stays registered until onDestroy.
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        if (themeId == -1) {
            themeId = ThemeResolver.getThemeId(this);
        }

        setTitleRes(R.string.Gallery118133_activity_title);

        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            // Calculate thumbnail size
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            // Thumbnails start at a third of the shorter screen side; the column count is rounded
            // up and the size recalculated to fill the width. For 1000x1800, min(333, 600) = 333,
            // 1000/333 = 3 but 3 < 3.003 gives 4 columns, and the size becomes 1000/4 = 250. For
            // 1080x1920 the division is exact: 3 columns of 360.
            thumbnailSize = Math.min(wm.getDefaultDisplay().getWidth() / 3,
                                     wm.getDefaultDisplay().getHeight() / 3);
            this.columnCount = wm.getDefaultDisplay().getWidth() / thumbnailSize;
            if (this.columnCount < ((double) wm.getDefaultDisplay().getWidth() /
                                                                               thumbnailSize)) {
                this.columnCount += 1;
            }

            thumbnailSize = wm.getDefaultDisplay().getWidth() / this.columnCount;

            // use this setting to improve performance if you know that changes in content do not
            // change the child layout size in the RecyclerView
            recyclerView.setHasFixedSize(true);

            // layoutMode is 1 here, so the grid with the computed column count is used; any other
            // value gives a single-column list.
            switch (this.layoutMode) {
                case 0: // linear
                    this.layoutManager = new LinearLayoutManager(this);
                    break;

                case 1: // columns
                    this.layoutManager = new GridLayoutManager(this, columnCount);
                    break;

                default: // linear, the default
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(this.layoutManager);

            // The activity itself is the ItemClickListener, so thumbnail taps reach
            // openPhotoContent.
            this.photoAdapter = new PhotoAdapter(this, thumbnailSize, this);

            if (this.layoutMode == 1) {
                // Only add spacing when view mode is set to columns
                recyclerView.addItemDecoration(new GridSpacingDecoration(this));
            }
            recyclerView.setAdapter(this.photoAdapter);
        }

        AdHelper.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(this.wallpaperReceiver);
    }

    /**
     * This is called as the result of ActivityCompat.requestPermissions() callback
     *
     * @param requestCode The request code provided when calling ActivityCompat.requestPermissions()
     * @param permissions The requested permissions
     * @param grantResults The grant results for the requested permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[]
                                           permissions, int[] grantResults) {
        // Both the direct request and the rationale dialog's request use code 2, so only those
        // results are handled here.
        if (requestCode != 2) {
            // We only want to handle our own permission request
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // The grantResults array contains the result of checking for "deny" or "grant"
        // permission. If the request is cancelled the result arrays are empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Applies the wallpaper for the position saved in onContextItemSelected before the
            // request.
            applyWallpaper(pendingItemId);
        }
    }
}
