/*
 * Shows the purchase screen for the book chosen in MainApp.appConfig and starts in-app payment for
 * it. onViewCreated binds the views, wires the four buttons and requests the book details, which
 * come back through onDataReceived with retCode 5 and fill the prices and the detail table. The
 * WeChat and Alipay buttons send order requests whose replies return through onDataReceived
 * (retCode 6 or 10), which either launches the WeChat SDK request or runs PayCallbackRunnable with
 * AlipayResultHandler. salePrice and oldPriceText are written by the detail response and read
 * later by the click listeners and onResume, while appConfig holds the book id, trade number and
 * purchased state.
 */
package com.cysaren.pzdd.columns;

import static app.strings.StringUtils.concatTwo;
import static app.strings.StringUtils.newBuilderOf;
import static app.strings.StringUtils.singletonMap;

import app.nav.splash.BookSelectDialog;
import app.findpay.listeners.ShowAliPayButtonRunnable;
import app.findpay.listeners.ShowWxPayButtonRunnable;
import app.findpay.listeners.PayCallbackRunnable;
import app.findpay.listeners.ShowCodePayButtonRunnable;
import app.helper.HttpTask;
import app.video.TaskFragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class goBuyFragment extends TaskFragment {
	/**
	 * Formatted original-price label such as "原价：19.99"; it stays empty from onViewCreated until
	 * the detail response arrives.
	 */
	public String oldPriceText;
	/**
	 * Sale price in cents from the detail response; it is 0 until that response arrives, and that
	 * value would then be sent with a payment request.
	 */
	public int salePrice;
	public TextView bookDetailView;
	public TextView oldPriceView;
	public Button wxPayButton;
	public Button aliPayButton;
	public Button codePayButton;
	public Button useCodeButton;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		label = "Gobuy"; layoutId = R.layout.fragment_gobuy;
		return inflater.inflate(R.layout.fragment_gobuy, container, false);
	}

	@Override
	public void onDataReceived(int retCode, String status, JSONArray result, String userData, byte[] dataBuffer) {
		if (retCode == 5) {
			// A missing or zero flag opens the book selection dialog and navigates to the unit
			// screen, but the rest of the response is still applied to the views below.
			int bookFound = result.optInt(0, 0);
			if (bookFound == 0) {
				new BookSelectDialog(activity).show();
				activity.navController.navigate(R.id.navigation_pzunit);
			}
			// Missing prices default to 9999 cents, so they would show as ￥99.99.
			int tagPrice = result.optInt(1, 9999);//标价
			salePrice = result.optInt(2, 9999);//售价
			String bookName = result.optString(3, "");
			String bookDetail = result.optString(4, "");
			int payPrice = result.optInt(5, -1);
			String payTime = result.optString(6, "");
			String expiry = result.optString(7, "");
			bookDetailView.setText(Html.fromHtml(bookName));
			// Prices are in cents; the last two digits become the decimal part
			StringBuilder oldPriceBuilder;
			// The string split needs at least three digits, hence the two cases: 1999 gives
			// "1999", then "原价：19." plus "99"; 5 becomes "105", and its last two digits give
			// "原价：0.05".
			if (tagPrice >= 100) {
				oldPriceText = String.valueOf(tagPrice);
				oldPriceBuilder = newBuilderOf("原价：").append(oldPriceText.substring(0, oldPriceText.length() - 2)).append(".");
			}
			else {
				oldPriceText = String.valueOf(tagPrice + 100);
				oldPriceBuilder = newBuilderOf("原价：0.");
			}
			oldPriceText = oldPriceBuilder.append(oldPriceText.substring(oldPriceText.length() - 2)).toString();
			TableLayout detailTable = rootView.findViewById(R.id.tbContentlist);
			String[] detailLines;
			TextView salePriceView = rootView.findViewById(R.id.tvNewprice);
			// In the purchased case the detail table lists the amount paid, payment time and
			// expiry instead of the book's own detail lines.
			if (MainApp.appConfig.hasSelectedBook()) {
				oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				oldPriceView.setText("本书您已购买");
				salePriceView.setVisibility(View.INVISIBLE);
				String bktip;
				// A missing payPrice defaults to -1 and shows as ￥0.00; otherwise the same cents
				// formatting applies, for example 50 becomes "150" and then "￥0.50".
				if (payPrice >= 0) {
					if (payPrice < 100) {
						bktip = String.valueOf(payPrice + 100);
						bktip = newBuilderOf("￥0.").append(bktip.substring(bktip.length() - 2)).toString();
					}
					else {
						bktip = String.valueOf(payPrice);
						bktip = newBuilderOf("￥").append(bktip.substring(0, bktip.length() - 2)).append(".").append(bktip.substring(bktip.length() - 2)).toString();
					}
				}
				else
					bktip = "￥0.00";
				detailLines = new String[]{concatTwo("支付金额：", bktip), concatTwo("支付时间：", payTime), concatTwo("有效日期：", expiry)};
			}
			else {
				// The struck-through original price appears only when it exceeds the sale price by
				// more than 50 cents: 1999 against 1900 shows it (1999 > 1950), but 1999 against
				// 1980 hides it (1999 is not above 2030).
				if (tagPrice > salePrice + 50) {
					oldPriceView.getPaint().setFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					oldPriceView.setText(oldPriceText);
					oldPriceView.setVisibility(View.VISIBLE);
				}
				else
					oldPriceView.setVisibility(View.GONE);
				salePriceView.setVisibility(View.VISIBLE);
				String bktip;
				if (salePrice >= 100) {
					bktip = String.valueOf(salePrice);
					bktip = newBuilderOf("￥").append(bktip.substring(0, bktip.length() - 2)).append(".").append(bktip.substring(bktip.length() - 2)).toString();
				}
				else {
					bktip = String.valueOf(salePrice + 100);
					bktip = newBuilderOf("￥0.").append(bktip.substring(bktip.length() - 2)).toString();
				}
				salePriceView.setText(bktip);
				// The detail text is split on CRLF only; empty pieces, such as those from
				// consecutive line breaks, are skipped by the length check below.
				detailLines = bookDetail.split("\r\n");
			}

			// Each non-empty line becomes a one-cell row with a 20dp indicator icon to its left;
			// rows are appended to whatever the table already holds.
			for (String flag : detailLines) {
				if (flag.length() > 0) {
					TableRow flTableRow = new TableRow(activity);
					TextView flTextView = new TextView(activity);
					flTextView.setLineSpacing(0f, 1.2f);
					flTextView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
					flTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
					flTextView.setText(flag);
					flTextView.setTextColor(getResources().getColor(R.color.colorAndroidText));
					Drawable flDrawable = getResources().getDrawable(R.drawable.ic_indicator);
					flDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
					flTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
					flTextView.setCompoundDrawables(flDrawable, null, null, null);
					flTableRow.addView(flTextView); detailTable.addView(flTableRow);
				}
			}
			return;
		}
		// Both codes take the same path: the trade number is kept in the shared config, and the
		// order string goes with the handler to PayCallbackRunnable on a new thread; the result
		// comes back as a message to AlipayResultHandler.
		if (retCode == 10 || retCode == 11) {//支付宝
			AlipayResultHandler pyHandler = new AlipayResultHandler();
			MainApp.appConfig.tradeNo = result.optString(0, "");
			String payString = result.optString(1, "");
			PayCallbackRunnable payRunnable = new PayCallbackRunnable(this, payString, pyHandler);
			new Thread(payRunnable).start();  return;
		}
		// The payload is used only when element 0 is 0 and element 1 is exactly "success";
		// otherwise nothing is shown to the user.
		if (retCode == 6 || retCode == 8) {
			int respCode = result.optInt(0, -1);
			String statusString = result.optString(1, "");
			if (respCode == 0 && statusString.equals("success")) {
				MainApp.appConfig.tradeNo = result.optString(2, "");
				JSONObject payJSONObject = result.optJSONObject(3);
				if (payJSONObject != null) {
					String reasonText;
					// An absent return_code or result_code counts as SUCCESS, so only an explicit
					// other value leads to the error toast.
					if (payJSONObject.optString("return_code", "SUCCESS").equals("SUCCESS")) {
						if (payJSONObject.optString("result_code", "SUCCESS").equals("SUCCESS")) {
							String appid = payJSONObject.optString("appid");
							String noncestr = payJSONObject.optString("noncestr");
							String thispackage = payJSONObject.optString("package");
							String partnerid = payJSONObject.optString("partnerid");
							String prepayid = payJSONObject.optString("prepayid");
							String timestamp = payJSONObject.optString("timestamp");
							String sign = payJSONObject.optString("sign");
							IWXAPI iwxapi = WXAPIFactory.createWXAPI(activity, appid);
							// The app is registered before the install check, and a missing WeChat
							// app stops the request after the trade number is already stored.
							iwxapi.registerApp(appid);
							if (!iwxapi.isWXAppInstalled()) {
								Toast.makeText(activity, "您尚未安装微信，请安装微信后再试。", Toast.LENGTH_LONG).show();
								return;
							}
							// Every field of the request is copied unchanged from the server
							// payload, including the signature; sendReq hands it to the installed
							// WeChat app.
							PayReq payReq = new PayReq();
							payReq.appId = appid;//APP_ID
							payReq.nonceStr = noncestr;
							payReq.packageValue = thispackage;
							payReq.partnerId = partnerid;
							payReq.prepayId = prepayid;
							payReq.timeStamp = timestamp;
							payReq.sign = sign;
							iwxapi.sendReq(payReq);
							return;
						}
						else
							reasonText = payJSONObject.optString("err_code_des", "微信支付失败。");
					}
					else
						reasonText = payJSONObject.optString("return_msg", "微信支付调用返回错误。");
					Toast.makeText(activity, reasonText, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Leaving the screen with the book marked as purchased sends a book-info request with
		// retCode 65 and the same marketid "C" that the payment requests use.
		if (MainApp.appConfig.hasSelectedBook()) {
			HashMap<String, String> fields = new HashMap<>();
			fields.put("bookid", String.valueOf(MainApp.appConfig.bookId));
			fields.put("marketid", "C");
			(new HttpTask("https://app.bookstore.example/bookdata/getbookinfo", 65, fields, activity)).executeOnExecutor(executor);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The purchased state hides all four buttons with INVISIBLE, which keeps their layout
		// space.
		if (MainApp.appConfig.hasSelectedBook()) {
			oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			oldPriceView.setText("本书您已购买");
			wxPayButton.setVisibility(View.INVISIBLE);
			aliPayButton.setVisibility(View.INVISIBLE);
			codePayButton.setVisibility(View.INVISIBLE);
			useCodeButton.setVisibility(View.INVISIBLE);
			// A purchased book clears the book ids of the loaded word units, unit list and dictation units.
			activity.wordUnitsBookId = -1; activity.unitListBookId = -1; activity.dictationBookId = -1;
		}
		else {
			// The strike-through is set again because the purchased branch above and
			// onDataReceived can clear it; before the detail response oldPriceText is "", so the
			// label is empty.
			oldPriceView.getPaint().setFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			oldPriceView.setText(oldPriceText);
			wxPayButton.setVisibility(View.VISIBLE);
			aliPayButton.setVisibility(View.VISIBLE);
			codePayButton.setVisibility(View.VISIBLE);
			useCodeButton.setVisibility(View.VISIBLE);
			useCodeButton.setText("使用验证码");
		}
		// Posting shows the payment buttons after the buttons have been laid out.
		wxPayButton.post(new ShowWxPayButtonRunnable(this));
		aliPayButton.post(new ShowAliPayButtonRunnable(this));
		codePayButton.post(new ShowCodePayButtonRunnable(this));
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		HashMap<String, String> fields = new HashMap<>();
		fields.put("bookid", String.valueOf(MainApp.appConfig.bookId));
		(new HttpTask("https://app.bookstore.example/bookdata/bookdetail", 5, fields, activity)).executeOnExecutor(executor);
		super.onViewCreated(view, savedInstanceState);
		bookDetailView = rootView.findViewById(R.id.tvBookDetail);
		// The cover is read from the book's folder under the app files directory; if no file can
		// be decoded, the bitmap is null and the image view shows nothing.
		Bitmap navBookFaceBitmap = BitmapFactory.decodeFile(MainApp.filesDirPath + "/" + MainApp.appConfig.bookId + "/curbooface.png");
		((ImageView) rootView.findViewById(R.id.ivBookface)).setImageBitmap(navBookFaceBitmap);
		((TextView) rootView.findViewById(R.id.tvBuybook)).setText(MainApp.appConfig.bookName);
		((TextView) rootView.findViewById(R.id.tvBuybooksub)).setText((MainApp.appConfig.gradeName + MainApp.appConfig.semesterName));
		oldPriceText = "";
		oldPriceView = rootView.findViewById(R.id.tvOldprice);
		oldPriceView.getPaint().setFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		wxPayButton = rootView.findViewById(R.id.btWXBuy);
		aliPayButton = rootView.findViewById(R.id.btAliBuy);
		codePayButton = rootView.findViewById(R.id.btCodePay);
		useCodeButton = rootView.findViewById(R.id.btUseCode);
		wxPayButton.setText("微信支付");
		wxPayButton.setOnClickListener(new WxPayClickListener());
		aliPayButton.setText("支付宝支付");
		aliPayButton.setOnClickListener(new AliPayClickListener());
		codePayButton.setText("扫码支付");
		codePayButton.setOnClickListener(new QrPayClickListener());
		useCodeButton.setText("使用验证码");
		useCodeButton.setOnClickListener(new UseCodeClickListener());
	}

	@SuppressLint("HandlerLeak")
	public class AlipayResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Only messages with what equal to 1 are handled; others are ignored.
			if (msg.what == 1) {
				@SuppressWarnings("unchecked")
				Map<String, String> payResult = (Map<String, String>) msg.obj;
				String payStatus = null;
				// Only the resultStatus value is kept; a null map leaves it null, and the result
				// screen then receives a null RESULT.
				if (payResult != null) {
					Set<String> keySet = payResult.keySet();
					for (String key : keySet) {
						if (TextUtils.equals(key, "resultStatus"))
							payStatus = payResult.get(key);
						else if (TextUtils.equals(key, "result") || TextUtils.equals(key, "memo"))
							payResult.get(key);
					}
				}
				Bundle bundle = new Bundle();
				bundle.putString("RESULT", payStatus);
				bundle.putInt("FROM", 0);
				// FROM 0 is passed with the status to the result screen.
				activity.navController.navigate(R.id.navigation_alipayresult, bundle);
			}
		}
	}

	public class WxPayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Buying again is blocked locally when the book is already marked as purchased, so no
			// request is sent.
			if (MainApp.appConfig.hasSelectedBook()) {
				Toast.makeText(activity, "本用户已经购买此书，请勿重复购买。", Toast.LENGTH_SHORT).show();
				return;
			}
			// The order request carries the market id, book id and the sale price in cents; its
			// reply returns to onDataReceived as retCode 6.
			HashMap<String, String> fields = singletonMap("marketid", "C");
			fields.put("bookid", String.valueOf(MainApp.appConfig.bookId));
			fields.put("saleprice", String.valueOf(salePrice));
			(new HttpTask("https://app.bookstore.example/WXpay/wxreqpay", 6, fields, activity)).executeOnExecutor(executor);
		}
	}

	public class AliPayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (MainApp.appConfig.hasSelectedBook()) {
				Toast.makeText(activity, "本用户已经购买此书，请勿重复购买。", Toast.LENGTH_SHORT).show();
				return;
			}
			// Same fields as the WeChat order; the reply returns as retCode 10 and goes through
			// the Alipay branch of onDataReceived.
			HashMap<String, String> fields = singletonMap("marketid", "C");
			fields.put("bookid", String.valueOf(MainApp.appConfig.bookId));
			fields.put("saleprice", String.valueOf(salePrice));
			(new HttpTask("https://app.bookstore.example/ALIpay/alireqpay", 10, fields, activity)).executeOnExecutor(executor);
		}
	}

	public class QrPayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Bundle bundle = new Bundle();
			// The sale price is passed in cents, unformatted, to the QR payment screen.
			bundle.putInt("saleprice", salePrice);
			activity.navController.navigate(R.id.navigation_qcodepay, bundle);
		}
	}

	public class UseCodeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Navigates to the verification-code screen with no arguments.
			activity.navController.navigate(R.id.navigation_hasqcode);
		}
	}
}
