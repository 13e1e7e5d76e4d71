/*
 * A mutable data holder with no behaviour. The strings start empty rather than null and records
 * starts as an empty list, so readers can use them before the data arrives. bitmap and imageView
 * stay null until they are set.
 */
package app.listeners.recorder;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * One photographed page of a unit (funcid 71/72 rows) and, once its page is opened, its reading
 * boxes (funcid 74 entries as Object[] records).
 */
public class PhotoItem {
    public int otherPage;
    public int pageNo;
    public String thumbFileName = "";
    public String previewUrl = "";
    public String fileName = "";
    public String imageUrl = "";
    public String caption = "";
    public Bitmap bitmap;
    public ImageView imageView;
    public ArrayList<Object[]> records = new ArrayList<>();
}
