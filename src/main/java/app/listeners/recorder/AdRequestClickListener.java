/*
 * Requests advertisement info for one ad type when the unit screen's click limit allows it. The
 * request carries the type and the market id "C" and uses request code 2, so HttpTask reports back
 * to the unit's activity.
 */
package app.listeners.recorder;

import android.view.View;

import app.helper.HttpTask;
import app.video.TaskFragment;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.columns.Takephoto.pzUnit;

import java.util.HashMap;

// 点击后请求广告信息
public final class AdRequestClickListener implements View.OnClickListener {
    public final pzUnit unit; // 所在fragment
    public final int type; // 广告类型
    public AdRequestClickListener(pzUnit unit, int type) {
        this.unit = unit;
        this.type = type;
    }
    @Override
    public final void onClick(View v) {
        // LogTimes acts as a threshold: when it is absent a request is always sent, otherwise only
        // once pageCount has reached it. With LogTimes "3", pageCount 2 sends nothing and
        // pageCount 3 sends. A non-numeric value makes parseInt throw NumberFormatException.
        String countString = MainApp.appConfig.nameCache.get("LogTimes");
        if (countString == null || MainApp.appConfig.pageCount >= Integer
                .parseInt(countString)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("type", String.valueOf(type));
            params.put("marketid", "C");
            new HttpTask("https://app.paystore.example/Ufiles/advertinfo", 2, params,
                    unit.activity).executeOnExecutor(TaskFragment.executor, new String[0]);
        }
    }
}
