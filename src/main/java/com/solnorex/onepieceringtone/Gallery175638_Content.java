/*
 * Detail screen for one gallery photo. onCreate reads the position extra, looks up the file name
 * in the Gallery175638_photo_files string array, and starts an ImageLoadTask that decodes that
 * asset into the photo view. The other overrides return fixed answers: the photo_content layout,
 * the title resource for analytics, and the gallery class as the only parent.
 */
package com.solnorex.onepieceringtone;

import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows one full photo of Gallery175638_photo_files; the gallery passes its position as
 * "index_position".
 */
public class Gallery175638_Content extends AndromoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery175638_activity_title);

        ImageView photoView = (ImageView)findViewById(R.id.photo);
        int itemPosition = getIntent().getIntExtra("index_position", -1);
        String[] photoFiles = getResources().getStringArray(R.array.Gallery175638_photo_files);
        // The gallery may pass NO_POSITION (-1); then no photo is shown.
        if (photoView != null && itemPosition >= 0 && itemPosition < photoFiles.length) {
            // Example: position 2 with the array entry "c.jpg" gives
            // "Gallery175638/gallery_854271_731979_175638/c.jpg".
            String assetPath = "Gallery175638/gallery_854271_731979_175638" + "/"
                    + photoFiles[itemPosition];
            // The tag must be set before the task starts, because the task shows its result only
            // while the tag still equals this path.
            photoView.setTag(assetPath);
            // The task runs with no ImageCache argument, so the photo is decoded fresh on every
            // open and never cached. It is scaled only when the view's layout params give positive
            // pixel sizes.
            new ImageLoadTask(photoView, assetPath).execute();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery175638_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Detail";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[] {
            "com.solnorex.onepieceringtone.Gallery175638"
        };
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content);
    }
}
