/*
 * Builds an update prompt from the dialog_update layout. It shows the HTML message, a store
 * button, and a cancel button that is hidden when updateMode is 2. The update button appears only
 * when the MD5 hex of the app's first signing certificate equals a fixed hash. Its click dismisses
 * the dialog and reports true through the listener, cast to SplashDownloadCallback. md5 turns
 * bytes into a lowercase, zero-padded hex string for that comparison. The store button opens the
 * app's market page, or shows a toast if nothing can handle it.
 */
package app.helper;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.nav.splash.SplashDownloadCallback;
import app.strings.StringUtils;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.before.SplashActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UpdateDialog {

    public Dialog dialog;
    public View view;
    public Context context;
    public SplashActivity.SplashCallback listener;

    @SuppressLint("InflateParams")
    public UpdateDialog(Context context, String infoStr, int updateMode, SplashActivity.SplashCallback listener) {
        this.listener = listener;
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.dialog_update,null);
        dialog = new Dialog(context, R.style.DialogTools);

        TextView infoView = view.findViewById(R.id.tvDetail);
        Button okBut = view.findViewById(R.id.btOK);
        Button cancelBut = view.findViewById(R.id.btCancel);
        Button mkBut = view.findViewById(R.id.btMarket);

        // With updateMode 2 there is no cancel choice, so the prompt can only lead on to updating
        // or to the store.
        if(updateMode == 2)
            cancelBut.setVisibility(View.GONE);
        infoView.setText(Html.fromHtml(infoStr));
        okBut.setText("更新");
        cancelBut.setText("取消");
        String packageName = context.getPackageName();
        Signature[] sigs = null;
        // A missing package name or a NameNotFoundException leaves sigs null.
        if(packageName != null && packageName.length()!=0){
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if(packageInfo != null)
                    sigs = packageInfo.signatures;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        String sig = "";
        // A null or empty sigs array throws here. The exception is caught and sig keeps its
        // initial value, so the match below fails and the update button stays hidden.
        try {
            sig = md5(sigs[0].toByteArray());
        }catch (Exception e){}
        if(sig.equals("479405688265c65be20103ca3c18b232")){
            okBut.setVisibility(View.VISIBLE);
            okBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vw) {
                    // The decision is reported only if the dialog was showing, so a click after it
                    // is dismissed does nothing.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        (( SplashDownloadCallback) (listener)).onDownloadDecision(true);
                    }
                }
            });
        }
        else
            okBut.setVisibility(View.GONE);

        mkBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strPackageName = context.getPackageName();
                try {
                    // Uses the market: scheme with this app's package id, so the store opens
                    // straight on this app's page.
                    Uri uri = Uri.parse("market://details?id=" + strPackageName);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(context, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
        // Cancel is handled by DialogDismissListener, which is given this dialog object.
        cancelBut.setOnClickListener(new DialogDismissListener(this));
        ((TextView) view.findViewById(R.id.tvCompany)).setText("星河学习研究所");
        ((TextView) view.findViewById(R.id.tvCopyright)).setText("CopyRight© 2019-2020 京ICP备00000000号");

    }

    /**
     * Each digest byte is masked with 0xFF to get 0 to 255, then written in base 16 and padded to
     * two characters. For example, byte 10 becomes "a" and then "0a", and byte -1 becomes 255,
     * giving "ff". A 16-byte MD5 digest therefore yields 32 hex characters.
     */
    public static String md5(byte[] src)
            throws NoSuchAlgorithmException {
        MessageDigest messageDigest = null;
        messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(src);
        byte[] bt = messageDigest.digest();
        if (null != bt) {
            StringBuilder localStringBuilder = new StringBuilder(bt.length * 2);
            for (int i = 0; i < bt.length; i++) {
                String str = Integer.toString(bt[i] & 0xFF, 16);
                if (str.length() == 1) {
                    str = StringUtils.concatTwo("0", str);
                }
                localStringBuilder.append(str);
            }
            return localStringBuilder.toString();
        }
        return null;
    }
  }
