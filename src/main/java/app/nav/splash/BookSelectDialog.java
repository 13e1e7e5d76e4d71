/*
 * Builds a non-cancelable dialog from dialog_initial. It either asks the user to pick a grade and
 * textbook, or shows the current book with a buy button. The mode is chosen once in the
 * constructor from appConfig.bookId, and onClick reads it back from the button label, so the label
 * text and the "确认" check must stay the same. Both controls close the dialog; only btSelect also
 * navigates.
 */
package app.nav.splash;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.cysaren.pzdd.MainActivity;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;

public class BookSelectDialog implements View.OnClickListener {
    public Dialog dialog;
    public Context context;
    public View view;


    @SuppressLint("InflateParams")
    public BookSelectDialog(Context context) {
        super();
        this.context = context;
        this.view = LayoutInflater.from(context).inflate(R.layout.dialog_initial, null);
        this.dialog = new Dialog(context, R.style.DialogTools);

        Button btSelect = view.findViewById(R.id.btSelect);
        TextView tvClose = view.findViewById(R.id.tvClose);
        TextView tvSelectBook = view.findViewById(R.id.tvSelectBook);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        btSelect.setOnClickListener(this);
        tvClose.setOnClickListener(this);

        // A bookId of 0 gets the choose-a-book text. Any other value gets a title joining
        // bookName, gradeName and semesterName.
        if (MainApp.appConfig.bookId == 0) {
            btSelect.setText("确认");
            tvTitle.setText("请选择年级和课本");
            tvSelectBook.setText("您还没有选择您的年级和课本。\r\n\r\n为了向您提供与课堂一致的同步学习内容，您需要选择准确的年级课本版本。\r\n");
        } else {
            btSelect.setText("购买");
            tvTitle.setText("当前课本\r\n" + MainApp.appConfig.bookName + " " + MainApp.appConfig.gradeName + MainApp.appConfig.semesterName);
            tvSelectBook.setText("您尚未购买相应的学习内容。购买后，即可解锁本册所有内容。");
        }
    }

    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(view);
            // The width is 88% of MainApp.screenWidth: for example, 1080 px gives 950, since the
            // cast cuts off 950.4. The height wraps the content. Nothing is shown when the window
            // is null.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), LayoutParams.WRAP_CONTENT);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btSelect) {
            Button button = (Button)v;
            // The context must be a MainActivity here, or the cast throws on a btSelect click.
            if (button.getText().toString().equals("确认")) {
                ((MainActivity) context).navController.navigate(R.id.navigation_selectbook);
            } else {
                ((MainActivity) context).navController.navigate(R.id.navigation_gobuy);
            }
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
