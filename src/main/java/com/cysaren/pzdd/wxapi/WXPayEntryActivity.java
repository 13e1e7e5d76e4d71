/*
 * Receives WeChat Pay results and shows progress on a back button. onCreate creates the SDK api
 * and forwards the launching intent; onNewIntent forwards later intents. onResp schedules a
 * PayQueryRunnable one second later for errCode 0, or a KeyEventRunnable after 500 ms for -1 or
 * -2. onFinish handles a server reply delivered through HttpTask.TaskCallback: on SUCCESS it
 * schedules the return, records MainApp.appConfig.bookId as bought and resets the running
 * MainActivity's list ids.
 */
package com.cysaren.pzdd.wxapi;

import app.helper.HttpTask;
import app.helper.TaskResult;
import app.wxpay.BackClickListener;
import app.wxpay.PayQueryRunnable;
import app.wxpay.KeyEventRunnable;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.Toast;

import com.cysaren.pzdd.MainActivity;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONException;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler, HttpTask.TaskCallback {

    private static final String WX_APPID = "YOUR_WX_APP_ID";

    public static final int STATE_NONE = 0;
    public static int payStatus = STATE_NONE;

    public IWXAPI api;
    public Button backButton;
    /**
     * Set to 3000 ms before the current time whenever a reply arrives whose trade state is not
     * SUCCESS.
     */
    public long lastPayFailTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxpay_result);

        backButton = findViewById(R.id.ButtonBack);
        backButton.setOnClickListener(new BackClickListener(this));

        api = WXAPIFactory.createWXAPI(this, WX_APPID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of any other type are ignored.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Handler handler;
            Runnable runnable;
            long delay;
            // In the SDK, 0 is ERR_OK, -1 is ERR_COMM and -2 is ERR_USER_CANCEL; any other code
            // returns without scheduling anything.
            switch (resp.errCode) {
                case 0:
                    backButton.setText("正在支付，请稍候......");
                    // 延迟1秒后执行
                    handler = new Handler();
                    runnable = new PayQueryRunnable(this);
                    delay = 1000;
                    break;
                case -1:
                    backButton.setText("支付失败，正在返回。如未能返回请点击。");
                    handler = new Handler();
                    runnable = new KeyEventRunnable(this);
                    delay = 500;
                    break;
                case -2:
                    backButton.setText("支付取消，正在返回。如未能返回请点击。");
                    handler = new Handler();
                    runnable = new KeyEventRunnable(this);
                    delay = 500;
                    break;
                default:
                    return;
            }
            // onResp runs inside handleIntent, which onCreate and onNewIntent call, so the
            // no-argument Handler posts to that same thread's looper.
            handler.postDelayed(runnable, delay);
        }
    }

    @Override
    public void onStart(String task) {

    }

    @Override
    public void onProgress(String task, int downloaded, int totalSize) {

    }

    @Override
    public void onFinish(HttpTask task, TaskResult result) {
        if (TextUtils.isEmpty(result.text)) {
            Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
            return;
        }
        JSONArray j;
        try {
            j = new JSONArray(result.text);
        } catch (JSONException e) {
            Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }
        // On a nonzero status, index 1 is shown as the message; otherwise index 2 must be 9, and
        // index 4 is an array whose first element is the trade state.
        if (j.optInt(0, -1) != 0) {
            String s = j.optString(1, "");
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        } else if (j.optInt(2, 0) == 9) {
            j = j.optJSONArray(4);
            String s = j.optString(0, "");
            // The comparison is exact and case-sensitive; an empty or missing state falls to the
            // failure branch.
            if (s.equals("SUCCESS")) {
                backButton.setText("支付成功，正在返回。如未能返回请点击。");
                // The return is scheduled before the book is recorded, but the 500 ms delay lets
                // the rest of this method finish first.
                new Handler().postDelayed(new KeyEventRunnable(this), 500);
                // 记录已购买的课本
                MainApp.appConfig.bookIds.add(MainApp.appConfig.bookId);

                MainActivity mainActivity = (MainActivity) MainApp.runningActivities.get("com" +
                        ".cysaren.pzdd.MainActivity");
                if (mainActivity != null) {
                    // The loaded-list ids are only reset when MainActivity is registered as running.
                    mainActivity.wordListUnitId = -1; //恢复为默认状态
                    mainActivity.photosUnitId = -1; //恢复为默认状态
                    mainActivity.unitListBookId = -1; //恢复为默认状态
                }
            } else {
                backButton.setText("支付出现问题，请稍后再试，点击返回。");

                // No toast is shown on this path; only the button text and this timestamp change.
                lastPayFailTime = System.currentTimeMillis() - 3000;
            }
        } else {
            // Also covers a reply whose index 2 is anything other than 9.
            Toast.makeText(this, "服务器获取数据错误。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCancel(String task) {

    }
}
