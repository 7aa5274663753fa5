/*
 * Adapts two parallel arrays, image URLs and captions, to grid rows, and loads each image through
 * this adapter's own ImageLoader. The row count comes from the URL array, so the caption array
 * must be at least as long as the URL array for every row to bind.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class LazyGallery extends BaseAdapter {

    private Activity activity;
    private String[] d1_ImageUrl;
    private String[] d2_Keyword;

    /**
     * The inflater is static, so every instance uses the one set by the most recent constructor.
     */
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader;

    public LazyGallery(Activity a, String[] p1, String[] p2) {
        activity = a;
        d1_ImageUrl = p1;
        d2_Keyword = p2;

        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }

    // the arrays stay null when the gallery (or the user list) could not be read
    public int getCount() {
        return d1_ImageUrl == null ? 0 : d1_ImageUrl.length;
    }

    public Object getItem(int position) {
        // Returns the position itself rather than the row's data.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.product_gallery_row, null);

        TextView txtName = (TextView)vi.findViewById(R.id.pglrTxtDesc); // keyword
        ImageView image=(ImageView)vi.findViewById(R.id.pglrImgItem); // product image

        // Setting all values in gridview
        txtName.setText(d2_Keyword[position]);
        // The loader sets the placeholder or a cached bitmap first, so a recycled row never keeps
        // the previous row's image while the new one loads.
        imageLoader.DisplayImage(d1_ImageUrl[position], image);
        return vi;
    }
}
