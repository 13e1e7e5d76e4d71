/*
 * Shows the license page: a title with a logo on its left, a WebView that loads a fixed remote
 * license page, and an agree button. The agree button's listener receives this fragment, and what
 * agreeing does is left to that listener.
 */
package com.cysaren.pzdd.columns.Product;

import app.video.TaskFragment;
import app.ui.product.listener.LicensePzUnitClickListener;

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

public class LicenseFragment extends TaskFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "License";
        layoutId = R.layout.fragment_license;

        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        // setCompoundDrawables draws a drawable at the bounds already set on it. The logo must be
        // given its logoSize square bounds first, or it has no size.
        Drawable logoDrawable = activity.getResources().getDrawable(R.drawable.hechi_logo);
        // The dimension resource is converted to whole pixels for the current screen density and
        // becomes the logo's side length.
        int logoSize = activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp28);
        // A null drawable skips sizing, and setCompoundDrawables then shows no image to the left
        // of the title.
        if (logoDrawable != null) {
            /// setBounds
            logoDrawable.setBounds(0, 0, logoSize, logoSize);
        }
        tvTitle.setCompoundDrawables(logoDrawable, null, null, null);

        // The page is requested each time the view is created; nothing here checks whether it
        // loaded.
        WebView wvLicense = rootView.findViewById(R.id.wvLicense);
        wvLicense.loadUrl("https://app.example/PrivacyPolicy/license?company=demo");

        Button btAgree = rootView.findViewById(R.id.btAgree);
        btAgree.setOnClickListener(new LicensePzUnitClickListener(this));
    }
}
