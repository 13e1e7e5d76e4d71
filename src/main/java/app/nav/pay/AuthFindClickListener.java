/*
 * Each click starts an HttpTask against the auth-find endpoint with an empty parameter map and the
 * code 43. The task is bound to the fragment's activity and runs on the static
 * TaskFragment.executor.
 */
package app.nav.pay;

import app.helper.HttpTask;
import app.video.TaskFragment;

import android.view.View;

import com.cysaren.pzdd.aliapi.AlifindFragment;

import java.util.HashMap;

public final class AuthFindClickListener implements View.OnClickListener {
    public final AlifindFragment fragment;

    @Override
    public final void onClick(View view) {
        TaskFragment fragment = this.fragment;
        HashMap<String, String> params = new HashMap<>();
        new HttpTask("https://app.service.example/ALIpay/findaliauth", 43, params, fragment.activity)
                .executeOnExecutor(TaskFragment.executor, new String[0]);
    }

    public AuthFindClickListener(AlifindFragment fragment) {
        super();
        this.fragment = fragment;
    }
}
