/*
 * Handles a click on a paid order row by asking whether to switch to that order's book. The click
 * shows an InfoDialog of type 8 built from the book name, units and subtitle. ConfirmListener acts
 * only on that type with result 1. It then selects the book in MainApp.appConfig, resets the
 * activity's list ids, opens the unit screen and requests the book's info.
 */
package com.cysaren.pzdd.columns;

import app.video.TaskFragment;
import app.helper.HttpTask;
import app.helper.InfoDialog;
import app.strings.StringUtils;

import android.view.View;

import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;

import java.util.HashMap;

public class OrderSwitchClickListener implements View.OnClickListener {
    /**
     * Book details are captured once, when the row is built, and are reused unchanged by both the
     * dialog text and the confirm step.
     */
    public final String bookName;
    public final String units;
    public final String subtitle;
    public final int bookId;

    public final HisOrder fragment;

    public OrderSwitchClickListener(HisOrder fragment, String bookName, String units, String subtitle, int bookId) {
        this.fragment = fragment;
        this.bookName = bookName;
        this.units = units;
        this.subtitle = subtitle;
        this.bookId = bookId;
    }

    @Override
    public void onClick(View view) {
        // Dialog type 8 is passed here and checked again in ConfirmListener, so results from other
        // dialog types are ignored.
        InfoDialog dialog = new InfoDialog(fragment.activity,
                StringUtils.appendTwoTexts(StringUtils.newBuilderOf("您选择了").append(bookName).append("（").append(units), subtitle, "）"),
                "确定要切换吗？",
                8, new OrderSwitchClickListener.ConfirmListener());
        dialog.show();
    }

    public class ConfirmListener implements InfoDialog.ResultCallback {

        @Override
        public void onResult(int result, int dialogType, String info) {
            if (dialogType == 8) {
                // Only result 1 switches the book; any other result does nothing.
                if (result == 1) {
                    MainApp.appConfig.selectBook(fragment.activity, bookId, bookName, units, subtitle);
                    // All loaded-list ids are reset to -1 before navigating, so the unit screen opens
                    // the newly selected book without a stale target.
                    fragment.activity.wordUnitsBookId = -1;
                    fragment.activity.dictationBookId = fragment.activity.unitListBookId = -1;
                    fragment.activity.wordListUnitId = fragment.activity.photosUnitId = -1;

                    // Navigation happens before the book-info request with id 65 is sent. That
                    // request carries the book id and the fixed market id "C".
                    fragment.activity.navController.navigate(R.id.navigation_pzunit);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("bookid", String.valueOf(bookId));
                    params.put("marketid", "C");
                    new HttpTask("https://server.example/bookdata/getbookinfo", 65, params, fragment.activity).executeOnExecutor(TaskFragment.executor);
                }
            }
        }
    }
}
