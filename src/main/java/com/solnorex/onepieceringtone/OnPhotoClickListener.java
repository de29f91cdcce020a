/*
 * A single-method callback that receives an item position for opening a photo's detail.
 */
package com.solnorex.onepieceringtone;

public interface OnPhotoClickListener {

    void openPhotoDetail(int itemPosition);
}
