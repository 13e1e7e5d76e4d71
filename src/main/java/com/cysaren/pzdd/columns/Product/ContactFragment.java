/*
 * Shows the contact page, whose only content set in code is an image taken from
 * MainApp.appConfig.bitmapCache under the key QCODE_WX.
 */
package com.cysaren.pzdd.columns.Product;

import app.video.TaskFragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;

public class ContactFragment extends TaskFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "Contact";
        layoutId = R.layout.fragment_contact;

        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This fragment does not load or build the image. It shows whatever the cache holds under
        // that key when the view is created.
        Bitmap bitmap = MainApp.appConfig.bitmapCache.get("QCODE_WX");
        ImageView ivQcode = rootView.findViewById(R.id.ivQcode);
        ivQcode.setImageBitmap(bitmap);
    }
}
