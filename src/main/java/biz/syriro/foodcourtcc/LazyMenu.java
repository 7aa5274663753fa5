/*
 * Shows menu entries as rows built from three parallel arrays: codes, display texts and image
 * locations. getCount uses the code array's length, and getView puts the text and image found at
 * the same index into a main_menu_row view. The codes themselves are never shown; the caller reads
 * them by position when an entry is tapped. Images are loaded through the ImageLoader created in
 * the constructor.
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

public class LazyMenu extends BaseAdapter{
	 
    private Activity activity;
    private String[] d1_AppCode;
    private String[] d2_AppProgram;
    private String[] d3_AppImage;
     
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader; 
     
    public LazyMenu(Activity a, String[] p1, String[] p2, String[] p3) {
        activity = a;
        d1_AppCode = p1;
        d2_AppProgram = p2;
        d3_AppImage = p3;
        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }
 
    public int getCount() {
        return d1_AppCode.length;
    }
 
    public Object getItem(int position) {
        // Returns the position itself, so the caller indexes its own arrays with it.
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
 
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A row is inflated only when there is none to reuse; otherwise the recycled row has its
        // text and image replaced.
        if(convertView==null)
            vi = inflater.inflate(R.layout.main_menu_row, null);
 
        TextView txtName = (TextView)vi.findViewById(R.id.mnmTxtDesc); // desc
        ImageView image=(ImageView)vi.findViewById(R.id.mnmImgItem);
        
        // Setting all values in listview
        txtName.setText(d2_AppProgram[position]);
        imageLoader.DisplayImage(d3_AppImage[position], image);
        return vi;
    }
}
