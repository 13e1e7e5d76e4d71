/*
 * Builds a welcome dialog from dialog_tips whose title joins a fixed greeting with the app_name
 * string. All three controls share one click handler: btRead sends MainActivity's NavController to
 * the policy screen, and every click, including btSkip and tvClose, then dismisses the dialog. The
 * class never shows itself, so callers must show it, as SplashStartupRunnable does. The context
 * must be a MainActivity for btRead to work.
 */
package app.nav.splash;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cysaren.pzdd.MainActivity;
import com.cysaren.pzdd.R;

public class TipsDialog implements View.OnClickListener {
    public Dialog dialog;
    public Context context;
    public View view;


    @SuppressLint("InflateParams")
    public TipsDialog(Context context) {
        super();
        this.context = context;
        this.view = LayoutInflater.from(context).inflate(R.layout.dialog_tips, null);
        this.dialog = new Dialog(context, R.style.DialogTools);

        Button btRead = view.findViewById(R.id.btRead);
        Button btSkip = view.findViewById(R.id.btSkip);
        TextView tvClose = view.findViewById(R.id.tvClose);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        btRead.setOnClickListener(this);
        btSkip.setOnClickListener(this);
        tvClose.setOnClickListener(this);

        tvTitle.setText("欢迎使用"+context.getString(R.string.app_name));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btRead) {
            ((MainActivity) context).navController.navigate(R.id.navigation_policy);
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
