/*
 * Obtains WX and ALI payment QR codes for the current book and checks whether payment succeeded.
 * onViewCreated either redisplays bitmaps cached on the activity or starts two HttpTasks. Their
 * replies come back through onDataReceived as types 47 and 48; the QR bitmaps are drawn there, and
 * the trade numbers are stored on the activity. The confirm buttons send status queries, whose
 * replies arrive as types 9 and 12. A reply of success unlocks the book and returns to the
 * purchase screen. The button label doubles as its state: only the initial label triggers a query,
 * and any later label navigates back.
 */
package com.cysaren.pzdd.qcode;

import app.strings.StringUtils;
import app.qcode.QcodepayGoBuyTask;
import app.helper.AppUtils;
import app.helper.HttpTask;
import app.video.TaskFragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cysaren.pzdd.MainActivity;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;

import java.util.HashMap;

import org.json.JSONArray;

public class QcodepayFragment extends TaskFragment
{
    public ImageView wxCodeImage;
    public ImageView aliCodeImage;
    public Button wxCompleteButton;
    public Button aliCompleteButton;
    public TextView wxCodeText;
    public TextView aliCodeText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // label and layoutId are set before inflating.
        label = "QcodePay";
        layoutId = R.layout.fragment_qcodepay;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onDataReceived(int type, @Nullable String methodName, JSONArray jsonMessage, @Nullable String message, @Nullable byte[] data)
    {
        switch (type)
        {
            case 47:
                // The reply array is read by position: result code, result message, trade number,
                // then the QR content.
                int code = jsonMessage.optInt(0, -1);
                String codemsg = jsonMessage.optString(1, "");
                // The WX trade number goes into imagePath, which the WX confirm query later reads.
                // It is written before the success check, so it is set whatever code comes back.
                activity.imagePath = jsonMessage.optString(2, "");
                String qrCode = jsonMessage.optString(3, "");
                // Only code 0 with a message of "success", in any letter case, produces a bitmap.
                // Otherwise the view keeps its generating text and stays invisible.
                if (code != 0 || !codemsg.equalsIgnoreCase("success")) return;
                Bitmap logo = AppUtils.loadLogo(activity, R.drawable.ic_wxlogo, 400,400, true);
                // The QR content is encoded as a 400x400 bitmap with the WX logo passed in.
                Bitmap bitmap=AppUtils.encodeQrCode(qrCode,400,400, "UTF-8","H","1", Color.BLACK,getResources().getColor(android.R.color.transparent),logo,0.2f);
                wxCodeImage.setImageBitmap(bitmap);
                wxCodeImage.setVisibility(View.VISIBLE);
                wxCodeText.setText("微信扫码付款");
                activity.defaultBitmap=bitmap;
                // Both code types refresh this one shared timestamp, so the 90-minute reuse window
                // runs from whichever code arrived last.
                activity.lastTimestamp=System.currentTimeMillis();
                break;
            case 9:
                // Only the exact string "SUCCESS" counts. Any other reply changes the button
                // label, so the next click navigates back instead of querying again.
                if (!jsonMessage.optString(0, "").equals("SUCCESS"))
                {
                    wxCompleteButton.setText("支付未成功，请稍后再试，点击返回。");
                    return;
                }
                wxCompleteButton.setText("支付成功，正在返回。如未能返回请点击。");
                // The task is posted after 500 ms, so the success label can be seen first.
                new Handler().postDelayed(new QcodepayGoBuyTask(this), 500);
                // Marks the current book as owned.
                MainApp.appConfig.bookIds.add(MainApp.appConfig.bookId);
                // Resetting these ids to -1 means no cached unit or word data matches any book.
                activity.wordListUnitId = -1;
                activity.photosUnitId = -1;
                activity.unitListBookId = -1;
                break;
            case 48:
                int _code = jsonMessage.optInt(0, -1);
                String _codemsg = jsonMessage.optString(1, "");
                // The ALI trade number goes into imageName, which the ALI confirm query reads.
                activity.imageName = jsonMessage.optString(2, "");
                String _qrCode = jsonMessage.optString(3, "");
                if (_code != 0 || !_codemsg.equalsIgnoreCase("success")) return;
                Bitmap _logo = AppUtils.loadLogo(activity, R.drawable.ic_alilogo, 400,400, true);
                Bitmap _bitmap=AppUtils.encodeQrCode(_qrCode,400,400, "UTF-8","H","1", Color.BLACK,getResources().getColor(android.R.color.transparent),_logo,0.2f);
                aliCodeImage.setImageBitmap(_bitmap);
                aliCodeImage.setVisibility(View.VISIBLE);
                aliCodeText.setText("支付宝扫码付款");
                activity.cachedBitmap=_bitmap;
                activity.lastTimestamp=System.currentTimeMillis();
                break;
            case 12:
                // The ALI status reply is accepted as any one of three success strings.
                String msg = jsonMessage.optString(0, "");
                if (!(msg.equals("TRADE_SUCCESS") || msg.equals("TRADE_FINISHED") || msg.equals("SUCCESS")))
                {
                    aliCompleteButton.setText("支付未成功，请稍后再试，点击返回。");
                    return;
                }
                aliCompleteButton.setText("支付成功，正在返回。如未能返回请点击。");
                new Handler().postDelayed(new QcodepayGoBuyTask(this), 500);
                MainApp.appConfig.bookIds.add(MainApp.appConfig.bookId);
                activity.wordListUnitId = -1;
                activity.photosUnitId = -1;
                activity.unitListBookId = -1;
                break;
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        wxCodeImage = rootView.findViewById(R.id.ivWXCode);
        aliCodeImage = rootView.findViewById(R.id.ivALICode);
        wxCompleteButton = rootView.findViewById(R.id.btWXComplete);
        aliCompleteButton = rootView.findViewById(R.id.btAliComplete);
        wxCodeText = rootView.findViewById(R.id.tvWXCode);
        aliCodeText = rootView.findViewById(R.id.tvALICode);
        // Both bitmaps and both trade numbers must be present and less than 5,400,000 ms (90
        // minutes) old; otherwise both codes are requested again.
        long currentTimestamp=System.currentTimeMillis();
        //已生成的付款码在90分钟内直接复用
        if(activity.defaultBitmap!=null&&activity.cachedBitmap!=null&&activity.imageName!=null&&activity.imageName.length()>0&&activity.imagePath!=null&&activity.imagePath.length()>0&&currentTimestamp-activity.lastTimestamp<5400000){
            wxCodeImage.setImageBitmap(activity.defaultBitmap);
            wxCodeImage.setVisibility(View.VISIBLE);
            wxCodeText.setText("微信扫码付款");
            aliCodeImage.setImageBitmap(activity.cachedBitmap);
            aliCodeImage.setVisibility(View.VISIBLE);
            aliCodeText.setText("支付宝扫码付款");
        }
        else{
            Bundle bundle = getArguments();
            // Without arguments there is no price. The early return also skips the button setup
            // below.
            if (bundle == null) return;
            // If the key is missing, 9999 is sent as the price.
            int salePrice = bundle.getInt("saleprice", 9999);
            HashMap<String, String> wxparams = new HashMap<>();
            wxparams.put("bookid", String.valueOf(MainApp.appConfig.bookId));
            wxparams.put("marketid", "C");
            wxparams.put("saleprice", String.valueOf(salePrice));
            // The request is tagged 47, so its reply arrives in onDataReceived as type 47; the ALI
            // request uses 48.
            new HttpTask("https://pay.shop.example/WXpay/getpaycode", 47, wxparams, activity).executeOnExecutor(TaskFragment.executor);
            HashMap<String, String> aliparams = new HashMap<>();
            aliparams.put("bookid", String.valueOf(MainApp.appConfig.bookId));
            aliparams.put("marketid", "C");
            aliparams.put("saleprice", String.valueOf(salePrice));
            new HttpTask("https://pay.shop.example/ALIpay/getpaycode", 48, aliparams, activity).executeOnExecutor(TaskFragment.executor);
            // Hidden until the matching reply arrives, while the text shows the generating
            // message.
            wxCodeImage.setVisibility(View.INVISIBLE);
            aliCodeImage.setVisibility(View.INVISIBLE);
            wxCodeText.setText("正在生成付款码");
            aliCodeText.setText("正在生成付款码");
        }
        // This exact label is what the click listeners compare against to decide whether to query
        // or to navigate.
        wxCompleteButton.setText("完成支付后请点击确认");
        wxCompleteButton.setOnClickListener(new WxConfirmClickListener());
        aliCompleteButton.setText("完成支付后请点击确认");
        aliCompleteButton.setOnClickListener(new AliConfirmClickListener());
    }

    /**
     * Sends the WX status query while the button shows the initial label. Once a result has
     * changed the label, a click navigates to the purchase screen.
     */
    public class WxConfirmClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            Button button = (Button) view;
            if (button.getText().toString().equals("完成支付后请点击确认"))
            {
                // If no trade number has come back yet, there is nothing to query, so only a toast
                // is shown.
                if (activity.imagePath == null || activity.imagePath.length() <= 0)
                    Toast.makeText(activity, "没有付款信息。", Toast.LENGTH_LONG).show();
                else
                {
                    HashMap<String, String> map = StringUtils.singletonMap("marketid", "C");
                    map.put("tradeno", activity.imagePath);
                    map.put("bookid", String.valueOf(MainApp.appConfig.bookId));
                    new HttpTask("https://pay.shop.example/WXpay/querypay", 9, map, activity).executeOnExecutor(TaskFragment.executor);
                }
            }
            else activity.navController.navigate(R.id.navigation_gobuy);
        }
    }

    /**
     * Same as the WX listener, but it uses imageName as the trade number and request type 12.
     */
    public class AliConfirmClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            Button button = (Button) view;
            if (button.getText().toString().equals("完成支付后请点击确认"))
            {
                if (activity.imageName == null || activity.imageName.length() <= 0)
                    Toast.makeText(activity, "没有付款信息。", Toast.LENGTH_LONG).show();
                else
                {
                    HashMap<String, String> map = StringUtils.singletonMap("marketid", "C");
                    map.put("tradeno", activity.imageName);
                    map.put("bookid", String.valueOf(MainApp.appConfig.bookId));
                    new HttpTask("https://pay.shop.example/ALIpay/querypay", 12, map, activity).executeOnExecutor(TaskFragment.executor);
                }
            }
            else activity.navController.navigate(R.id.navigation_gobuy);
        }
    }
}
