/*
 * Adds nothing to LazyGallery: the URL and caption arrays behave exactly as they do there.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;

// The user accounts' grid: each user's avatar with a caption, as the gallery shows its images.
public class LazyUserAccount extends LazyGallery {

    public LazyUserAccount(Activity a, String[] p1, String[] p2) {
        super(a, p1, p2);
    }
}
