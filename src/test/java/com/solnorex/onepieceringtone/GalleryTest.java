/*
 * Exercises the wallpaper gallery under Robolectric with native graphics, using three bundled
 * placeholder photos. It checks the thumbnail grid, the single-photo screen, the long-press menu
 * actions and the asset content provider. Each test opens the gallery through an AppHost and finds
 * tiles by adapter position through the grid's layout manager. After each UI action it calls
 * settle before asserting. The set-as-wallpaper tests register LegacyMediaStore under the media
 * authority, so the exported file is looked up or inserted by its _data path. Exported, shared and
 * served bytes are compared with the asset bytes read straight from the AssetManager.
 */
package com.solnorex.onepieceringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
  /**
   * Asset folder holding photo_red, photo_green and photo_blue; the per-index colour checks show
   * tiles 0, 1 and 2 display them in that order.
   */
  private static final String DIR = "Gallery175638/gallery_854271_731979_175638/";
  /**
   * Prefix of the app's asset provider; appending an asset path gives the URI that Share hands out
   * and that the provider tests open.
   */
  private static final String PROVIDER =
      "content://com.solnorex.onepieceringtone.provider.FileAssetProvider/";
  /** The placeholder photos' colours: red, green, blue. */
  private static final int[] COLOURS = {0xffc62828, 0xff2e7d32, 0xff1565c0};

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * JUnit builds a new GalleryTest for each test method, so every test gets its own host.
   */
  private final AppHost host = new AppHost();

  private Gallery175638 open() {
    return host.launch(Gallery175638.class, null).get();
  }

  /**
   * findViewByPosition returns null for a position that is not laid out, so callers rely on the
   * first three tiles being on screen after launch.
   */
  private static View tile(Gallery175638 gallery, int position) {
    RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler);
    return grid.getLayoutManager().findViewByPosition(position);
  }

  /**
   * The cast fails if the view holds anything but a BitmapDrawable, so this also asserts that a
   * bitmap was set.
   */
  private static Bitmap shown(ImageView view) {
    return ((BitmapDrawable) view.getDrawable()).getBitmap();
  }

  /**
   * Samples only the centre pixel and lets each channel differ by up to 39, so small colour shifts
   * from JPEG decoding and scaling still pass; alpha is ignored.
   */
  private static void assertColour(int expected, Bitmap bitmap) {
    int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    int[] want = {Color.red(expected), Color.green(expected), Color.blue(expected)};
    int[] got = {Color.red(pixel), Color.green(pixel), Color.blue(pixel)};
    for (int i = 0; i < 3; i++) {
      assertTrue("pixel " + Integer.toHexString(pixel), Math.abs(want[i] - got[i]) < 40);
    }
  }

  /** Long-presses the tile and picks the context menu entry with that text. */
  private void longPress(Gallery175638 gallery, int position, String entry) {
    // performLongClick returns true only when a listener consumed the press, so this also checks
    // that the tile has a long-click handler.
    assertTrue(tile(gallery, position).performLongClick());
    host.settle();
    Dialog menu = ShadowDialog.getLatestDialog();
    // The newest dialog must be a framework AlertDialog, not the support one, or this cast fails.
    ListView list = ((android.app.AlertDialog) menu).getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Items are compared by their string form, so the adapter may hold Strings or other
      // CharSequences.
      if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
        shadowOf(list).performItemClick(i);
        host.settle();
        return;
      }
    }
    fail("no context menu entry " + entry);
  }

  private byte[] asset(String path) throws IOException {
    return read(app.getAssets().open(path));
  }

  /**
   * Copies in 4096-byte chunks until end of stream, then closes the stream; if a read throws, the
   * stream is left open.
   */
  private static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) != -1) {
      out.write(buf, 0, n);
    }
    in.close();
    return out.toByteArray();
  }

  /**
   * The device's media store as an app targeting 28 sees it: rows found and added by their _data
   * path. (Robolectric's own refuses _data, as stores do from target 30 on.)
   */
  public static final class LegacyMediaStore extends ContentProvider {
    /**
     * Row ids are 1-based positions in this list: the path at index 1 has id 2. Tests seed it with
     * paths the scanner is meant to have indexed already.
     */
    final List<String> paths = new ArrayList<String>();

    static LegacyMediaStore install() {
      // Registers the provider under the "media" authority that MediaStore URIs use, so the app's
      // resolver calls reach it.
      return Robolectric.buildContentProvider(LegacyMediaStore.class).create("media").get();
    }

    @Override public boolean onCreate() {
      return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
        String sortOrder) {
      // Fails the test unless the app queries by exactly this selection string, trailing space
      // included.
      assertEquals("_data=? ", selection);
      MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID});
      // An unknown path gives an empty cursor, after which the app inserts the row; a known path
      // yields its index plus one.
      if (paths.contains(args[0])) {
        cursor.addRow(new Object[] {paths.indexOf(args[0]) + 1});
      }
      return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
      paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
      // The new id is the list size after adding, which keeps the query's index-plus-one
      // numbering; the first insert into an empty store returns id 1.
      return ContentUris.withAppendedId(uri, paths.size());
    }

    @Override public String getType(Uri uri) {
      return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  /**
   * Asserts the chooser action and returns the wrapped intent that a target would be picked for.
   */
  private static Intent chosen(Intent chooser) {
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
  }

  /**
   * Besides the grid, checks that a finished decode skips a view whose tag now names another
   * photo, yet still caches the bitmap.
   */
  @Test
  public void openingShowsTheThumbnailGridDecodedToTheTileSize() {
    Gallery175638 gallery = open();
    // The default 320x470 screen: a third of 320 is 106, 320 / 106 rounds down to 3, so 4 columns.
    assertEquals(4, ((GridLayoutManager) ((RecyclerView) gallery.findViewById(R.id.recycler))
        .getLayoutManager()).getSpanCount());
    for (int i = 0; i < 3; i++) {
      ImageView thumbnail = (ImageView) tile(gallery, i).findViewById(R.id.thumbnail);
      assertNull(thumbnail.getTag());
      // 80 is the 320-pixel screen split over 4 columns, and the decoded bitmap matches it.
      assertEquals(80, thumbnail.getLayoutParams().width);
      assertEquals(80, shown(thumbnail).getWidth());
      assertEquals(80, shown(thumbnail).getHeight());
      assertColour(COLOURS[i], shown(thumbnail));
    }

    // A view that names another photo by the time the decode ends keeps what it shows.
    ImageView recycled = new ImageView(app);
    recycled.setLayoutParams(new RecyclerView.LayoutParams(40, 40));
    recycled.setTag(DIR + "photo_red.jpg");
    // The load is for photo_blue while the tag names photo_red, so nothing is set on the view, but
    // the decode uses the view's 40-pixel layout width.
    new ImageLoadTask(recycled, DIR + "photo_blue.jpg").execute(ImageCache.getInstance(app));
    host.settle();
    assertNull(recycled.getDrawable());
    assertEquals(DIR + "photo_red.jpg", recycled.getTag());
    // The cached bitmap is 40 wide: it was sized for the view that asked for it, not for a grid
    // tile.
    Bitmap cached = ImageCache.getInstance(app).getBitmap(DIR + "photo_blue.jpg", null).getBitmap();
    assertEquals(40, cached.getWidth());
    assertColour(COLOURS[2], cached);
  }

  @Test
  public void columnsFillTheWidthExactlyOrRoundUp() {
    // Qualifiers must be set before open() so the activity is created with that configuration; at
    // xxhdpi, 360dp is 1080 px.
    RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
    Gallery175638 portrait = open();
    assertEquals(3, ((GridLayoutManager) ((RecyclerView) portrait.findViewById(R.id.recycler))
        .getLayoutManager()).getSpanCount());
    // 1080 px over 3 columns gives exactly 360-px tiles.
    assertEquals(360, tile(portrait, 0).findViewById(R.id.thumbnail).getLayoutParams().width);

    RuntimeEnvironment.setQualifiers("w640dp-h360dp-xxhdpi");
    Gallery175638 landscape = open();
    assertEquals(6, ((GridLayoutManager) ((RecyclerView) landscape.findViewById(R.id.recycler))
        .getLayoutManager()).getSpanCount());
    // At 640dp, 1920 px over 6 columns gives 320-px tiles.
    assertEquals(320, tile(landscape, 0).findViewById(R.id.thumbnail).getLayoutParams().width);
  }

  /**
   * The reference view's 400-pixel width times the 0.5 ratio gives 200; the drawable's 64x48 shape
   * then sets the height to 200 * 48 / 64 = 150.
   */
  @Test
  public void aReferenceViewLimitsTheWidthThatTheHeightFollows() {
    FrameLayout reference = new FrameLayout(app);
    // Given the grid's id so that the referenceView attribute resolves to this parent.
    reference.setId(R.id.recycler);
    reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
    AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectFlags, "1").addAttribute(R.attr.referenceView, "@id/recycler")
        .addAttribute(R.attr.widthRatio, "0.5").build());
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(64);
    drawable.setIntrinsicHeight(48);
    view.setImageDrawable(drawable);
    reference.addView(view);
    // An AT_MOST height of 400 leaves the view free to choose 150 from the ratio.
    view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
    assertEquals("200x150", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
  }

  @Test
  public void tappingATileShowsThatPhoto() {
    Gallery175638 gallery = open();
    // Tile 1 is the green photo; the started intent must carry that index under index_position.
    tile(gallery, 1).performClick();
    Intent intent = shadowOf(gallery).getNextStartedActivity();
    assertEquals(Gallery175638_Content.class.getName(), intent.getComponent().getClassName());
    assertEquals(1, intent.getIntExtra("index_position", -1));

    Gallery175638_Content content = host.launch(Gallery175638_Content.class, intent).get();
    assertEquals("Wallpapers", content.getSupportActionBar().getTitle());
    Bitmap photo = shown((ImageView) content.findViewById(R.id.photo));
    // The content screen shows the photo at 480x800, not at a tile size.
    assertEquals(480, photo.getWidth());
    assertEquals(800, photo.getHeight());
    assertColour(COLOURS[1], photo);

    // Up must start the gallery activity explicitly.
    shadowOf(content).clickMenuItem(android.R.id.home);
    assertEquals(Gallery175638.class.getName(),
        shadowOf(content).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void setAsWallpaperAsksForStorageExportsAndOffersTheSetAsChooser() throws Exception {
    Gallery175638 gallery = open();
    File folder = new File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_PICTURES), "One Piece Ringtone");
    File exported = new File(folder, "wallpaper.jpg");
    // The media scanner has indexed that path already: the export is found there.
    LegacyMediaStore media = LegacyMediaStore.install();
    // The export's path sits at index 1, so the lookup returns id 2, which becomes the attach
    // intent's data URI.
    media.paths.add("/elsewhere.jpg");
    media.paths.add(exported.getAbsolutePath());
    // Asking for a rationale makes the app show its own explanation dialog before requesting the
    // permission.
    shadowOf(app.getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    longPress(gallery, 0, "Set as wallpaper");
    AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.file_save_permission_request),
        String.valueOf(((TextView) rationale.findViewById(android.R.id.message))
            .getText()));
    rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host.settle();
    // Request code 2 is what the test then passes back to onRequestPermissionsResult.
    assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
    assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        shadowOf(gallery).getLastRequestedPermission().requestedPermissions);

    // The grant is set in the shadow before the result is delivered by hand, so later permission
    // checks in the app also pass.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    gallery.onRequestPermissionsResult(2,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    host.settle();
    // Tile 0's asset bytes are copied unchanged into wallpaper.jpg.
    assertArrayEquals(asset(DIR + "photo_red.jpg"), read(new FileInputStream(exported)));
    Intent chooser = shadowOf(gallery).getNextStartedActivity();
    Intent attach = chosen(chooser);
    assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
    assertEquals("image/*", attach.getType());
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2", attach.getData().toString());
    // The existing row was reused: the store still has its two seeded paths, so nothing was
    // inserted.
    assertEquals(2, media.paths.size());
  }

  @Test
  public void setAsWallpaperWithoutATakerSetsItDirectlyAndToastsOnlyItsOwnChange()
      throws Exception {
    Gallery175638 gallery = open();
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // checkActivities(true) makes startActivity fail when no activity resolves the intent, which
    // leads the app to set the wallpaper itself.
    shadowOf(app).checkActivities(true);
    LegacyMediaStore media = LegacyMediaStore.install();
    // The export keeps earlier wallpapers: the second one gets a counter. Each is added to the
    // media store, as the scanner has not seen them.
    longPress(gallery, 2, "Set as wallpaper");
    longPress(gallery, 2, "Set as wallpaper");
    File folder = new File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_PICTURES), "One Piece Ringtone");
    assertEquals(Arrays.asList(new File(folder, "wallpaper.jpg").getAbsolutePath(),
        new File(folder, "wallpaper1.jpg").getAbsolutePath()), media.paths);
    assertArrayEquals(asset(DIR + "photo_blue.jpg"),
        read(new FileInputStream(new File(folder, "wallpaper1.jpg"))));

    // The system wallpaper must decode to blue, the colour of tile 2's photo.
    Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app))
        .getBitmap(WallpaperManager.FLAG_SYSTEM);
    assertColour(COLOURS[2], wallpaper);
    // The first change broadcast after the app's own set yields the success toast; a second one,
    // with no set pending, must show none.
    app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
    host.settle();
    assertEquals(app.getString(R.string.wallpaper_set_successfully),
        ShadowToast.getTextOfLatestToast());
    ShadowToast.reset();
    app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
    host.settle();
    assertEquals(0, ShadowToast.shownToastCount());
  }

  @Test
  public void shareOffersTheAssetThroughTheProvider() throws Exception {
    Gallery175638 gallery = open();
    longPress(gallery, 1, "Share");
    Intent chooser = shadowOf(gallery).getNextStartedActivity();
    assertEquals(app.getString(R.string.share_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent send = chosen(chooser);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/jpeg", send.getType());
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The stream is the provider prefix plus the asset path, and reading it back through the
    // resolver must give the asset's bytes.
    assertEquals(PROVIDER + DIR + "photo_green.jpg", stream.toString());
    assertArrayEquals(asset(DIR + "photo_green.jpg"),
        read(app.getContentResolver().openInputStream(stream)));
  }

  @Test
  public void providerOpensAndDescribesAnAsset() throws Exception {
    ContentResolver resolver = app.getContentResolver();
    Uri uri = Uri.parse(PROVIDER + DIR + "photo_blue.jpg");
    byte[] expected = asset(DIR + "photo_blue.jpg");
    assertArrayEquals(expected, read(resolver.openTypedAssetFileDescriptor(uri, "image/*", null)
        .createInputStream()));
    // A query with a null projection still returns display name, byte size and mime_type columns.
    Cursor cursor = resolver.query(uri, null, null, null, null);
    assertTrue(cursor.moveToFirst());
    assertEquals("photo_blue.jpg",
        cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
    assertEquals(expected.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
    assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex("mime_type")));
  }

  @Test
  public void providerRefusesAMissingAssetAndLeavesItsSizeOut() {
    ContentResolver resolver = app.getContentResolver();
    Uri missing = Uri.parse(PROVIDER + DIR + "photo_gold.jpg");
    try {
      // A missing asset must throw FileNotFoundException whose message is unable_to_open_file
      // formatted with the URI.
      resolver.openAssetFileDescriptor(missing, "r");
      fail();
    } catch (FileNotFoundException e) {
      assertEquals(app.getString(R.string.unable_to_open_file, missing), e.getMessage());
    }
    // The query still returns a row named after the file, but with no size column at all rather
    // than a zero size.
    Cursor cursor = resolver.query(missing, null, null, null, null);
    assertTrue(cursor.moveToFirst());
    assertEquals(-1, cursor.getColumnIndex(OpenableColumns.SIZE));
    assertEquals("photo_gold.jpg",
        cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
  }
}
