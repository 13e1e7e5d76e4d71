/*
 * Confirms an Alipay payment after the SDK returns. Only a RESULT of "9000" leads to a server
 * query (funcid 12), which sends the trade number and book id held in MainApp.appConfig; any other
 * result shows the failure text at once. The reply reaches onDataReceived, which accepts only the
 * TRADE_SUCCESS and TRADE_FINISHED states. On success the current book joins the owned ids and
 * three cached activity ids are reset. Either way a ResultNavigateRunnable runs after a delay, and
 * the button's NavigateClickListener is a manual way out meanwhile.
 */
package com.cysaren.pzdd.aliapi;

import app.helper.HttpTask;
import app.nav.pay.NavigateClickListener;
import app.nav.pay.ResultNavigateRunnable;
import app.strings.StringUtils;
import app.video.TaskFragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * The outcome of an Alipay payment (RESULT, the SDK's resultStatus). "9000" is only the client's
 * word: the server is asked (funcid 12) and only its answer adds the book. FROM 0 came from the
 * buy screen, FROM 1 from the order list, where it returns.
 */
public class AlipayresultFragment extends TaskFragment {
    public Button statusButton;
    public long startTime;
    public int fromSource;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "AlipayResult";
        layoutId = R.layout.fragment_alipayresult;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startTime = System.currentTimeMillis();
        statusButton = rootView.findViewById(R.id.btStatus);
        statusButton.setOnClickListener(new NavigateClickListener(this));
        Bundle bundle = getArguments();
        String result = bundle == null ? null : bundle.getString("RESULT");
        // FROM falls back to 0 both when there are no arguments and when the key is absent.
        fromSource = bundle == null ? 0 : bundle.getInt("FROM", 0);
        // Calling equals on the constant makes a null result, as from missing arguments, count as
        // a failure instead of throwing.
        if ("9000".equals(result)) {
            statusButton.setText("正在确认支付结果，请稍候......");
            HashMap<String, String> params = StringUtils.singletonMap("marketid", "C");
            params.put("tradeno", MainApp.appConfig.tradeNo);
            params.put("bookid", String.valueOf(MainApp.appConfig.bookId));
            // Runs on the fragment's shared executor; the answer comes back through onDataReceived
            // with type 12.
            new HttpTask("https://app.bookstore.example/ALIpay/querypay", 12, params, activity).executeOnExecutor(executor);
        } else {
            showFailure();
        }
    }

    public void showFailure() {
        statusButton.setText("支付失败，正在返回。如未能返回请点击。");
        // The failure text stays up for 3000 ms, against 500 ms on the success path.
        new Handler().postDelayed(new ResultNavigateRunnable(this), 3000);
    }

    @Override
    public void onDataReceived(int type, String message, JSONArray data, String info, byte[] bytes) {
        if (type != 12) return;
        // Null data or a missing first element gives "", which falls through to the failure
        // branch.
        String state = data == null ? "" : data.optString(0, "");
        if (!(state.equals("TRADE_SUCCESS") || state.equals("TRADE_FINISHED"))) {
            showFailure();
            return;
        }
        statusButton.setText("支付成功，正在返回。如未能返回请点击。");
        MainApp.appConfig.bookIds.add(MainApp.appConfig.bookId);
        // The same three ids are set to -1 after a verification-code purchase in HasQcodeFragment.
        activity.wordListUnitId = -1;
        activity.photosUnitId = -1;
        activity.unitListBookId = -1;
        new Handler().postDelayed(new ResultNavigateRunnable(this), 500);
    }
}
