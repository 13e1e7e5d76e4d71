/*
 * Builds a modal message dialog from the dialog_infor layout and wires its OK, cancel and close
 * controls back to this object. The mode chosen at construction decides the content. Mode 3 swaps
 * the HTML text for an input box, modes 4 and 11 add a picture above the text, and the buttons are
 * relabelled. show sizes and displays the window. Any click dismisses it and passes a result code,
 * the mode and the input text to the callback.
 */
package app.helper;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;

public class InfoDialog implements View.OnClickListener {

    public Dialog dialog;
    public EditText input;
    public View view;
    //窗口模式，3显示输入框，4和11显示图片
    public int mode;
    public ResultCallback listener;

    @SuppressLint("InflateParams")
    public InfoDialog(Context context, String infoStr, String titleStr, int mode,
                      ResultCallback listener) {
        this.listener = listener;
        this.mode = mode;
        dialog = new Dialog(context, R.style.DialogTools);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_infor,null);
        TextView infoView = view.findViewById(R.id.tvDetail);
        TextView titleView = view.findViewById(R.id.tvTitle);
        input = view.findViewById(R.id.edText);
        Button okBut = view.findViewById(R.id.btOK);
        Button cancelBut = view.findViewById(R.id.btCancel);
        TextView closeView = view.findViewById(R.id.tvClose);
        okBut.setOnClickListener(this);
        cancelBut.setOnClickListener(this);
        closeView.setOnClickListener(this);
        // infoStr is parsed as HTML, so tags in it are rendered rather than shown.
        infoView.setText(Html.fromHtml(infoStr));
        titleView.setText(titleStr);
        // Only mode 3 shows the edit box. In every other mode it is hidden, but onClick still
        // reads its text.
        if (mode == 3){
            infoView.setVisibility(View.GONE);
            input.setHint("请填写文本");
        }else {
            input.setVisibility(View.GONE);
        }
        if(mode ==4 ){
            // Uses the head image held by MainApp.appConfig, scaled to a square of the
            // App_size_dp144 dimension.
            BitmapDrawable headImageDrawable = new BitmapDrawable(context.getResources(),MainApp.appConfig.headImage);
            // The head image is drawn square at the App_size_dp144 dimension, in pixels.
            int headImageSize = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp144);
            headImageDrawable.setBounds(0, 0, headImageSize, headImageSize);
            infoView.setCompoundDrawables(null, headImageDrawable, null, null);
            // Modes 4 and 11 relabel the buttons for taking a photo or picking from the album. The
            // result codes stay 1 for OK and 0 for cancel.
            okBut.setText("拍照");
            cancelBut.setText("相册");
        }else if(mode == 11){
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_text);
            // Bounds are given in raw pixels, 300 wide by 400 high, so the size does not scale
            // with screen density.
            drawable.setBounds(0, 0, 300, 400);
            infoView.setCompoundDrawables(null, drawable, null, null);
            okBut.setText("拍照");
            cancelBut.setText("相册");
        }
        else{
            okBut.setText("确认");
            cancelBut.setText("取消");
        }

    }

    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(view);
            //set width and height of dialog
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), LinearLayout.LayoutParams.WRAP_CONTENT);
            dialog.setCancelable(true);          //按返回键可取消对话框
            dialog.getWindow().setDimAmount(0.6f);
            dialog.show();
        }
    }

    @Override
    public void onClick(View vw) {
        // Any other view id keeps the default of 2, the same code the close text sends.
        int result = 2;//默认无操作
        if (vw.getId() == R.id.btOK) {
            result = 1;
        } else if (vw.getId() == R.id.btCancel) {
            result = 0;
        }else if (vw.getId() == R.id.tvClose) {
            result = 2;
        }
        // Dismisses before calling back, so the callback may safely open another dialog.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (listener != null) {
            listener.onResult(result, mode, input.getText().toString());
        }
    }

    public interface ResultCallback {
        /**
         * @param result 0 取消按钮,1确定,2关闭
         * @param mode 窗口模式
         * @param userInput 用户输入字符串
         */
        void onResult(int result, int mode, String userInput);
    }
}
