/*
 * Lets the user pick a textbook. It fetches category rows once and shows one tab per category. The
 * selected category's series appear as a three-column grid of tappable labels, and a GridView
 * shows the books of the tapped series. Server replies arrive in onDataReceived as task type 3
 * (categories) or 16 (books), and a book reply is used only if its nonce matches the latest
 * request. Categories are kept in activity.bookSelections and reused, not fetched again, when this
 * view is rebuilt. Confirming a book stores it through appConfig, resets the activity's
 * loaded-list ids, navigates on, saves the shown cover and starts a task 65 request for that book.
 */
package com.cysaren.pzdd.columns;

import app.video.TaskFragment;
import app.helper.HttpTask;
import app.helper.InfoDialog;
import app.strings.StringUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;
import com.cysaren.pzdd.controls.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class SelectbookFragment extends TaskFragment {

    public LinearLayout baseLayout;
    public TabLayout tabLayout;
    public ArrayList<BookInfo> books;
    public BookAdapter bookAdapter;
    /**
     * Kept from onCreateView so BookAdapter.getView can inflate grid cells.
     */
    public LayoutInflater inflater;
    /**
     * Full, unstripped series name of the last tapped label, sent to the server as bookname.
     */
    public String selectedSeriesName;
    /**
     * Nonce of the newest book-list request. A task 16 reply with any other nonce is dropped.
     */
    public String bookListNonce;
    /**
     * Pixel height given to every grid title view. It is computed in onViewCreated before the
     * adapter is attached.
     */
    public int itemHeight;

    /**
     * One book row from a task 16 reply. coverImage is the ImageView that getView last bound to
     * this book, and the confirm callback reads the cover bitmap from it.
     */
    public static class BookInfo {
        public int bookId = 0;
        public String title = "";
        public String grade = "";
        public String semester = "";
        public String coverPath = "";
        public String coverUrl = "";
        public String displayName = "";
        public ImageView coverImage = null;
    }

    /**
     * funcId 3 carries category rows of [category, series name]. funcId 16 carries book rows for
     * the grid. These are the task types passed to HttpTask below.
     */
    @Override
    public void onDataReceived(int funcId, String nonce, JSONArray data, String message, byte[] bytes) {
        // Declared outside the loop so that consecutive rows with the same category name append to
        // the same object.
        BookCategory category = null;
        if (funcId == 3) {
            // The list lives on the activity, so it is cleared in place or created on first use.
            // Index values then start from 0 again.
            if (activity.bookSelections != null) {
                activity.bookSelections.clear();
            } else {
                activity.bookSelections = new ArrayList<>();
            }

            // Starts empty, and rows with an empty name are skipped, so the first kept row always
            // opens a category and category is never null at the add below. Only adjacent rows are
            // grouped: rows A, A, B, A give three categories A, B, A.
            String lastCategoryName = "";
            for (int i = 0; i < data.length(); i++) {
                JSONArray rowData = data.optJSONArray(i);
                String categoryName = rowData.optString(0, "");
                String seriesName = rowData.optString(1, "");

                if (categoryName.length() <= 0) {
                    continue;
                }
                if (!categoryName.equals(lastCategoryName)) {
                    category = new BookCategory(categoryName);
                    // Position in bookSelections, which onTabSelected uses to look the category up
                    // again.
                    category.index = activity.bookSelections.size();
                    activity.bookSelections.add(category);
                }

                category.seriesNames.add(seriesName);
                lastCategoryName = categoryName;
            }

            loadTabs();

        } else if (funcId == 16) {
            // Drops replies from older requests. If series X and then Y are tapped, a late reply
            // for X no longer matches bookListNonce and is ignored.
            if (!bookListNonce.equals(nonce)) {
                return;
            }

            books.clear();
            books.trimToSize();

            for (int i = 0; i < data.length(); i++) {
                BookInfo bookInfo = new BookInfo();
                JSONArray rowData = data.optJSONArray(i);

                // Columns in order: title, id, grade, semester, cover path, cover URL, display
                // name. Missing cells become "" or 0.
                bookInfo.title = rowData.optString(0, "");
                bookInfo.bookId = rowData.optInt(1, 0);
                bookInfo.grade = rowData.optString(2, "");
                bookInfo.semester = rowData.optString(3, "");
                bookInfo.coverPath = rowData.optString(4, "");
                bookInfo.coverUrl = rowData.optString(5, "");
                bookInfo.displayName = rowData.optString(6, "");

                books.add(bookInfo);
            }

            // Redraws the grid; getCount reads books.size() directly.
            bookAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        this.inflater = inflater;
        label = "SelectBook";
        layoutId = R.layout.fragment_selectbook;
        return inflater.inflate(
                R.layout.fragment_selectbook,
                container,
                false);
    }

    /**
     * Setups the grades
     * @param view The view
     * @param savedInstanceState The saved instance state
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        baseLayout = rootView.findViewById(R.id.llBase);
        tabLayout = rootView.findViewById(R.id.tlTitle);
        GridView booksGridView = rootView.findViewById(R.id.gvBooks);

        tabLayout.addOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {

                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {

                        // The tag is the BookCategory set in loadTabs.
                        BookCategory category = (BookCategory) tab.getTag();
                        if (category == null) {
                            return;
                        }
                        // The category is read again by index from the current list, because the
                        // tag may hold an object from before the list was cleared and refilled. An
                        // index past the end leaves the series area unchanged.
                        if (activity.bookSelections == null
                                || category.index > activity.bookSelections.size() - 1) {
                            return;
                        }

                        category = activity.bookSelections.get(category.index);

                        // Rebuilds the series area from scratch on each tab selection.
                        baseLayout.removeAllViews();
                        int count = category.seriesNames.size();
                        LinearLayout linearLayout = null;
                        SeriesClickListener listener = new SeriesClickListener();
                        TextView textViewToClick = null;

                        for (int i = 0; i < count; i++) {

                            String seriesName = category.seriesNames.get(i);
                            // Three fixed prefixes are removed only for display. The tag below
                            // keeps the full name.
                            String displayName = seriesName.replace("初中英语", "")
                                    .replace("小学英语", "")
                                    .replace("高中英语", "");
                            // A new row starts every third series. With 7 series, rows begin at i
                            // = 0, 3 and 6.
                            if (i % 3 == 0) {
                                linearLayout = new LinearLayout(activity);
                                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                linearLayout.setLayoutParams(layoutParams);
                                baseLayout.addView(linearLayout);
                            }

                            // Width 0 with weight 1 gives every cell an equal third of its row.
                            LinearLayout.LayoutParams textLayoutParams =
                                    new LinearLayout.LayoutParams(
                                            0,
                                            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                            textLayoutParams.setMargins(
                                    getResources()
                                            .getDimensionPixelSize(R.dimen.App_size_dp4),
                                    getResources()
                                            .getDimensionPixelSize(R.dimen.App_size_dp4),
                                    getResources()
                                            .getDimensionPixelSize(R.dimen.App_size_dp4),
                                    getResources()
                                            .getDimensionPixelSize(R.dimen.App_size_dp4));

                            TextView textView = new TextView(activity);
                            textView.setBackgroundColor(Color.WHITE);
                            textView.setGravity(Gravity.CENTER);
                            textView.setLayoutParams(textLayoutParams);
                            textView.setPadding(
                                    getResources()
                                            .getDimensionPixelSize(R.dimen.App_size_dp4),
                                    getResources()
                                            .getDimensionPixelSize(R.dimen.App_size_dp4),
                                    getResources()
                                            .getDimensionPixelSize(R.dimen.App_size_dp4),
                                    getResources()
                                            .getDimensionPixelSize(R.dimen.App_size_dp4));
                            textView.setText(displayName);
                            textView.setTextColor(
                                    getResources()
                                            .getColor(R.color.colorAndroidText));
                            textView.setTextSize(
                                    TypedValue.COMPLEX_UNIT_SP,
                                    12.0f);
                            // SeriesClickListener reads this full name back from the tag.
                            textView.setTag(seriesName);
                            textView.setOnClickListener(listener);

                            linearLayout.addView(textView);

                            // The first series is remembered so it can be selected automatically
                            // after the loop.
                            if (textViewToClick == null) {
                                textViewToClick = textView;
                            }
                        }

                        // Pads the last row with weighted Spaces so its labels keep a third of the
                        // width. With 7 series, 7 % 3 = 1, so 2 Spaces are added. With 0 series no
                        // row exists, and both this block and the click below are skipped.
                        if ((count % 3) > 0) {
                            for (int i = 0; i < (3 - (count % 3)); i++) {
                                Space space = new Space(activity);
                                LinearLayout.LayoutParams layoutParams =
                                        new LinearLayout.LayoutParams(
                                                0,
                                                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                                layoutParams.setMargins(
                                        getResources()
                                                .getDimensionPixelSize(R.dimen.App_size_dp4),
                                        getResources()
                                                .getDimensionPixelSize(R.dimen.App_size_dp4),
                                        getResources()
                                                .getDimensionPixelSize(R.dimen.App_size_dp4),
                                        getResources()
                                                .getDimensionPixelSize(R.dimen.App_size_dp4));
                                space.setLayoutParams(layoutParams);
                                linearLayout.addView(space);
                            }
                        }

                        // Highlights the first series and requests its books straight away, so a
                        // new tab never shows an empty grid selection.
                        if (textViewToClick != null) {
                            listener.onClick(textViewToClick);
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                });

        // Text height for a 14 × fontScale (+0.5) pixel font, rounded up and tripled. For example,
        // ascent −13.0 and descent 3.5 give ceil(16.5) = 17, so itemHeight = 51.
        Paint textPaint = new Paint();
        textPaint.setTextSize(14.0f * MainApp.fontScale + 0.5f);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        itemHeight = (int) Math.ceil(Math.abs(fontMetrics.ascent) + fontMetrics.descent) * 3;

        // Categories are fetched only when the activity holds none. Otherwise tabs are built at
        // once from the stored list.
        if (activity.bookSelections == null || activity.bookSelections.size() == 0) {
            final String UCS_DDBOOKTYPE_URL_FREE = "https://app.books.example/bookdata/getddbooktype";

            HashMap<String, String> params = StringUtils.singletonMap(
                    "marketid",
                    "C");
            HttpTask bookTask = new HttpTask(
                    UCS_DDBOOKTYPE_URL_FREE,
                    3,
                    params,
                    activity);
            // The reply comes back to onDataReceived with funcId 3.
            bookTask.executeOnExecutor(executor);

        } else {
            loadTabs();
        }

        books = new ArrayList<>();
        bookAdapter = new BookAdapter();
        booksGridView.setAdapter(bookAdapter);
        booksGridView.setOnItemClickListener(new BookClickListener());
    }

    /**
     * Adds one tab per stored category, with the category as its tag. On an empty TabLayout the
     * first added tab becomes selected, which runs onTabSelected and loads that category's first
     * series. Tabs are appended to whatever the layout already holds.
     */
    public final void loadTabs() {
        if (activity.bookSelections == null) {
            return;
        }

        for (BookCategory category :
                activity.bookSelections) {

            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(category.name);
            tab.setTag(category);

            tabLayout.addTab(tab);
        }
    }

    public static final int DEFAULT_TAB_INDEX = 0;
    /**
     * A run of consecutive rows with the same category name. seriesNames keeps server order,
     * duplicates included.
     */
    public class BookCategory {
        public List<String> seriesNames = new ArrayList<>();
        public String name;
        public int index;

        public BookCategory(String categoryName) {
            name = categoryName;
        }

    }

    /**
     * Highlights the tapped series and requests the books for it. Every child of baseLayout is
     * assumed to be a row LinearLayout. The instanceof check skips the padding Spaces.
     */
    public class SeriesClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Every label is reset to white background and default text, so only the tapped one
            // ends up highlighted.
            for (int i = 0; i < baseLayout.getChildCount(); i++) {
                LinearLayout linearLayout = (LinearLayout) baseLayout.getChildAt(i);
                for (int j = 0; j < linearLayout.getChildCount(); j++) {
                    if (linearLayout.getChildAt(j) instanceof TextView) {
                        TextView textView = (TextView) linearLayout.getChildAt(j);
                        textView.setBackgroundColor(Color.WHITE);
                        textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    }
                }
            }

            TextView seriesView = (TextView) view;
            seriesView.setTextColor(Color.WHITE);
            seriesView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

            selectedSeriesName = (String) seriesView.getTag();

            final String UCS_DDBOOKLIST_URL_CN = "https://app.books.example/bookdata/getddbooklist";
            HashMap<String, String> params = StringUtils.singletonMap(
                    "marketid",
                    "C");
            // Request parameters are marketid and the full series name.
            params.put("bookname", selectedSeriesName);
            HttpTask bookListTask = new HttpTask(
                    UCS_DDBOOKLIST_URL_CN,
                    16,
                    params,
                    activity);
            // The nonce is recorded before the task starts, so onDataReceived compares replies
            // against this newest request.
            bookListNonce = bookListTask.nonce;
            bookListTask.executeOnExecutor(executor);
        }
    }

    public class BookClickListener implements AdapterView.OnItemClickListener {

        /**
         * Holds the tapped book for ConfirmDialogCallback. Each new tap overwrites it.
         */
        public BookInfo bookInfo;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Must equal the type checked in ConfirmDialogCallback.onResult, or confirmation does
            // nothing.
            final int DIALOG_CONFIRM_TYPE = 8;

            bookInfo = books.get(position);

            InfoDialog confirmDialog =
                    new InfoDialog(activity,
                            StringUtils.newBuilderOf("您选择的是：")
                                    .append(bookInfo.title)
                                    .append("，").append(bookInfo.grade)
                                    .append(bookInfo.semester)
                                    .toString(),
                            "确认课本",
                            DIALOG_CONFIRM_TYPE,
                            new ConfirmDialogCallback());
            confirmDialog.show();

        }

        public class ConfirmDialogCallback implements InfoDialog.ResultCallback {

            @Override
            public void onResult(int result, int dialogType, String options) {
                final int DIALOG_CONFIRM_TYPE = 8;
                // Only result 1 for the type-8 dialog acts; any other result leaves the selection
                // unchanged.
                if (dialogType == DIALOG_CONFIRM_TYPE && result == 1) {
                    MainApp.appConfig.selectBook(
                            outerFragment().activity,
                            bookInfo.bookId,
                            bookInfo.title,
                            bookInfo.grade,
                            bookInfo.semester);
                    // Loaded-list ids are cleared so the unit screen starts with no earlier selection.
                    activity.wordUnitsBookId = -1;
                    activity.dictationBookId = -1;
                    activity.wordListUnitId = -1;
                    activity.photosUnitId = -1;
                    activity.unitListBookId = -1;
                    activity.navController.navigate(R.id.navigation_pzunit);

                    // Takes the bitmap currently shown in the ImageView that getView bound to this
                    // book.
                    Bitmap bookImage = ((BitmapDrawable) bookInfo.coverImage.getDrawable()).getBitmap();
                    final String CURRENT_BOOK_FACE_FILENAME = "/curbooface.png";
                    try {
                        // The cover is written to filesDirPath/<bookId>/curbooface.png, for
                        // example filesDirPath/12/curbooface.png for book 12. If that folder is
                        // missing and cannot be created, the return skips the permission request
                        // and the info request as well. A failed write is only printed, and the
                        // steps below still run.
                        String bookImagePath = MainApp.filesDirPath + "/" + bookInfo.bookId;
                        File bookDir = new File(bookImagePath);
                        if (!bookDir.exists() && !bookDir.mkdirs()) {
                            return;
                        }
                        bookImagePath += CURRENT_BOOK_FACE_FILENAME;
                        OutputStream out = new FileOutputStream(bookImagePath);
                        bookImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 申请下载权限
                    String[] permissions = new String[]{
                            "android.permission.INTERNET",
                            "android.permission.ACCESS_NETWORK_STATE",
                            "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION"};
                    // Request code 1. PermissionResultListener ignores the result, and the info
                    // request below starts without waiting for it.
                    if (!activity.hasPermissions(permissions)) {
                        BaseActivity.permissionCallback = new PermissionResultListener();
                        ActivityCompat.requestPermissions(activity, permissions, 1);
                    }

                    final String UCS_BOOKINDEX_URL_FREE = "https://app.books.example/bookdata/getbookinfo";
                    HashMap<String, String> params = StringUtils.singletonMap(
                            "marketid",
                            "C");
                    params.put("bookid", String.valueOf(bookInfo.bookId));
                    // Task type 65, with the chosen bookid added to the parameters.
                    HttpTask downloadTask = new HttpTask(
                            UCS_BOOKINDEX_URL_FREE,
                            65,
                            params,
                            activity);
                    downloadTask.executeOnExecutor(executor);

                }
            }
        }

        @NonNull
        final SelectbookFragment outerFragment() {
            return SelectbookFragment.this;
        }
    }

    /**
     * Glide listener that writes each downloaded cover to path, so later binds can read it from
     * disk.
     */
    public class GlideImageListener implements RequestListener {

        public String path;

        public GlideImageListener(String path) {
            super();
            this.path = path;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
            // Returning false lets Glide show the error drawable set in getView.
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            // Draws the delivered drawable into a bitmap of its intrinsic size, so the drawable
            // type does not matter.
            Drawable drawable = (Drawable) resource;

            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            Bitmap bitmap = Bitmap.createBitmap(
                    width,
                    height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);

            // The adapter passes "" when the cover path falls outside the app folder, and this
            // check then skips the write.
            if (path.length() > 3) {
                File file = new File(path);

                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Returning false lets Glide still place the image into the target view.
            return false;
        }
    }

    public class PermissionResultListener implements BaseActivity.PermissionCallback {

        @Override
        public void onPermissionResult(int requestCode, @NonNull int[] grantResults) {
        }
    }

    public class BookAdapter extends BaseAdapter {

        /**
         * Row count comes from books, which onDataReceived refills for task 16.
         */
        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are looked up by position in books instead, as BookClickListener does.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            BookViewHolder holder;

            // A holder is created once per inflated cell and stored in its tag. Recycled cells
            // reuse it.
            if (view == null) {
                view = inflater.inflate(R.layout.item_bookinfo, parent, false);
                holder = new BookViewHolder();
                holder.coverView = view.findViewById(R.id.ivBook);
                holder.titleView = view.findViewById(R.id.tvBook);
                // Every title is given the same height, itemHeight, so grid rows line up.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        itemHeight);
                holder.titleView.setLayoutParams(layoutParams);
                view.setTag(holder);
            } else {
                holder = (BookViewHolder) view.getTag();
            }

            BookInfo book = books.get(position);
            // Binds the ImageView to the book so that confirming it can save its cover.
            book.coverImage = holder.coverView;

            // Rounded corners of radius 10, the default image while loading or for a null URL, and
            // a failure image on error.
            RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(10))
                    .placeholder(R.drawable.img_default)
                    .fallback(R.drawable.img_default)
                    .error(R.drawable.img_load_failure);

            // For example, coverPath "c/5.png" maps to filesDirPath/app/c/5.png.
            String coverActualPath = MainApp.filesDirPath + "/app/" + book.coverPath;
            File imageFile = new File(coverActualPath);
            boolean insideAppFolder = isInsideFolder(new File(MainApp.filesDirPath + "/app"), imageFile);
            // The local file is used only if it lies inside the app folder, exists, is a regular
            // file and is not empty. In every other case the cover is downloaded.
            boolean imageNotExists = !(insideAppFolder && imageFile.exists() && imageFile.isFile() && imageFile.length() > 0);
            if (imageNotExists) {
                Glide.with(SelectbookFragment.this)
                        .load(book.coverUrl)
                        .apply(requestOptions)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .listener(new GlideImageListener(insideAppFolder ? coverActualPath : ""))
                        .into(holder.coverView);
            } else {
                // Local covers are shown directly, without the rounded-corner transform.
                holder.coverView.setImageURI(Uri.fromFile(imageFile));
            }
            holder.titleView.setText(book.displayName);

            return view;
        }

        /**
         * Compares canonical paths against the folder path plus a separator. For folder /d/app the
         * prefix is "/d/app/", so /d/app2/x does not match, and /d/app/../x resolves outside and
         * fails. An IOException counts as outside.
         */
        private boolean isInsideFolder(File folder, File file) {
            try {
                String folderPath = folder.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(folderPath);
            } catch (IOException e) {
                return false;
            }
        }

        public class BookViewHolder {
            public TextView titleView;
            public ImageView coverView;
        }
    }
}
