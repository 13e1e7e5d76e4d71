/*
 * Holds the app-wide mutable state in public fields: the logged-in user, the chosen textbook,
 * flags, and caches of bitmaps and strings. selectBook and saveUser each update fields and also
 * persist them to the "HechiPZDDShares" preferences. selectBook also makes sure a per-book
 * directory exists. hasSelectedBook checks bookId against the bookIds list, so bookIds must be
 * filled before that answer means anything. finalize recycles the head image and every cached
 * bitmap.
 */
package app.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.cysaren.pzdd.MainApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class AppState {
    /**
     * Shared reference to the state object; nothing in this class assigns it.
     */
    public static AppState instance;
    public int userId = 0;
    public int lessonIndex = 0;
    public int errorCode = 0;
    public Bitmap headImage = null;   //头像
    public int sortOrder = 0;
    public int score;
    public String tradeNo;
    public int bookId = 0;    //当前课本ID
    public String gradeName = "您尚未选择课本";  //当前年级
    public String bookName = "请选择您的课本";  //当前课程
    public String semesterName = "";  //当前学期
    public String authState;
    public boolean isInited = true;
    public boolean loggedIn;
    public boolean queryInProgress;
    public boolean soundEnabled = true;
    public int pageCount = 0;
    public int resourceVersion = 0;
    public int dataVersion = 0;
    public ArrayList<Integer> bookIds = new ArrayList<>();    //全部课本
    public Map<String,Bitmap> bitmapCache = new HashMap<>();
    public Map<String,String> textCache = new HashMap<>();
    public Map<String,String> nameCache = new HashMap<>();

    @SuppressWarnings("finalize")
    @Override
    public void finalize(){
        if(headImage != null)
            headImage.recycle();
        // Null entries in the cache are allowed and skipped.
        for(Map.Entry<String,Bitmap> entry : bitmapCache.entrySet())
        {
            Bitmap bitmap = entry.getValue();
            if(bitmap != null)
                bitmap.recycle();
        }
    }

    /**
     * An empty list, or a list holding only 0, counts as no selection. Otherwise the answer is
     * whether bookId is in the list.
     */
    public boolean hasSelectedBook() {
        if (bookIds.size() == 0)
            return false;
        else if (bookIds.size() == 1 && bookIds.get(0) == 0)
            return false;
        else if (bookIds.contains(bookId))
            return true;//ok
        else
            return false;
    }

    public void selectBook(Context ctx, int id, String book,String grade,String semester) {
        // An id of 0 means "no book" and is ignored, so the fields and preferences keep their last
        // real book.
        if(id == 0)
            return;
        this.bookId = id;
        this.bookName = book;
        this.gradeName = grade;
        this.semesterName = semester;
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("HechiPZDDShares",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("CurBook",id);
        editor.putString("BookName",book);
        editor.putString("GradeName",grade);
        editor.putString("SemName",semester);
        // apply writes asynchronously, so the in-memory fields above are the up-to-date values
        // right after this call.
        editor.apply();
        // Builds the path from MainApp.filesDirPath plus "book" and the id, for example
        // ".../book12" for id 12.
        File bookDir = new File(MainApp.filesDirPath + "/book" + bookId);
        if(!bookDir.exists()) {
            bookDir.mkdirs();
        }
    }

    public void saveUser(Context ctx,int id) {
        // A zero id is ignored, leaving loggedIn and userId unchanged.
        if(id == 0)
            return;
        loggedIn = true;
        this.userId = id;
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("HechiPZDDShares",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("UserID", id);
        editor.apply();
    }

}
