/*
 * Fills a grid or list with folder names, using the same folder drawable for every entry and the
 * name at that position as its label. The item count comes from the caller's list. getItem always
 * returns null and getItemId always returns 0, so entries are identified only by their position.
 * Recycled row views are reused, and any failure while building a row makes getView return null.
 */
package ar.com.tornelio.tinywebserver.free;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter
{
    private Context mContext;
    /**
     * This starting empty list is always replaced by the constructor.
     */
    List<String> carpetas = new ArrayList<String>(); 

    public ImageAdapter(Context c, List<String> carpetas)
    {
    	super();
    	
    	// Keeps the caller's list itself rather than a copy, so getCount and getView read its
    	// current contents.
    	this.carpetas = carpetas;
        mContext = c;
    }

    public int getCount() 
    {
        return carpetas.size();
    }

    public Object getItem(int position) 
    {
        return null;
    }

    public long getItemId(int position) 
    {
        return 0;
    }

    // inflates (or reuses) a row with a folder image and the item's label; returns null on failure
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	try
    	{
	    	LayoutInflater inflater = LayoutInflater.from(mContext);
	    	
	        if (convertView == null) 
	        {
	            // A new row is inflated only when there is no recycled view to reuse.
	            convertView = inflater.inflate(R.layout.row, null);
	        }
	        
	        ImageView imageView = (ImageView)convertView.findViewById(R.id.grid_item_image);
	        
	        // Equal minimum and maximum values fix the image at 200 by 300 pixels, and FIT_XY
	        // stretches the drawable to fill that size.
	        imageView.setMinimumWidth(200);
            imageView.setMaxWidth(200);
            imageView.setMinimumHeight(300);
            imageView.setMaxHeight(300);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	        
	        TextView etiqueta = (TextView)convertView.findViewById(R.id.grid_item_label);
	        // A position outside the list throws here, and the catch then returns null instead of
	        // a row.
	        etiqueta.setText(carpetas.get(position));

	        imageView.setImageResource(R.drawable.caratula_folder);
	        
	        return convertView;
    	}
    	catch(Exception ex)
    	{
    		return null;
    	}
    }
}
