/*
 * Drives a form for finding back a lost user account. Each radio group gets a Pay*CheckListener
 * holding the views it shows, hides or scrolls to, so answering one group opens the next.
 * PayQueryClickListener reads the chosen groups and the typed code when the button is pressed.
 * Replies arrive in onDataReceived: funcid 61 and 62 bring a trade number and QR-code text for the
 * WeChat or Alipay image. Funcid 64 and 75 to 78 carry a found user, which saveFoundUser merges
 * into MainApp.appConfig and the activity.
 */
package com.cysaren.pzdd.columns;

import app.findpay.listeners.PayChannelCheckListener;
import app.findpay.listeners.PayConfirmCheckListener;
import app.findpay.listeners.PayLoginCheckListener;
import app.findpay.listeners.PayMethodCheckListener;
import app.findpay.listeners.PayQueryClickListener;
import app.findpay.listeners.PayTypeCheckListener;
import app.helper.AppUtils;
import app.video.TaskFragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cysaren.pzdd.MainActivity;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;

import org.json.JSONArray;

/**
 * Finding back a user: a step-by-step radio form (each answer reveals the next group, through
 * the Pay*CheckListener classes) and an action button (PayQueryClickListener) that asks the
 * server, starts the WeChat login or opens the Alipay authorisation.
 */
public class FindPayFragment extends TaskFragment {
    public static int scrollDelay = 100;
    public RadioButton radioButtonA, radioButtonB, radioButton1, radioButton2, radioButton1_1, radioButton3,
            radioButton4, radioButton5, radioButton6, radioButton7, radioButton8, radioButton9;
    public ImageView wxPayCodeView;
    public ImageView aliPayCodeView;
    /**
     * Empty until a successful funcid 61 or 62 reply, and replaced by each later one.
     */
    public String tradeNo = "";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "FindPay";
        layoutId = R.layout.fragment_findpay;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        radioButtonA = rootView.findViewById(R.id.radioButtonA);
        radioButtonB = rootView.findViewById(R.id.radioButtonB);
        radioButton1 = rootView.findViewById(R.id.radioButton1);
        radioButton2 = rootView.findViewById(R.id.radioButton2);
        radioButton1_1 = rootView.findViewById(R.id.radioButton1_1);
        radioButton3 = rootView.findViewById(R.id.radioButton3);
        radioButton4 = rootView.findViewById(R.id.radioButton4);
        radioButton5 = rootView.findViewById(R.id.radioButton5);
        radioButton6 = rootView.findViewById(R.id.radioButton6);
        radioButton7 = rootView.findViewById(R.id.radioButton7);
        radioButton8 = rootView.findViewById(R.id.radioButton8);
        radioButton9 = rootView.findViewById(R.id.radioButton9);
        wxPayCodeView = rootView.findViewById(R.id.ivWXPayCode);
        aliPayCodeView = rootView.findViewById(R.id.ivAliPayCode);
        ScrollView scroll = rootView.findViewById(R.id.svFindPay);
        RadioGroup findTypeGroup = rootView.findViewById(R.id.rgFindType);
        RadioGroup payTypeGroup = rootView.findViewById(R.id.rgPayType);
        RadioGroup deviceGroup = rootView.findViewById(R.id.rgDevice);
        RadioGroup channelGroup = rootView.findViewById(R.id.rgChannel);
        RadioGroup proofGroup = rootView.findViewById(R.id.rgProof);
        TextView contact = rootView.findViewById(R.id.tvContact);
        TextView methodHint = rootView.findViewById(R.id.tvMethodHint);
        TextView codeLabel = rootView.findViewById(R.id.tvCodeLabel);
        TextView payCodeHint = rootView.findViewById(R.id.tvPayCodeHint);
        TextView queryHint = rootView.findViewById(R.id.tvQueryHint);
        LinearLayout codeBox = rootView.findViewById(R.id.llCode);
        EditText codeInput = rootView.findViewById(R.id.etFindCode);
        Button query = rootView.findViewById(R.id.btFindQuery);
        // The listeners are chained in form order: find type, pay type, device, channel, proof.
        // Each constructor takes its own argument order, which must match its signature.
        findTypeGroup.setOnCheckedChangeListener(new PayTypeCheckListener(this, payTypeGroup, deviceGroup, channelGroup, contact, proofGroup, methodHint, codeBox, query, codeLabel, payCodeHint, queryHint));
        payTypeGroup.setOnCheckedChangeListener(new PayChannelCheckListener(this, deviceGroup, channelGroup, contact, proofGroup, methodHint, codeBox, query, codeLabel, payCodeHint, queryHint));
        deviceGroup.setOnCheckedChangeListener(new PayMethodCheckListener(this, channelGroup, proofGroup, codeLabel, codeBox, query, payCodeHint, queryHint, contact, methodHint, scroll));
        channelGroup.setOnCheckedChangeListener(new PayLoginCheckListener(this, proofGroup, payCodeHint, queryHint, methodHint, codeLabel, codeBox, query, payTypeGroup, scroll));
        proofGroup.setOnCheckedChangeListener(new PayConfirmCheckListener(this, payCodeHint, channelGroup, query, payTypeGroup, scroll));
        // The button's listener gets only the groups and the code field whose choices it reads.
        query.setOnClickListener(new PayQueryClickListener(this, payTypeGroup, channelGroup, proofGroup, codeInput));
    }

    @Override
    public void onDataReceived(int funcId, String nonce, JSONArray data, String message, byte[] bytes) {
        // Null data is ignored for every funcid.
        if (data == null) return;
        if (funcId == 61 || funcId == 62) {
            // [0, "success", tradeNo, the text of the small payment's QR code]
            if (data.optInt(0, -1) != 0) return;
            tradeNo = data.optString(2, "");
            // Funcid 61 pairs the WeChat logo with wxPayCodeView, and 62 pairs the Alipay logo
            // with aliPayCodeView.
            int logoRes = funcId == 61 ? R.drawable.ic_wxlogo : R.drawable.ic_alilogo;
            (funcId == 61 ? wxPayCodeView : aliPayCodeView).setImageBitmap(AppUtils.encodeQrCode(data.optString(3, ""),
                    400, 400, "UTF-8", "H", "1", Color.BLACK, Color.WHITE, AppUtils.loadLogo(activity, logoRes, 400, 400, true), 0.2f));
        } else if (funcId == 64 || (funcId >= 75 && funcId <= 78)) {
            // Both kinds of reply share the found-user format and go through the same method.
            saveFoundUser(activity, data);
        }
    }

    /** [userId (0 none found, -1 too many tries), "bookId;bookId"]: saves a found user. */
    public static void saveFoundUser(MainActivity activity, JSONArray data) {
        // A missing first element reads as 0, which takes the not-found branch.
        int userId = data.optInt(0, 0);
        if (userId == -1) {
            Toast.makeText(activity, "您找回用户的次数已经太多，请与客服联系。", Toast.LENGTH_LONG).show();
        } else if (userId > 0) {
            // "3;7" adds books 3 and 7 to the owned ids already present; a piece that is not a
            // number, such as the empty one in "3;;7", makes parseInt throw NumberFormatException.
            String books = data.optString(1, "");
            if (!TextUtils.isEmpty(books)) {
                for (String book : books.split(";")) {
                    MainApp.appConfig.bookIds.add(Integer.parseInt(book));
                }
            }
            // The user is saved only after the books have been added.
            MainApp.appConfig.saveUser(activity, userId);
            // A different set of cached ids is reset here than after a purchase.
            activity.wordUnitsBookId = -1;
            activity.unitListBookId = -1;
            activity.dictationBookId = -1;
            Toast.makeText(activity, "帐号已找回，建议您退出App，再重新打开以更新系统信息（请勿注销或卸载App）。", Toast.LENGTH_LONG).show();
        } else {
            // Every other value reaches this branch, 0 as well as negatives other than -1.
            Toast.makeText(activity, "未找到对应的用户，请与客服联系。", Toast.LENGTH_LONG).show();
        }
    }
}
