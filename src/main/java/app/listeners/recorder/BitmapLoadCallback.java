/*
 * Stores a unit picture downloaded in the background into that unit's row data and makes the list
 * redraw with it.
 */
package app.listeners.recorder;

import android.graphics.Bitmap;

import app.helper.ImageLoadTask;
import com.cysaren.pzdd.columns.Takephoto.pzUnit;

import java.util.HashMap;

// 单元图片在异步下载完之后的回调
public final class BitmapLoadCallback implements ImageLoadTask.ImageCallback {
    public final HashMap faceMap;
    public final pzUnit unit; // 所在fragment

    public BitmapLoadCallback(pzUnit unit, HashMap faceMap) {
        this.unit = unit;
        this.faceMap = faceMap;
    }

    @Override
    public final void onLoaded(final Bitmap bitmap) {
        // 提醒安卓界面刷新
        faceMap.put("UnitImg", bitmap);
        unit.unitAdapter.notifyDataSetChanged();
        // Counts each finished image on the unit; nothing here compares the count with a total.
        unit.loadedImageCount++;
    }
}
