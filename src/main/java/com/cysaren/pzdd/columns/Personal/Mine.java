/*
 * Builds the personal page. onCreateView sets the label and layout id and inflates that layout.
 * onViewCreated fills in the user ID and current-book lines from MainApp.appConfig and shows or
 * hides the purchase and market entries from cached settings. It also gives each entry its own
 * click listener, built around this fragment. Views are looked up through the inherited rootView,
 * and only after the superclass onViewCreated call.
 */
package com.cysaren.pzdd.columns.Personal;

import app.strings.StringUtils;
import app.video.TaskFragment;
import app.ui.mine.listener.MineAppMarketClickListener;
import app.ui.mine.listener.MineBuyClickListener;
import app.ui.mine.listener.MineOrderHistoryClickListener;
import app.ui.mine.listener.MineProductClickListener;
import app.ui.mine.listener.MineSelectBookClickListener;
import app.ui.mine.listener.MineSettingsClickListener;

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

public class Mine extends TaskFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "Mine";
        layoutId = R.layout.fragment_mine;

        return inflater.inflate(layoutId, container, false);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvUserID = rootView.findViewById(R.id.tvUserID);
        // The user ID follows a fixed label with the letter C in front of it.
        tvUserID.setText( StringUtils.newBuilderOf("用户ID：C").append(MainApp.appConfig.userId).toString() );

        TextView tvBook = rootView.findViewById(R.id.tvBook);
        // The book name is followed by a space, but the grade and semester names are joined with
        // nothing between them.
        String bookText = "当前课本：" + MainApp.appConfig.bookName + " " + MainApp.appConfig.gradeName + MainApp.appConfig.semesterName;
        tvBook.setText(bookText);

        LinearLayout llActive = rootView.findViewById(R.id.llActive);
        String showPay = MainApp.appConfig.nameCache.get("ShowPay");
        // The purchase entry hides only when ShowPay parses to 0. A missing key or any other
        // number shows it with its listener, and a non-numeric value makes parseInt throw.
        if( showPay!=null && Integer.parseInt(showPay)==0 ){
            llActive.setVisibility(View.GONE);
        }else{
            llActive.setVisibility(View.VISIBLE);
            llActive.setOnClickListener(new MineBuyClickListener(this));
        }

        // History, product, settings and book selection are always visible and clickable, each
        // with a new listener that receives this fragment.
        LinearLayout llHistory = rootView.findViewById(R.id.llHistory);
        llHistory.setOnClickListener(new MineOrderHistoryClickListener(this));

        LinearLayout llProduct = rootView.findViewById(R.id.llProduct);
        llProduct.setOnClickListener(new MineProductClickListener(this));

        LinearLayout llMarket = rootView.findViewById(R.id.llMarket);
        // Example: pageCount 5 with LogTimes "3" shows the market entry, while LogTimes "5" hides
        // it. A non-numeric LogTimes makes parseInt throw.
        String logTimes = MainApp.appConfig.nameCache.get("LogTimes");
        // The market entry shows only when pageCount is strictly greater than LogTimes. It stays
        // hidden when LogTimes is missing.
        if( logTimes!=null && MainApp.appConfig.pageCount > Integer.parseInt(logTimes) ) {
            llMarket.setVisibility(View.VISIBLE);
            llMarket.setOnClickListener(new MineAppMarketClickListener(this));
        }else{
            llMarket.setVisibility(View.GONE);
        }

        LinearLayout llSettings = rootView.findViewById(R.id.llSettings);
        llSettings.setOnClickListener(new MineSettingsClickListener(this));

        LinearLayout llSelectbook = rootView.findViewById(R.id.llSelectbook);
        llSelectbook.setOnClickListener(new MineSelectBookClickListener(this));
    }
}
