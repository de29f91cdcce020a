/*
 * Shows the photos bundled in the app's assets as a grid of square thumbnails and lets the user
 * open one, share it, or set it as wallpaper from a long-press context menu. onCreate sizes the
 * tiles from the display and hands them to PhotoAdapter, whose view holders pass taps to
 * openPhotoDetail and build the context menu that onContextItemSelected acts on. The wallpaper
 * action needs write-storage permission first, so the chosen position is kept in selectedPosition
 * until onRequestPermissionsResult resumes with setAsWallpaper. The wallpaperSetPending flag,
 * raised before a direct WallpaperManager write, lets the registered WallpaperReceiver show one
 * success toast when the system reports a wallpaper change.
 */
package com.solnorex.onepieceringtone;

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
import android.content.res.AssetManager;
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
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

public class Gallery175638 extends AndromoActivity implements OnPhotoClickListener {

    /**
     * Created in onCreate only when the recycler view is found in the layout, so it stays null
     * otherwise.
     */
    Gallery175638.PhotoAdapter photoAdapter;

    protected RecyclerView recyclerView;

    protected RecyclerView.LayoutManager layoutManager;

    /**
     * Edge length in pixels of each square thumbnail; 0 until onCreate computes it and passes it
     * to the adapter.
     */
    private int tileSize = 0;

    /**
     * Request code handed to requestPermissions; the wallpaper branch sets it to 2, which is the
     * case onRequestPermissionsResult handles.
     */
    int pendingRequestCode;

    /**
     * Number of grid columns, derived together with tileSize in onCreate.
     */
    private int columnCount = 0;

    /**
     * -1 means not yet loaded; onCreate fills it once from SettingsHelper.getConfig.
     */
    int cachedConfig = -1;

    /**
     * Adapter position of the photo picked for wallpaper; kept here because the permission result
     * callback no longer has the menu item that carried it.
     */
    private int selectedPosition;

    private int pendingIndex = -1;

    /**
     * True from just before a direct WallpaperManager write until WallpaperReceiver sees the
     * change broadcast or the write fails.
     */
    private boolean wallpaperSetPending = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so the two calls stay paired over the
     * activity's life.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * 0 selects a linear list, 1 a grid with spacing decoration; any other value falls back to the
     * list.
     */
    private int layoutType = 1;

    /**
     * Evaluated once when the class loads; being static, it can be read by the static nested
     * PhotoViewHolder when it builds the context menu.
     */
    private final static boolean canSetWallpaper = !DeviceCapabilities.isWallpaperRestricted();

    private final static boolean canShare = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" theme is enabled.
     */
    private final static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    private Uri exportPhotoToPictures(int itemPosition, boolean setAsWallpaper) {
        // export photo from assets folder to Android Pictures folder and then
        // return the URI
        Uri returnUri = null;
        // An empty string from getPhotoAssetPath means no file is listed at this position.
        String assetPath = getPhotoAssetPath(itemPosition);
        if (assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {
                // For an asset path such as "dir/beach.png" the last segment is "beach.png".
                String pictureName = assetUri.getLastPathSegment();
                // The extension keeps its dot: "beach.png" gives ".png".
                String extension = pictureName.substring(pictureName.lastIndexOf("."));
                // Wallpaper exports are renamed but keep the extension, so "beach.png" becomes
                // "wallpaper.png" before uniqueness numbering.
                if (setAsWallpaper) {
                    if (pictureName != null && !"".equals(pictureName)) {
                        extension = pictureName.substring(pictureName.lastIndexOf("."));
                        pictureName = "wallpaper";
                    } else {
                        pictureName = "wallpaper";
                        extension = ".jpg";
                    }
                } else {
                    // Without a usable name a plain export falls back to "image.jpg".
                    if (pictureName == null || "".equals(pictureName) ) {
                        pictureName = "image";
                        extension = ".jpg";
                    }
                }
                File importFile = null;
                File path;
                // API level 8 and up have a public Pictures directory accessor; older builds
                // assemble the same location from the storage root.
                if (Build.VERSION.SDK_INT >= 8) {
                    path = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "One Piece Ringtone");
                } else {
                    path = new File(Environment.getExternalStorageDirectory() + File.separator
                            + "Pictures" + File.separator + "One Piece Ringtone");
                }
                // Creates the folder and any missing parents on the first export.
                if (!path.exists()) {
                    path.mkdirs();
                }
                String fileName = path.getAbsolutePath();
                if (fileName != null) {
                    // automatically increment if needed to preserve uniqueness
                    fileName = uniqueFileUri(fileName, pictureName, extension);
                }
                if (fileName != null) {
                    returnUri = Uri.parse(fileName);
                    File file = null;
                    if (returnUri != null) {
                        file = new File(returnUri.getPath());
                    }
                    importFile = file;
                }
                // returnUri is assigned before the copy, so the Uri of the target is returned even
                // if the copy throws.
                if (importFile != null) {
                    try {
                        AssetManager assets = getResources().getAssets();
                        AssetFileDescriptor srcFd = assets.openFd(assetPath);
                        copyAssetToFile(srcFd, importFile);
                        // Asks the media scanner to index the new file so gallery apps, and the
                        // media store query in setAsWallpaper, can find it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                returnUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return returnUri;
    }

    private static String uniqueFileUri(String filePath, String fileName, String fileExtension) {
        // if the desired file name already exists,
        // append an integer counter to the file name and repeat the process
        // until the name is unique
        String uniqueName = "";
        String fileNameWithExtension = fileName + fileExtension;
        File file = new File(filePath, fileNameWithExtension);
        int newNameSuffix = 0;
        while (file.exists()) {
            // file exists. increment the name and check it again
            newNameSuffix++;
            fileNameWithExtension = fileName + newNameSuffix + fileExtension;
            file = new File(filePath, fileNameWithExtension);
        }
        // target file does not exist, let's use it to construct a file URI
        uniqueName = "file://" + filePath + File.separator + fileNameWithExtension;
        return uniqueName;
    }

    /**
     * Streams the asset into the destination file in 8 KB chunks; an IOException is printed and
     * rethrown to the caller, and both streams are closed in the finally block.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File destinationFile)
            throws IOException {
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            byte[] buf = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));
            int c;
            // read returns -1 at end of stream; a short read writes only the c bytes actually
            // read.
            while (((c = inputStream.read(buf)) != -1)) {
                outputStream.write(buf, 0, c);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }

        }
    }

    /**
     * Joins the file name listed at itemPosition in the photo_files array to the fixed asset
     * folder; returns an empty string when that entry is empty. itemPosition must be within the
     * array, which the adapter sizes from a different array, photo_index_files.
     */
    private String getPhotoAssetPath(int itemPosition) {
        // returns assets path to one photo
        String assetPath = "";
        String[] photoFiles = getResources().getStringArray(
                R.array.Gallery175638_photo_files);
        if (!"".equals(photoFiles[itemPosition])) {
            String assetDir = "Gallery175638/gallery_854271_731979_175638";
            String filename = photoFiles[itemPosition];
            assetPath = assetDir + "/" + filename;
        }
        return assetPath;
    }

    /**
     * Two routes: below API level 9 without a chooser the asset stream is written straight to
     * WallpaperManager; otherwise the photo is exported, given a media store content URI and
     * offered through an ACTION_ATTACH_DATA chooser, with a fallback or a direct write when no app
     * takes it.
     */
    private void setAsWallpaper(final int itemPosition) {
        if (canSetWallpaper) {
            if (Build.VERSION.SDK_INT < 9
                    && !WallpaperSupport.useChooser()) {
                // set the wallpaper directly from the asset
                String assetPath = getPhotoAssetPath(itemPosition);
                if (assetPath != "") {
                    try {
                        // Raised before setStream so the wallpaper-changed broadcast caused by
                        // this write is recognised by WallpaperReceiver.
                        wallpaperSetPending = true;
                        InputStream inputStream = getResources().getAssets()
                                .open(assetPath);
                        WallpaperManager.getInstance(this)
                                .setStream(inputStream);
                        inputStream.close();
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // A failed write must clear the flag, or a later wallpaper change from
                        // elsewhere would show the success toast.
                        wallpaperSetPending = false;
                        Toast.makeText(
                                Gallery175638.this,
                                R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                // Returning here keeps the chooser route below from also running.
                return;
            }
            if (canSetWallpaper) {
                String assetPath = getPhotoAssetPath(itemPosition);
                if (assetPath != "") {
                    // get a content URI to the photo
                    Uri uri = exportPhotoToPictures(itemPosition, canSetWallpaper);
                    File file = new File(uri.getPath());
                    Uri uriToImage = null;
                    String filePath = file.getAbsolutePath();
                    // try to find the file record in the media store
                    Cursor cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] {
                                MediaStore.Images.Media._ID
                            },
                            "_data=? ",
                            new String[] {
                                filePath
                            },
                            null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // found the media record, get the content URI
                        int id = cursor.getInt(cursor
                                .getColumnIndex(MediaStore.MediaColumns._ID));
                        // The row id is appended to the images collection URI, giving a content
                        // URI such as the collection URI followed by "/42".
                        uriToImage = Uri.withAppendedPath(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String
                                        .valueOf(id));
                    } else if (file.exists()) {
                        // no media record found, so create one and get the
                        // content URI
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DATA, filePath);
                        uriToImage = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                contentValues);
                    }
                    // Closed in both branches once the id has been read.
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (uriToImage != null) {
                        // ACTION_ATTACH_DATA asks other apps to use the image; the "mimeType"
                        // extra repeats the type for receivers that read it from extras, and the
                        // grant flags let them open the content URI.
                        Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        wallpaperIntent.setDataAndType(uriToImage, "image/*");
                        wallpaperIntent.putExtra("mimeType", "image/*");
                        wallpaperIntent
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(wallpaperIntent,
                                getString(R.string.set_as_chooser_title));
                        // NEW_TASK lets the chooser start in its own task.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException e) {
                            // When WallpaperSupport offers a fallback it replaces the direct write
                            // entirely.
                            if (WallpaperSupport.hasFallback()) {
                                WallpaperSupport.applyFallback(this);
                                return;
                            }
                            // no activity can take the image, set it directly from the asset
                            try {
                                if (assetPath != "") {
                                    try {
                                        wallpaperSetPending = true;
                                        InputStream inputStream = getResources().getAssets()
                                                .open(assetPath);
                                        WallpaperManager.getInstance(this)
                                                .setStream(inputStream);
                                        inputStream.close();
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e1) {
                                        wallpaperSetPending = false;
                                        Toast.makeText(
                                                Gallery175638.this,
                                                R.string.failed_to_set_wallpaper,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            } catch (NullPointerException npe) {
                                // some wallpaper manager implementations fail here: no change
                                // of this app's is pending then
                                wallpaperSetPending = false;
                            }
                        }
                    } else {
                        // the export failed, so no image can be offered
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }
    }

    /**
     * Looks up the detail activity class by name at run time, so a tap does nothing if that class
     * cannot be loaded. CLEAR_TOP brings an existing instance forward, and the tapped position
     * travels in the "index_position" extra.
     */
    @Override
    public final void openPhotoDetail(int itemPosition) {
        Class<?> cls;
        try {
            cls = Class.forName("com.solnorex.onepieceringtone.Gallery175638_Content");
        } catch (ClassNotFoundException e) {
            cls = null;
        }
        if (cls != null) {
            Intent intent = new Intent(Gallery175638.this, cls);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", itemPosition);
            ActivityLauncher.launchActivity(this, intent);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string is set on the toolbar in onCreate.
        return getString(R.string.Gallery175638_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from a string array resource; the base activity uses them through this
        // override.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent depends on whether the "material" theme is enabled.
        return themeChecker.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The menu item's group id picks the action (1 wallpaper, 3 share, as added in
     * onCreateContextMenu) and its item id carries the adapter position of the photo.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // PhotoViewHolder uses the adapter position as item id, which is -1
        // (RecyclerView.NO_POSITION) when the holder has no position; such items go to the base
        // class.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // set as wallpaper
                if (canSetWallpaper) {
                    // Must match case 2 in onRequestPermissionsResult for the grant to resume the
                    // wallpaper action.
                    pendingRequestCode = 2;
                    // Saved before any permission prompt, because the result callback receives no
                    // menu item.
                    selectedPosition = item.getItemId();
                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // True after an earlier refusal; the rationale dialog only requests
                        // permission again when OK is pressed.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // user has rejected the permission request once;
                            // display the rationale and wait for user
                            // acknowledgement before prompting again
                            String message = getString(R.string.file_save_permission_request);
                            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                            dialogBuilder.setMessage(message);
                            // Shared by both buttons; Cancel lands in the default case and does
                            // nothing.
                            DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // ok to do permission request
                                            ActivityCompat.requestPermissions(
                                                    Gallery175638.this,
                                                    new String[] {
                                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                    },
                                                    pendingRequestCode);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            };
                            dialogBuilder.setPositiveButton(android.R.string.ok, handler);
                            dialogBuilder.setNegativeButton(android.R.string.cancel, handler);
                            dialogBuilder.create().show();
                            // The action is consumed now; the wallpaper is set later only if
                            // onRequestPermissionsResult reports a grant.
                            return true;
                        } else {
                            // permission has not yet been requested
                            // (might not have been granted)
                            ActivityCompat.requestPermissions(
                                    this,
                                    new String[] {
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingRequestCode);
                            return true;
                        }
                    } else {
                        // permission has already been granted, carry on
                        setAsWallpaper(selectedPosition);
                    }
                }
                return true;
            // Group 2 is consumed with no action.
            case 2:
                return true;
            case 3:
                // share
                if (canShare) {
                    // Shares the asset through a content URI on the app's FileAssetProvider
                    // authority, with the asset path appended; the MIME type stays "image/jpeg"
                    // whatever the file extension.
                    Intent intentShare = null;
                    if (canShare) {
                        intentShare = new Intent(Intent.ACTION_SEND);
                        intentShare.setType("image/jpeg");
                        String assetPath = getPhotoAssetPath(item.getItemId());
                        if (assetPath != "") {
                            // assets folder
                            String path = "content://com.solnorex.onepieceringtone.provider.FileAssetProvider/"
                                    + assetPath;
                            Uri uri = Uri.parse(path);
                            intentShare.putExtra(Intent.EXTRA_STREAM, uri);
                            intentShare = Intent.createChooser(intentShare,
                                    getString(R.string.share_using));
                        } else {
                            // No listed file for this position means no share intent is started.
                            intentShare = null;
                        }
                    }
                    if (intentShare != null) {
                        startActivity(intentShare);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Receiver registration comes first so its unregistration in onDestroy always has a match.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperIntentFilter);

        // Loaded only while the field still holds its -1 marker.
        if (cachedConfig == -1) {
            cachedConfig = SettingsHelper.getConfig(this);
        }
        setToolbarTitle(R.string.Gallery175638_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            // Starts from a third of the shorter display side. Example: 1920x1080 gives min(640,
            // 360) = 360.
            tileSize = Math.min((display.getWidth() / 3), display.getHeight() / 3);
            columnCount = display.getWidth() / tileSize;
            // Rounds the column count up when the width is not an exact multiple: 1920 / 360 = 5
            // but 5 < 5.33, so 6 columns.
            if (columnCount < (double)display.getWidth() / tileSize) {
                columnCount++;
            }
            // Shrinks the tile to fill the width exactly: 1920 / 6 = 320 pixels. For 1080x1920,
            // 360-pixel tiles give exactly 3 columns and stay 360.
            tileSize = display.getWidth() / columnCount;
            // Fixed size tells RecyclerView that item changes do not alter its own size.
            recyclerView.setHasFixedSize(true);
            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
            }
            recyclerView.setLayoutManager(layoutManager);
            // The activity is both the context and the click listener that receives
            // openPhotoDetail calls.
            photoAdapter = new PhotoAdapter(this, tileSize, this);
            if (layoutType == 1) {
                // Spacing is added only for the grid layout.
                float offset = 4.0F;
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, offset));
            }
            recyclerView.setAdapter(photoAdapter);
        }
        // Also reloaded in onDelayedAdLoad with the same layout.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Only request code 2 is handled here; other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // set as wallpaper
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(selectedPosition);
                }
            }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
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
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The recycler and contentAdLayout views that onCreate looks up by id come from this
        // layout.
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Supplies one square thumbnail per entry of the photo_index_files array; item count is that
     * array's length.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;

        private int thumbSize;

        Resources resources;

        private OnPhotoClickListener itemClickListener;

        String[] photoFiles;

        /**
         * Thumbnail file names come from this array, while the actions use photo_files at the same
         * position.
         */
        int photoIndexFilesRes = R.array.Gallery175638_photo_index_files;

        public PhotoAdapter(Context context, int tileSize,
                OnPhotoClickListener aItemClickListener) {
            // The constructor loads the file list once; later changes to the resource array are
            // not seen.
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexFilesRes);
            this.thumbSize = tileSize;
            itemClickListener = aItemClickListener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        /**
         * Tags the ImageView with the asset path before asking the cache; a cached drawable is
         * shown at once and the tag cleared, otherwise the ImageLoadTask is handed to the cache
         * and the tag stays set.
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            PhotoViewHolder mvh = (Gallery175638.PhotoAdapter.PhotoViewHolder)vh;
            if (mvh != null && mvh.thumbnail != null) {
                String currPhotoFile = photoFiles[position];
                // Thumbnails are read from the same asset folder that getPhotoAssetPath uses.
                currPhotoFile = "Gallery175638/gallery_854271_731979_175638" + "/"
                        + currPhotoFile;
                ImageLoadTask scaler = new ImageLoadTask(mvh.thumbnail, currPhotoFile);
                mvh.thumbnail.setTag(currPhotoFile);
                BitmapDrawable cachedImage = imageCache.getBitmap(currPhotoFile, scaler);
                if (cachedImage != null) {
                    mvh.thumbnail.setImageDrawable(cachedImage);
                    mvh.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parentViewGroup,
                int position) {
            // Inflated without attaching, so the RecyclerView can attach the row itself.
            View view = LayoutInflater.from(parentViewGroup.getContext()).inflate(
                    R.layout.index_grid_entry, parentViewGroup, false);
            return new PhotoViewHolder(view, thumbSize, itemClickListener);
        }

        /**
         * Assigned in the constructor from ImageCache.getInstance.
         */
        private ImageCache imageCache = null;

        /**
         * Each holder handles its own taps and long-press menu, forwarding taps to the listener
         * with its adapter position.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener, View.OnCreateContextMenuListener {

            private OnPhotoClickListener clickListener;

            ImageView thumbnail = null;

            public PhotoViewHolder(View itemView, int tileSize,
                    OnPhotoClickListener itemClickListener) {
                super(itemView);
                clickListener = itemClickListener;
                itemView.setOnClickListener(this);
                // A context menu is registered only when at least one action is available.
                if (canSetWallpaper || canShare)
                    itemView.setOnCreateContextMenuListener(this);
                thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces the thumbnail to a tileSize by tileSize square.
                    ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(tileSize,
                            tileSize);
                    thumbnail.setLayoutParams(params);
                }

            }

            @Override
            public final void onClick(View view) {
                if (clickListener != null) {
                    // Can be RecyclerView.NO_POSITION (-1) while a layout is pending; the value is
                    // passed on unchanged.
                    int position = getAdapterPosition();
                    clickListener.openPhotoDetail(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes each menu item's id, and the group id (1 or 3) tells
                // onContextItemSelected which action was picked.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (canSetWallpaper) {
                    menu.add(1, position, 0,
                            R.string.photo_context_menu_wallpaper);
                }
                if (canShare) {
                    menu.add(3, position, 0,
                            R.string.photo_context_menu_share);
                }
            }
        }

    }

    /**
     * Inner class, so it reads and clears the activity's wallpaperSetPending flag; the success
     * toast appears only for changes this activity started, and only once.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG)
                        .show();
                wallpaperSetPending = false;
            }
        }
    }
}
