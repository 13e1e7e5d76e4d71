/*
 * Builds the product page. It shows a version line that joins the app's version name with the
 * resource and data versions from MainApp.appConfig. It also wires the about, contact, privacy
 * policy and license entries to click listeners that each receive this fragment.
 */
package com.cysaren.pzdd.columns.Product;

import app.strings.StringUtils;
import app.video.TaskFragment;
import app.ui.product.listener.ProductAboutClickListener;
import app.ui.product.listener.ProductContactClickListener;
import app.ui.product.listener.ProductLicenseClickListener;
import app.ui.product.listener.ProductPolicyClickListener;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;

public class ProductFragment extends TaskFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "Product";
        layoutId = R.layout.fragment_product;

        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looks up this app's own package. If that throws NameNotFoundException, the stack trace
        // is printed and a fixed version string is used instead.
        PackageManager manager = activity.getPackageManager();
        String version;
        try {
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "1.0.1";
        }
        // Example: version name 2.3, resourceVersion 7 and dataVersion 12 give the label followed
        // by 2.3.R7.D12.
        String versionText = StringUtils.newBuilderOfThree("版本：", version, ".R")
                .append(MainApp.appConfig.resourceVersion).append(".D").append(MainApp.appConfig.dataVersion).toString();
        TextView tvVersion = rootView.findViewById(R.id.tvVersion);
        tvVersion.setText(versionText);

        // Each entry gets a new listener holding this fragment, and what a click does is decided
        // by that listener.
        LinearLayout llAbout = rootView.findViewById(R.id.llAbout);
        llAbout.setOnClickListener(new ProductAboutClickListener(this));
        LinearLayout llContactUs = rootView.findViewById(R.id.llContactUs);
        llContactUs.setOnClickListener(new ProductContactClickListener(this));
        LinearLayout llPrivatePolicy = rootView.findViewById(R.id.llPrivatePolicy);
        llPrivatePolicy.setOnClickListener(new ProductPolicyClickListener(this));
        LinearLayout llLicense = rootView.findViewById(R.id.llLicense);
        llLicense.setOnClickListener(new ProductLicenseClickListener(this));
    }

}
