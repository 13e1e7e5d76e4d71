/*
 * Shows the user's order history as a table and routes payment replies to the matching payment
 * flow. onViewCreated shows a waiting popup and starts an HTTP request with id 7. onDataReceived
 * receives that reply, rebuilds orderTable row by row, sets the title and dismisses the popup.
 * Replies with ids 6 and 8 turn a payment object into a WeChat PayReq, while ids 10 and 11 hand a
 * pay string to PayResultRunnable on a new thread, whose message comes back through
 * PayResultHandler and can open a result screen. Cover images are read from a per-book folder
 * under MainApp.filesDirPath, or fetched with Glide and written there by ImageSaveListener.
 */
package com.cysaren.pzdd.columns;

import app.findpay.listeners.PayResultRunnable;
import app.findpay.listeners.ResumePayClickListener;
import app.video.TaskFragment;
import app.helper.HttpTask;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HisOrder extends TaskFragment {

    /**
     * Table that onDataReceived clears and refills on every id 7 reply; it is looked up in
     * onViewCreated.
     */
    public TableLayout orderTable;

    /**
     * label and layoutId are set before inflating. The layout inflated is the same one
     * stored in layoutId.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "HisOrder";
        layoutId = R.layout.fragment_hisorder;

        return inflater.inflate(R.layout.fragment_hisorder, container, false);
    }

    /**
     * Dispatches on the request id in aid, and ids other than 6, 7, 8, 10 and 11 are ignored.
     * jsonArray is read without a null check, so every handled reply must carry an array.
     */
    @SuppressLint("RtlHardcoded")
    @Override
    public void onDataReceived(int aid, String reply, JSONArray jsonArray, String info, byte[] bytes) {
        if (aid == 6 || aid == 8) {
            // The opt getters return -1 and "" for missing slots, so a short or malformed array
            // fails the success check below rather than throwing.
            int nResult = jsonArray.optInt(0, -1);
            String reqResult = jsonArray.optString(1, "");
            // Expected reply shape is [status, "success", tradeNo, payment object]. Any other status
            // or text is ignored without a message.
            if (nResult == 0 && reqResult.equals("success")) {
                // The trade number is stored in the shared MainApp.appConfig as soon as the reply
                // reports success, before any payment object is checked, so it is set even if no
                // pay request is sent.
                MainApp.appConfig.tradeNo = jsonArray.optString(2, "");
                JSONObject jsonObject = jsonArray.optJSONObject(3);
                if (jsonObject != null) {
                    // A missing return_code or result_code defaults to SUCCESS, so only an
                    // explicit other value shows an error. That toast uses err_code_des or
                    // return_msg and falls back to fixed text when those are absent.
                    String strRet = jsonObject.optString("return_code", "SUCCESS");
                    if (strRet.equals("SUCCESS")) {
                        strRet = jsonObject.optString("result_code", "SUCCESS");
                        if (strRet.equals("SUCCESS")) {
                            String appId = jsonObject.optString("appid");
                            String nonceStr = jsonObject.optString("noncestr");
                            String packageValue = jsonObject.optString("package");
                            String partnerId = jsonObject.optString("partnerid");
                            String prepayId = jsonObject.optString("prepayid");
                            String timeStamp = jsonObject.optString("timestamp");
                            String sign = jsonObject.optString("sign");
                            // The API handle is created and registered with the appid taken from
                            // the reply itself. If the WeChat app is not installed, a toast asks
                            // the user to install it and no request is sent.
                            IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
                            api.registerApp(appId);
                            if (api.isWXAppInstalled()) {
                                // Every PayReq field, including the signature, is copied unchanged
                                // as a string from the reply object.
                                PayReq request = new PayReq();
                                request.appId = appId;
                                request.partnerId = partnerId;
                                request.prepayId = prepayId;
                                request.nonceStr = nonceStr;
                                request.timeStamp = timeStamp;
                                request.packageValue = packageValue;
                                request.sign = sign;
                                api.sendReq(request);
                            } else {
                                Toast.makeText(activity, "您尚未安装微信，请安装微信后再试。", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            strRet = jsonObject.optString("err_code_des", "微信支付失败。");
                            Toast.makeText(activity, strRet, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        strRet = jsonObject.optString("return_msg", "微信支付调用返回错误。");
                        Toast.makeText(activity, strRet, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (aid == 10 || aid == 11) {
            // Here the reply shape is [tradeNo, pay string].
            MainApp.appConfig.tradeNo = jsonArray.optString(0, "");
            // The handler is created here, on the thread running onDataReceived, so messages that
            // the worker thread posts to it are handled on this thread's looper and not on the
            // worker.
            final PayResultHandler mHandler = new PayResultHandler();
            final String payString = jsonArray.optString(1, "");
            // The pay string is processed off this thread by PayResultRunnable, which is given
            // this fragment and the handler.
            Thread thread = new Thread(new PayResultRunnable(this, payString, mHandler));
            thread.start();
        } else if (aid == 7) {
            // Old rows are removed first, so a repeated reply replaces the list instead of
            // appending to it.
            orderTable.removeAllViews();
            try {
                // Each element must itself be a JSON array. getJSONArray throws otherwise, and the
                // catch below then ends the loop, keeping the rows built so far and skipping the
                // title update.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray addInfo = jsonArray.getJSONArray(i);
                    // Fields are read by position: 0 order id, 1 order state, 2 book name, 3
                    // units, 4 amount paid, 5 order time, 6 result text, 7 cover file name, 8
                    // cover URL, 9 book id, 10 subtitle.
                    int nOrderid = addInfo.optInt(0, 0);
                    int nOrderstate = addInfo.optInt(1, -1);
                    String strBookName = addInfo.optString(2, "");
                    String strUnits = addInfo.optString(3, "");
                    int nRealPay = addInfo.optInt(4, -1);
                    String strOrderTime = addInfo.optString(5, "");
                    String strResult = addInfo.optString(6, "");
                    String coverName = addInfo.optString(7, "");
                    String coverUrl = addInfo.optString(8, "");
                    int nBookId = addInfo.optInt(9, 0);
                    String strSubtitle = addInfo.optString(10, "");

                    // Covers are kept per book under filesDirPath/book<id>/face/. If that folder
                    // cannot be created, the whole order row is skipped, not only its image.
                    String coverDirPath = MainApp.filesDirPath + "/book" + nBookId + "/face/";
                    File coverDir = new File(coverDirPath);
                    if (!coverDir.exists()) {
                        if (!coverDir.mkdirs()) continue;
                    }
                    // The row divides its width by layout weights 18, 7, 7 and 5 (37 in total)
                    // between the cover-and-title block, the price, the time and the button. Each
                    // of these has width 0, so only the weights decide the split.
                    TableRow.LayoutParams params;
                    TableRow row = new TableRow(activity);
                    TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams();
                    layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp1), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    row.setLayoutParams(layoutParams);
                    row.setBackgroundResource(R.drawable.shape_white_corner);
                    row.setGravity(Gravity.CENTER);

                    LinearLayout subRow = new LinearLayout(activity);
                    subRow.setOrientation(LinearLayout.HORIZONTAL);
                    subRow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    subRow.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    params = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 18.0f);
                    params.gravity = Gravity.CENTER;
                    subRow.setLayoutParams(params);
                    ImageView imageView = new ImageView(activity);
                    LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp32), getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                    subParams.gravity = Gravity.CENTER;
                    subParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                    imageView.setLayoutParams(subParams);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    // Glide shows img_default while loading or for a null model and
                    // img_load_failure on error, and rounds the corners with a 10-pixel radius.
                    RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(10))
                            .placeholder(R.drawable.img_default)
                            .fallback(R.drawable.img_default)
                            .error(R.drawable.img_load_failure);
                    String faceImg = coverDirPath + coverName;
                    // The joined path must resolve strictly inside coverDir. A cover name such as
                    // "../x", or an empty name, which resolves to the folder itself, clears
                    // faceImg. The cover is then always downloaded and never saved, because
                    // ImageSaveListener skips paths of three characters or fewer.
                    if (!isInsideFolder(coverDir, new File(faceImg))) faceImg = "";
                    boolean needsDownload = true;
                    File cachedCover = new File(faceImg);
                    // A cached file is used only if it is a regular file with a length above zero.
                    // A zero-length file leads to a new download.
                    if (cachedCover.exists() && cachedCover.isFile()) {
                        if (cachedCover.length() > 0) needsDownload = false;
                    }
                    if (!needsDownload) {
                        imageView.setImageURI(Uri.fromFile(cachedCover));
                    } else {
                        // Glide's own disk cache is turned off, so the PNG that ImageSaveListener
                        // writes to faceImg is the only copy checked on the next load.
                        Glide.with(this).load(coverUrl).apply(options).diskCacheStrategy(DiskCacheStrategy.NONE)
                                .listener(new ImageSaveListener(faceImg)).into(imageView);
                    }
                    subRow.addView(imageView);

                    // Name and details are joined by "\r\n", which is two characters, so the
                    // second span starts at strBookName.length() + 2. For the name "ABC",
                    // characters 0 to 3 are 1.2x and black, and the rest, from index 5, is 0.8x
                    // and gray.
                    String strInfo = strBookName + "\r\n" + strUnits + strSubtitle;
                    SpannableString spannableString = new SpannableString(strInfo);
                    RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.2f);
                    spannableString.setSpan(relativeSizeSpan, 0, strBookName.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
                    ForegroundColorSpan span = new ForegroundColorSpan(Color.BLACK);
                    spannableString.setSpan(span, 0, strBookName.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
                    relativeSizeSpan = new RelativeSizeSpan(0.8f);
                    spannableString.setSpan(relativeSizeSpan, strBookName.length() + 2, strInfo.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
                    span = new ForegroundColorSpan(Color.GRAY);
                    spannableString.setSpan(span, strBookName.length() + 2, strInfo.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
                    TextView textView = new TextView(activity);
                    textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    textView.setTextColor(Color.BLACK);
                    textView.setLineSpacing(0, 1.2f);
                    textView.setText(spannableString);

                    subRow.addView(textView);
                    row.addView(subRow);

                    textView = new TextView(activity);
                    textView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    textView.setGravity(Gravity.CENTER);
                    // the paid amount is given in cents
                    String strPrice;
                    // Amounts of 100 or more put a point before the last two digits, so 1234
                    // becomes "￥12.34". Smaller amounts get 100 added so the string always has two
                    // trailing digits: 5 becomes "105" and then "￥0.05", and 42 becomes "￥0.42".
                    if (nRealPay >= 100) {
                        strPrice = String.valueOf(nRealPay);
                        strPrice = "￥" + strPrice.substring(0, strPrice.length() - 2) + "." + strPrice.substring(strPrice.length() - 2);
                    } else {
                        strPrice = String.valueOf(nRealPay + 100);
                        strPrice = "￥0." + strPrice.substring(strPrice.length() - 2);
                    }
                    textView.setText(strPrice);
                    textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    textView.setTextSize(getResources().getDimensionPixelSize(R.dimen.App_size_dp6));
                    params = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 7.0f);
                    textView.setLayoutParams(params);
                    row.addView(textView);

                    textView = new TextView(activity);
                    textView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    textView.setGravity(Gravity.CENTER);
                    textView.setText(strOrderTime);
                    textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    textView.setTextSize(getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                    params = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 7.0f);
                    textView.setLayoutParams(params);
                    row.addView(textView);
                    Button btnPay = new Button(activity);
                    btnPay.setMinHeight(0);
                    btnPay.setMinimumHeight(0);
                    btnPay.setMinWidth(0);
                    btnPay.setMinimumWidth(0);
                    btnPay.setTextColor(Color.WHITE);
                    // Any of the three success codes marks the order as paid (已支付). The button is
                    // disabled, and instead the whole row opens the book-switch dialog through
                    // OrderSwitchClickListener.
                    if (strResult.equals("SUCCESS") || strResult.equals("TRADE_SUCCESS") || strResult.equals("TRADE_FINISHED")) {
                        btnPay.setText("已支付");
                        btnPay.setBackgroundResource(R.drawable.shape_button_dis);
                        btnPay.setEnabled(false);
                        row.setOnClickListener(new OrderSwitchClickListener(this, strBookName, strUnits, strSubtitle, nBookId));
                    } else if (strResult.equals("GOPAY")) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        boolean bValid = true;
                        // The order time must be in the form yyyy-MM-dd HH:mm:ss and is read in
                        // the device's default time zone. A parse error throws ParseException, and
                        // the outer catch then ends the loop.
                        Date date = simpleDateFormat.parse(strOrderTime);
                        if (date != null) {
                            long current = System.currentTimeMillis();
                            // an unpaid order can still be paid within 100 minutes
                            if (date.getTime() + 100 * 60 * 1000 > current) {
                                // Inside the window of 6,000,000 ms, so that an order placed at
                                // 10:00:00 stays payable until just before 11:40:00, states 2 and
                                // 3 still count as expired. State 1 gets one button style and
                                // every other state gets the other. The click listener receives
                                // the order id and state.
                                if (nOrderstate != 2 && nOrderstate != 3) {
                                    btnPay.setText("去支付");
                                    if (nOrderstate == 1)
                                        btnPay.setBackgroundResource(R.drawable.shape_button_aliu);
                                    else btnPay.setBackgroundResource(R.drawable.shape_button_wxu);
                                    btnPay.setOnClickListener(new ResumePayClickListener(this, nOrderid, nOrderstate));
                                    bValid = false;
                                }
                            }
                        }
                        if (bValid) {
                            btnPay.setText("已失效");
                            btnPay.setBackgroundResource(R.drawable.shape_button_fail);
                            btnPay.setEnabled(false);
                        }
                    } else {
                        // Any other result text, including an empty one, is shown as 支付失败 (payment
                        // failed) with a disabled button.
                        btnPay.setText("支付失败");
                        btnPay.setBackgroundResource(R.drawable.shape_button_fail);
                        btnPay.setEnabled(false);
                    }
                    btnPay.setTextSize(getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                    btnPay.setGravity(Gravity.CENTER);
                    btnPay.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                    params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 5.0f);
                    params.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                    btnPay.setLayoutParams(params);
                    row.addView(btnPay);

                    orderTable.addView(row);
                }
                // The title is set only after all rows are built. An empty reply array shows the
                // no-orders message instead of the 订单记录 heading.
                TextView titleView = rootView.findViewById(R.id.tvOrderlistTitle);
                if (jsonArray.length() <= 0) {
                    titleView.setText("您还没有任何订单记录。");
                } else {
                    titleView.setText("订单记录");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The waiting popup from onViewCreated is dismissed outside the try block, so it
            // closes even when building the rows throws.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first. A
     * separator is appended to the base, so a sibling such as face2 is not taken as inside face,
     * and the folder itself does not count as inside. An IOException while resolving returns
     * false.
     */
    private static boolean isInsideFolder(File folder, File target) {
        try {
            String base = folder.getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Acts only on messages whose what is 1 and whose obj is a Map of strings or null. The
     * resultStatus value is passed as RESULT, with FROM set to 1, to the result destination. A
     * null map still navigates, with a null RESULT.
     */
    @SuppressLint("HandlerLeak")
    public class PayResultHandler extends Handler {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 1) {
                String resultStatus = null;
                String resultInfo = "";
                @SuppressWarnings("unchecked")
                Map<String, String> map = (Map<String, String>) msg.obj;
                if (map != null) {
                    for (String key : map.keySet()) {
                        if (TextUtils.equals(key, "resultStatus")) {
                            resultStatus = map.get(key);
                        } else if (TextUtils.equals(key, "result")
                                || TextUtils.equals(key, "memo")) {
                            resultInfo = map.get(key);
                        }
                    }
                }

                Bundle bundle = new Bundle();
                bundle.putString("RESULT", resultStatus);
                bundle.putInt("FROM", 1);
                activity.navController.navigate(R.id.navigation_alipayresult, bundle);

            }
        }
    }

    /**
     * Glide listener that keeps a downloaded cover as a PNG at filePath. Both callbacks return
     * false, so Glide still places the image, or the error drawable, in the target.
     */
    public class ImageSaveListener implements RequestListener {
        public String filePath;

        public ImageSaveListener(String path) {
            filePath = path;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            Drawable drawable = (Drawable) resource;

            // The drawable is drawn at its intrinsic size onto a new ARGB_8888 bitmap, which is
            // then written to the file.
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);

            // Paths of three characters or fewer, such as the empty path set for an unusable cover
            // name, are not written.
            if (filePath.length() > 3) {
                File saveFile = new File(filePath);//filePath为存储路径
                try {
                    FileOutputStream out = new FileOutputStream(saveFile);
                    // PNG is lossless, so the quality argument of 100 does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    // A write failure is printed and ignored, and the image on screen is not
                    // affected.
                    e.printStackTrace();
                }
            }

            return false;
        }
    }

    /**
     * Dismisses a popup that is still showing when the view goes away, for example when the order
     * reply has not arrived yet.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The popup is focusable and centred on the activity's decor view. It stays up until the
        // id 7 reply is handled or the view is destroyed.
        popupWindow = new PopupWindow();

        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);

        popupWindow.setFocusable(true);

        View contentView = View.inflate(this.getActivity(), R.layout.popwindow_waiting, null);
        popupWindow.setContentView(contentView);

        popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        HashMap<String, String> params = new HashMap<>();
        // The order list is requested with an empty parameter map and id 7 on the static
        // TaskFragment.executor. The reply arrives in onDataReceived.
        new HttpTask("https://server.example/bookdata/getordersurl", 7, params, activity).executeOnExecutor(TaskFragment.executor);

        super.onViewCreated(view, savedInstanceState);

        // orderTable is looked up from rootView after super.onViewCreated and is made visible
        // before any rows arrive.
        orderTable = rootView.findViewById(R.id.tbOrderList);
        orderTable.setVisibility(View.VISIBLE);
    }

}
