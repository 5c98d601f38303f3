// Stand-in for Play services' ImageManager (the device's Play services app loads player pictures
// from the network). This host has no network, so the image view is left as it is.
package com.google.android.gms.common.images;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public final class ImageManager {

    private ImageManager() {
    }

    public static ImageManager create(Context context) {
        return new ImageManager();
    }

    public void loadImage(ImageView imageView, Uri uri) {
    }
}
