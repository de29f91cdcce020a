package com.solnorex.onepieceringtone;

public final class ViewAttrs {
  public static final class Styleable {
    /** flags, height ratio, reference view id, width ratio, in this index order. */
    public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
