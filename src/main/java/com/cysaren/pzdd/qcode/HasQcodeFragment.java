/*
 * Buys the current book with a verification code: QcodeSubmitListener sends the code, and the
 * funcid 13 reply comes back to onDataReceived. The reply's message is toasted whatever the
 * outcome. On acceptance the book joins the owned ids, three cached activity ids are reset and
 * HasQcodeGoBuyTask runs after 500 ms.
 */
package com.cysaren.pzdd.qcode;

import app.qcode.HasQcodeGoBuyTask;
import app.qcode.QcodeSubmitListener;
import app.video.TaskFragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;

import org.json.JSONArray;

/** Buying the current book with a 16-character verification code (funcid 13). */
public class HasQcodeFragment extends TaskFragment {
    public EditText codeInput;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "HasQcode";
        layoutId = R.layout.fragment_hasqcode;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        codeInput = rootView.findViewById(R.id.etQcode);
        rootView.findViewById(R.id.btQcodeSubmit).setOnClickListener(new QcodeSubmitListener(this));
    }

    /** Funcid 13: [1, message] when the server accepted the code, [0, reason] when not. */
    @Override
    public void onDataReceived(int type, String message, JSONArray data, String info, byte[] bytes) {
        // Other funcids and null data are ignored, so nothing is toasted for them.
        if (type != 13 || data == null) return;
        Toast.makeText(activity, data.optString(1, ""), Toast.LENGTH_LONG).show();
        // A missing first element reads as 0 and is treated as a refusal.
        if (data.optInt(0, 0) == 1) {
            MainApp.appConfig.bookIds.add(MainApp.appConfig.bookId);
            activity.wordListUnitId = -1;
            activity.photosUnitId = -1;
            activity.unitListBookId = -1;
            // Uses the same 500 ms delay as the successful Alipay path.
            new Handler().postDelayed(new HasQcodeGoBuyTask(this), 500);
        }
    }
}
