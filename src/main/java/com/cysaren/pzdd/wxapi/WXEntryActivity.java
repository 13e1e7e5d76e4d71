/*
 * Receives WeChat SDK callbacks for this app and shows a login screen. onCreate registers the app
 * id with a new SDK api, wires the login button to WxLoginClickListener, and passes the launching
 * intent to api.handleIntent; onNewIntent does the same for later intents. An auth response whose
 * state matches MainApp.appConfig.authState sends the code and device id to the server through
 * HttpTask. onFinish then parses the JSON array reply, adds the purchased book ids to appConfig
 * and saves the user through the running MainActivity. While the activity is resumed, a receiver
 * registers the app again whenever the refresh broadcast arrives.
 */
package com.cysaren.pzdd.wxapi;

import app.helper.AppUtils;
import app.helper.HttpTask;
import app.helper.TaskResult;
import app.wxpay.WxLoginClickListener;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cysaren.pzdd.MainActivity;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 微信SDK回调的实现类。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler, HttpTask.TaskCallback {

    private static final String WX_APPID = "YOUR_WX_APP_ID";

    /**
     * Static and replaced on each onCreate; onNewIntent and the refresh receiver both use
     * whichever instance was created last.
     */
    public static IWXAPI api;
    public Button loginButton;
    public BroadcastReceiver refreshReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, WX_APPID, true);
        api.registerApp(WX_APPID);

        setContentView(R.layout.activity_wxentry);

        ConstraintLayout container = findViewById(R.id.container);
        container.setVisibility(View.VISIBLE);
        loginButton = container.findViewById(R.id.btLogin);
        ImageView logo = container.findViewById(R.id.ivWX);

        setTitle("登录");
        loginButton.setImeActionLabel("微信账号授权", EditorInfo.IME_ACTION_DONE);
        loginButton.setOnClickListener(new WxLoginClickListener(this));

        // setCompoundDrawables需要先设置Bounds，否则图标无法显示。
        Drawable btnDrawable = getResources().getDrawable(R.drawable.ic_wxlogo_white);
        // The bounds make a square icon of the dp36 dimension, in pixels, shifted 24 px right of
        // the button's left edge.
        btnDrawable.setBounds(24, 0, 24 + getResources().getDimensionPixelSize(R.dimen.App_size_dp36), getResources().getDimensionPixelSize(R.dimen.App_size_dp36));
        loginButton.setCompoundDrawables(btnDrawable, null, null, null);

        loginButton.setEnabled(true);
        loginButton.setText("微信账号授权");
        logo.setVisibility(View.VISIBLE);

        TextView bottomDesc = container.findViewById(R.id.tvBottom);
        bottomDesc.setText("烤鱿鱼英语");

        Drawable bottomLogo = getResources().getDrawable(R.drawable.ic_app_boy);
        // Fixed at 36 by 36 raw pixels, so the icon's on-screen size depends on screen density.
        bottomLogo.setBounds(0, 0 , 36, 36);
        bottomDesc.setCompoundDrawables(bottomLogo, null, null, null);

        try {
            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            // api.handleIntent(getIntent(), this)可能会抛异常。
            e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        req.getType();
    }

    @Override
    public void onResp(BaseResp resp) {
        String toastText = "";

        // Only ERR_OK responses are handled; errors and cancellations show nothing.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            switch (resp.getType()) {
                // Both outcomes of this branch return, so the shared toast after the switch is
                // reached only by the share case.
                case ConstantsAPI.COMMAND_SENDAUTH:
                    SendAuth.Resp authResp = (SendAuth.Resp) resp;
                    String code = authResp.code;
                    // The login code is only sent to the server when the returned state equals
                    // authState. Any other value is rejected.
                    if (authResp.state.equals(MainApp.appConfig.authState)) {
                        String deviceId = AppUtils.deviceId();
                        HashMap<String, String> params = new HashMap<>();
                        params.put("code", code);
                        params.put("deviceid", deviceId);
                        // 42 is the same value onFinish expects at index 2 of the reply; each
                        // request creates a new cached thread pool.
                        new HttpTask("https://api.service.example/WXpay/findwxuser", 42, params,
                                this).executeOnExecutor(Executors.newCachedThreadPool());
                    } else {
                        // state不一致，验证失败。
                        toastText = "微信验证失败。";
                        Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
                    }
                    return;
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                    toastText = "微信分享成功。";
                    break;
                default:
                    // Other response types return without any toast.
                    return;
            }
            Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is created on every resume, and onPause unregisters it, so at most one is
        // registered at a time.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 将该app注册到微信
                api.registerApp(WX_APPID);
            }
        };

        registerReceiver(refreshReceiver, new IntentFilter("com.tencent.mm.plugin.openapi" +
                ".Intent.ACTION_REFRESH_WXAPP"));
    }

    @Override
    public void onPause() {
        super.onPause();

        // The field is set to null after unregistering, so a second onPause without a resume does
        // not unregister twice.
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    //////////////////////////////////////////////////////////////////////////// Http回调实现

    @Override
    public void onStart(String url) {

    }

    @Override
    public void onProgress(String url, int progress, int total) {

    }

    @Override
    public void onFinish(HttpTask task, TaskResult result) {
        // A null or empty body stops here, before any JSON parsing.
        if (TextUtils.isEmpty(result.text)) {
            Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
            return;
        }
        JSONArray resultData;
        try {
            resultData = new JSONArray(result.text);
        } catch (JSONException e) {
            Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }
        // The reply is read as an array: index 0 is a status where 0 means ok, index 2 must be 42,
        // and index 4 holds a nested array of [buyLevel, book ids].
        if (resultData.optInt(0, -1) != 0) {
            String s = "未找到您的付费信息，请确认您选择的课本是否正确。";
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        } else if (resultData.optInt(2, 0) == 42) {
            JSONArray j = resultData.optJSONArray(4);
            // A missing value defaults to 0; -1 means too many recoveries, a positive value
            // restores the purchases, and any other value reports that the user was not found.
            int buyLevel = j.optInt(0, 0);
            if (buyLevel == -1) {
                String s = "您找回用户的次数已经太多，请与客服联系。";
                Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
            } else if (buyLevel > 0) {
                // Entries are separated by ';' and may carry a ':' suffix, e.g. "3:x;7" adds 3 and
                // 7. A missing value defaults to "0", and Integer.parseInt throws on any entry
                // that is not numeric.
                String sBookIds = j.optString(1, "0");
                // 开始处理服务器发回的已购课程
                if (!TextUtils.isEmpty(sBookIds)) {
                    for (String s : sBookIds.split(";")) {
                        int pos = s.indexOf(':'); // 只取冒号之前的部分
                        if (pos > 0) {
                            s = s.substring(0, pos);
                        }
                        MainApp.appConfig.bookIds.add(Integer.parseInt(s));
                    }
                }

                // Looked up by fully qualified class name; if MainActivity is not registered, the
                // ids are still added but the user is not saved and no toast appears.
                MainActivity mainActivity = (MainActivity) MainApp.runningActivities.get("com" +
                        ".cysaren.pzdd.MainActivity");
                if (mainActivity != null) {
                    // 帐号保存
                    MainApp.appConfig.saveUser(mainActivity, buyLevel);
                    mainActivity.unitListBookId = -1; //恢复为默认状态
                    String str = "帐号已找回，建议您退出App，再重新打开以更新系统信息（请勿注销或卸载App）。";
                    Toast.makeText(mainActivity, str, Toast.LENGTH_LONG).show();
                }
            } else {
                String s = "未找到对应的用户，请与客服联系。";
                Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
            }
            // Finishes after every reply whose index 2 is 42, whatever buyLevel was; other replies
            // leave the activity open.
            finish();
        } else {
            Toast.makeText(this, "服务器获取数据错误。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCancel(String url) {
    }
}
