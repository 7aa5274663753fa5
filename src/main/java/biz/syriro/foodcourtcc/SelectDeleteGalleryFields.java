/*
 * One gallery row: keyword, server file name, image (null when loading failed), and the checked
 * flag read when deleting.
 */
package biz.syriro.foodcourtcc;

import android.graphics.Bitmap;

public class SelectDeleteGalleryFields {

    String name;
    String serverfile;
    Bitmap image;
    boolean box;

    SelectDeleteGalleryFields(String pName, String pServerfile, Bitmap pImage, boolean pBox) {
        this.name = pName;
        this.serverfile = pServerfile;
        this.image = pImage;
        this.box = pBox;
    }
}
