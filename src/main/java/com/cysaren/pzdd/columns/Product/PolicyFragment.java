/*
 * Shows the privacy policy page: a title with a logo on its left, a WebView that loads a fixed
 * remote policy page, and agree and reject buttons. Agree gets a new listener bound to this
 * fragment, while reject gets one shared static listener instance.
 */
package com.cysaren.pzdd.columns.Product;

import app.video.TaskFragment;
import app.ui.product.listener.PolicyClickListener;
import app.ui.product.listener.PolicyPzUnitClickListener;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cysaren.pzdd.R;

public class PolicyFragment extends TaskFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "Policy";
        layoutId = R.layout.fragment_policy;

        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        // setCompoundDrawables uses the bounds set on the drawable. The logo is sized to a logoSize
        // square before it is attached.
        Drawable logoDrawable = activity.getResources().getDrawable(R.drawable.hechi_logo);
        // The dimension resource is converted to whole pixels for the current screen density and
        // becomes the logo's side length.
        int logoSize = activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp28);
        // A null drawable skips sizing, and the title then shows no left image.
        if (logoDrawable != null) {
            /// setBounds
            logoDrawable.setBounds(0, 0, logoSize, logoSize);
        }
        tvTitle.setCompoundDrawables(logoDrawable, null, null, null);

        WebView wvPolicy = rootView.findViewById(R.id.wvPolicy);
        // The page is requested each time the view is created; nothing here checks whether it
        // loaded.
        wvPolicy.loadUrl("https://app.example/PrivacyPolicy/policy?company=demo");

        Button btAgree = rootView.findViewById(R.id.btAgree);
        btAgree.setOnClickListener(new PolicyPzUnitClickListener(this));
        Button btReject = rootView.findViewById(R.id.btReject);
        // The shared static instance is passed no reference to this fragment, unlike the agree
        // listener.
        btReject.setOnClickListener(PolicyClickListener.instance);
    }
    public static final int DEFAULT_INDEX = 0;
}
