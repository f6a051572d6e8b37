/*
 * Holds one clip-art entry: the decoded bitmap for display and the asset path it was loaded from,
 * set and read through plain accessors with no checks.
 */
package model;

import android.graphics.Bitmap;

/**
 * A clip-art image: the decoded bitmap shown in the grid and its asset path.
 */
public class Icon {

    private Bitmap bitmap;
    private String path;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
