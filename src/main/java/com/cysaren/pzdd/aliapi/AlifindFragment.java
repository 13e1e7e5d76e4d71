/*
 * A click through AuthFindClickListener starts the exchange, and the activity forwards server
 * replies to onDataReceived. The Alipay call runs on its own thread. Its answer comes back through
 * a QueryResultHandler bound to the Looper of the thread that created it. Each funcid 43 reply
 * starts a new thread with a new handler. A successful answer sends funcid 44, whose reply is
 * handed to FindPayFragment.saveFoundUser.
 */
package com.cysaren.pzdd.aliapi;

import app.helper.AppUtils;
import app.helper.HttpTask;
import app.nav.pay.AuthFindClickListener;
import app.nav.pay.AuthRunnable;
import app.video.TaskFragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.FindPayFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Finding back a user through an Alipay authorisation: funcid 43 gives the auth string,
 * AuthTask.authV2 (AuthRunnable) asks Alipay, and an authorised answer's auth_code goes to the
 * server (funcid 44, mode 4), which finds the user whose Alipay account it is.
 */
public class AlifindFragment extends TaskFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "AliFind";
        layoutId = R.layout.fragment_alifind;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView.findViewById(R.id.btAliAuth).setOnClickListener(new AuthFindClickListener(this));
    }

    @Override
    public void onDataReceived(int type, String message, JSONArray data, String info, byte[] bytes) {
        // A null reply is dropped silently, and the flow goes no further.
        if (data == null) return;
        if (type == 43) {
            // A missing first element gives an empty auth string, which is still passed on.
            new Thread(new AuthRunnable(this, data.optString(0, ""), new QueryResultHandler())).start();
        } else if (type == 44) {
            FindPayFragment.saveFoundUser(activity, data);
        }
    }

    @SuppressLint("HandlerLeak")
    public class QueryResultHandler extends Handler {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Messages with any other what value are ignored.
            if (msg.what != 2) return;
            @SuppressWarnings("unchecked")
            Map<String, String> result = (Map<String, String>) msg.obj;
            String status = result == null ? null : result.get("resultStatus");
            String text = result == null ? null : result.get("result");
            String authCode = null;
            // The result is an &-joined list of key=value pairs. substring(10) drops the ten
            // characters of "auth_code=", so "success=true&auth_code=A1B2&result_code=200" yields
            // "A1B2". If the key appears twice, the last one wins.
            for (String part : text == null ? new String[0] : text.split("&")) {
                if (part.startsWith("auth_code=")) authCode = part.substring(10);
            }
            // All three conditions must hold to send the request; anything else, including a null
            // result map, ends in the failure toast.
            if ("9000".equals(status) && text.contains("result_code=200") && authCode != null) {
                HashMap<String, String> params = new HashMap<>();
                params.put("authcode", authCode);
                params.put("mode", "4");
                params.put("deviceid", AppUtils.deviceId());
                // The request runs on the fragment's executor, and its reply comes back to
                // onDataReceived as type 44.
                new HttpTask("https://app.service.example/ALIpay/findaliuser", 44, params, activity).executeOnExecutor(executor);
            } else {
                Toast.makeText(activity, "支付宝授权未成功，未能验证您的身份。", Toast.LENGTH_LONG).show();
            }
        }
    }
}
