/*
 * The host activity. onCreate inflates the layout, takes the NavController from the
 * NavHostFragment and routes bottom-tab taps through NavigationItemListener. Its public fields act
 * as a scratchpad that fragments read and write to keep lists, ids and bitmaps between screens for
 * as long as the activity lives. Server replies arrive in onParsedResponse: book-info replies
 * update the app-wide AppState here, and every other reply goes to whichever TaskFragment is
 * current.
 */
package com.cysaren.pzdd;

import android.graphics.Bitmap;
import android.content.Context;
import android.os.Bundle;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import app.helper.AppState;
import app.listeners.recorder.PhotoItem;
import app.nav.NavigationItemListener;
import app.video.TaskFragment;
import com.cysaren.pzdd.columns.Dictation.Dictation;
import com.cysaren.pzdd.columns.SelectbookFragment;
import com.cysaren.pzdd.columns.Word.wordList;
import com.cysaren.pzdd.columns.Word.wordUnit;
import com.cysaren.pzdd.controls.BaseActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * The main screen: a NavHostFragment with the navigation graph and the bottom tabs, whose item
 * ids are destination ids. Its fields carry state between the screens.
 */
public class MainActivity extends BaseActivity {
    public NavController navController;
    public BottomNavigationView bottomNavView;
    /**
     * prepareNavigation sets this back to 0.
     */
    public int repeatTapCount;
    /**
     * Set by the screen that is showing. While it is null, replies other than funcId 65 are
     * dropped and dismissPopups does nothing.
     */
    public TaskFragment currentFragment;
    public int fragmentState;
    public boolean splashShown;
    /**
     * These start at -1 rather than 0, so an id of 0 stored later still differs from the initial
     * value.
     */
    public int wordUnitsBookId = -1;
    public int dictationBookId = -1;
    public int wordListUnitId = -1;
    public int photosUnitId = -1;
    public int unitListBookId = -1;
    public int pendingWordIndex;
    public String pendingTitle;
    public ArrayList<wordUnit.UnitEntry> wordUnits;
    public ArrayList<wordList.WordItem> wordLists;
    public ArrayList<Dictation.UnitItem> dictationUnits;
    public ArrayList<HashMap<String, Object>> recordItems;
    /** The book categories SelectbookFragment loaded, kept while the app runs. */
    public ArrayList<SelectbookFragment.BookCategory> bookSelections;
    public int selectedUnitIndex;
    public int selectedUnitId;
    /** The scan-to-pay codes (WeChat, Alipay), their trade numbers and when they were made. */
    public Bitmap defaultBitmap;
    public Bitmap cachedBitmap;
    public String imagePath;
    public String imageName;
    public long lastTimestamp;
    /**
     * The reading screens index this with the pager position plus one, so it must hold at least
     * one entry more than the pager has pages.
     */
    public ArrayList<PhotoItem> listEntries;
    public int pageIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // This must follow setContentView, because the NavHostFragment only exists once the layout
        // is inflated; a wrong fragment id would leave host null and throw here.
        navController = host.getNavController();
        bottomNavView = findViewById(R.id.nav_view);
        bottomNavView.setOnNavigationItemSelectedListener(new NavigationItemListener(this));
    }

    /** A new empty JPEG file under filesDir/photos, a path the FileProvider shares. */
    public File createImageFile(Context context) throws IOException {
        File dir = new File(context.getFilesDir(), "photos");
        dir.mkdirs();
        // mkdirs does nothing when the folder already exists. createTempFile inserts a unique
        // number between prefix and suffix, so repeated shots never reuse an existing file.
        return File.createTempFile("IMG_", ".jpg", dir);
    }

    /** Closes the current screen's popup, if one shows. */
    public void dismissPopups() {
        if (currentFragment != null && currentFragment.popupWindow != null) {
            currentFragment.popupWindow.dismiss();
            // Cleared after dismissal, so a second call finds nothing and the dismissed window is
            // not kept.
            currentFragment.popupWindow = null;
        }
    }

    /** Hides the popups over the current screen before a dialog or another screen opens. */
    public void hideQuickMenu() {
        dismissPopups();
    }

    /** Called before leaving a screen for a child: a repeated tab tap counts anew from there. */
    public void prepareNavigation() {
        hideQuickMenu();
        repeatTapCount = 0;
    }

    @Override
    public void onParsedResponse(int funcId, String nonce, JSONArray data, String urlOrPath, byte[] raw) {
        if (funcId == 65) {
            // getbookinfo: [bookId, name, grade, semester, owned] refreshes the current book
            AppState config = MainApp.appConfig;
            // The reply applies only when it has at least five elements and names the current
            // book; a late reply about a previously selected book changes nothing.
            if (data != null && data.length() > 4 && data.optInt(0) == config.bookId) {
                config.bookName = data.optString(1);
                config.gradeName = data.optString(2);
                config.semesterName = data.optString(3);
                // The id is removed first and added back only when element 4 is 1, so ownership
                // follows the latest reply. Boxing with Integer.valueOf selects remove(Object), so
                // on a List the id is matched by value and not taken as a position.
                config.bookIds.remove(Integer.valueOf(config.bookId));
                if (data.optInt(4) == 1) {
                    config.bookIds.add(config.bookId);
                }
            }
        } else if (currentFragment != null) {
            // Fragments never see funcId 65. They get every other reply as received, data included
            // even when it is null.
            currentFragment.onDataReceived(funcId, nonce, data, urlOrPath, raw);
        }
    }
}
