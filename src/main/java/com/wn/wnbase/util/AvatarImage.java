package com.wn.wnbase.util;

import android.graphics.Bitmap;

/**
 * The avatar picked during sign-up, kept with the user's profile until it is uploaded.
 */
public class AvatarImage {

    public Bitmap bitmap;

    public AvatarImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
