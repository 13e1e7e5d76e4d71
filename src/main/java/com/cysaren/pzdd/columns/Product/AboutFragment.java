package com.cysaren.pzdd.columns.Product;

import app.strings.StringUtils;
import app.video.TaskFragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cysaren.pzdd.R;

public class AboutFragment extends TaskFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "About";
        layoutId = R.layout.fragment_about;

        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvCompany = rootView.findViewById(R.id.tvCompany);
        tvCompany.setText("示例公司");

        TextView tvCopyright = rootView.findViewById(R.id.tvCopyright);
        tvCopyright.setText("CopyRight© 2019-2020 京ICP备00000000号");

        // Looks up this app's own package. If that throws NameNotFoundException, the stack trace
        // is printed and a fixed version string is shown instead.
        PackageManager manager = activity.getPackageManager();
        String version;
        try {
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "1.0.1";
        }
        // The version line is the label followed directly by the version name, with no separator.
        String versionText = StringUtils.concatTwo("版本：", version);
        TextView tvVersion = rootView.findViewById(R.id.tvVersion);
        tvVersion.setText(versionText);


        TextView tvCompanyCopyright = rootView.findViewById(R.id.tvCompanyCopyright);
        tvCompanyCopyright.setText("版权所有：示例公司");
    }
}
