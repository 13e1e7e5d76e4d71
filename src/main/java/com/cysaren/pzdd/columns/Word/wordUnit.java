/*
 * Shows the current book's word units as a list and opens a unit's word list on click.
 * onViewCreated builds the book's local unit folder and, when the activity's cached units belong
 * to another book, clears them and sends a request with function id 24. onDataReceived turns a
 * reply with that id into UnitEntry rows, loading each cover from the unit folder or starting an
 * ImageLoadTask for it. The rows live in activity.wordUnits, which UnitAdapter and
 * ItemClickListener share, and activity.wordUnitsBookId records which book they belong to.
 */
package com.cysaren.pzdd.columns.Word;

import app.helper.HttpTask;
import app.helper.ImageLoadTask;
import app.nav.splash.BookSelectDialog;
import app.strings.StringUtils;
import app.ui.wordlist.listener.WordUnitImageCallback;
import app.video.TaskFragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class wordUnit extends TaskFragment {
    /**
     * One list row: display title, translation, optional cover bitmap, the unit's state and the id
     * handed on when the unit is opened.
     */
    public static class UnitEntry {
        public String title, translation;
        public Bitmap image;
        public int state, unitId;

        UnitEntry() { image = null; }
    }
    public LayoutInflater inflater;
    public UnitAdapter unitAdapter;
    public String unitDirPath;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        label = "WordUnit";
        layoutId = R.layout.fragment_wordunit;
        return inflater.inflate(R.layout.fragment_wordunit, container, false);
    }

    @Override
    public void onDataReceived(int funcId, String nonce, JSONArray data, String message, byte[] bytes) {
        // Only the reply to the function-24 request from onViewCreated is handled, and the list is
        // rebuilt from scratch each time.
        if (funcId != 24) { return; }
        activity.wordUnits.clear();
        activity.wordUnits.trimToSize();
        for (int i = 0, count = data.length(); i < count; i++) {
            JSONArray item = data.optJSONArray(i);
            // Each row is a JSON array: 0 state (-1 when missing, which shows as locked), 1 unit
            // id, 2 English title, 3 English subtitle, 4 translation, 12 local image file name, 13
            // image URL.
            int state = item.optInt(0, -1),
                    unitId = item.optInt(1, 0);
            String titleEn = item.optString(2, ""),
                    subtitleEn = item.optString(3, ""),
                    titleCn = item.optString(4, "");

            String imagePath;
            String imageName = item.optString(12, "");
            String imageUrl = item.optString(13, "");
            Bitmap face = null;
            UnitEntry entry = new UnitEntry();
            entry.title = titleEn;
            // When the subtitle equals the title only one copy is shown; otherwise both are
            // combined with a space between them.
            if (!titleEn.equals(subtitleEn)) {
                entry.title = StringUtils.concatThree(titleEn, " ", subtitleEn);
            }
            entry.translation = titleCn;
            entry.state = state;
            entry.unitId = unitId;
            // A URL of two characters or fewer means no cover, and the entry keeps its null image.
            if (imageUrl.length() > 2) {
                imagePath = StringUtils.appendTwoTexts(new StringBuilder(), unitDirPath, imageName);
                File localImageFile = new File(imagePath);
                // An image name such as "../x.png" resolves outside the unit folder, so that row
                // gets no image.
                if (!isInsideUnitDir(localImageFile)) {
                    entry.image = null;
                } else if (localImageFile.exists() && localImageFile.isFile()) {
                    // A file that can't be read or decoded leaves face null, so only that row
                    // lacks an image.
                    try (FileInputStream in = new FileInputStream(imagePath)) {
                        face = BitmapFactory.decodeStream(in);
                    } catch (IOException e) { }
                    entry.image = face;
                } else {//异步下载图像
                    // The task runs on the fragment's executor with the URL and the local path,
                    // and its callback is given this entry.
                    new ImageLoadTask(new WordUnitImageCallback(this, entry))
                            .executeOnExecutor(executor, imageUrl, imagePath);
                }
            }
            activity.wordUnits.add(entry);
        } //endfor
        unitAdapter.notifyDataSetChanged();
        // Recording the book lets onViewCreated reuse these rows instead of requesting them again
        // while the book stays the same.
        activity.wordUnitsBookId = MainApp.appConfig.bookId; //有数据接收
    }

    /**
     * Canonical paths resolve ".." and links first; the trailing separator stops a sibling such as
     * ".../unitx/a.png" from passing as a prefix of ".../unit". Any IOException counts as outside.
     */
    private boolean isInsideUnitDir(File file) {
        try {
            String base = new File(unitDirPath).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // For book 7 this is the files folder plus "/book7/unit/"; the trailing slash lets an
        // image name be appended directly.
        unitDirPath = StringUtils.appendIntAndText(new StringBuilder(MainApp.filesDirPath+"/book"), MainApp.appConfig.bookId, "/unit/");
        File destFile = new File(unitDirPath);
        if (!destFile.exists()) {
            // If the folder can't be created the method returns before the request, the superclass
            // setup and the adapter.
            if (!destFile.mkdirs()) {
                return ;
            }
        }

        boolean needHttp = false;
        if (activity.wordUnitsBookId != MainApp.appConfig.bookId) {
            needHttp = true;
            if (activity.wordUnits != null) {
                activity.wordUnits.clear();
                activity.wordUnits.trimToSize();
                activity.wordUnits = null;
            }
            activity.wordUnits = new ArrayList<>();
            HashMap<String, String> bookParams = StringUtils.singletonMap("marketid", "C");
            bookParams.put("bookid", String.valueOf(MainApp.appConfig.bookId)); //当前课本
            HttpTask bookTask = new HttpTask("https://app.wordbook.example/bookdata/wordunit2", 24, bookParams, activity);
            bookTask.executeOnExecutor(executor);
        }
        // rootView is read only after this call.
        super.onViewCreated(view, savedInstanceState);
        // init unitList
        ListView lvUnit = rootView.findViewById(R.id.lvUnitlist);
        unitAdapter = new UnitAdapter();
        lvUnit.setAdapter(unitAdapter);
        lvUnit.setOnItemClickListener(new ItemClickListener());
        // With a request pending, onDataReceived redraws the list; otherwise the cached rows are
        // shown now.
        if (!needHttp) { unitAdapter.notifyDataSetChanged(); }
    }

    public class UnitAdapter extends BaseAdapter {
        public class ViewHolder {
            public FrameLayout flText;
            public ImageView ivFace;
            public TextView tvEn, tvCn, tvFree;
        }

        @Override
        public int getCount() {
            return activity.wordUnits.size();
        }

        /**
         * getItem returns null; the click listener reads activity.wordUnits directly.
         */
        @Override
        public Object getItem(int i) { return null; }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View rowView, ViewGroup p) {
            ViewHolder holder;
            if (null == rowView) {
                rowView = inflater.inflate(R.layout.item_wordunit, p, false);
                holder = new ViewHolder();
                holder.flText = rowView.findViewById(R.id.flTextUnit);
                holder.ivFace = rowView.findViewById(R.id.ivUnitface);
                holder.tvEn = rowView.findViewById(R.id.tven);
                holder.tvCn = rowView.findViewById(R.id.tvcn);
                holder.tvFree = rowView.findViewById(R.id.tvFree);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            UnitEntry entry = activity.wordUnits.get(i);
            holder.tvEn.setText(entry.title);
            holder.tvCn.setText(entry.translation);
            // State 1 to 99 shows the free badge, 0 or below the lock, 100 or more neither. State
            // 50 gives a badge and no lock; state -1 a lock and no badge.
            if (entry.state > 0 && entry.state < 100) {
                holder.tvFree.setVisibility(View.VISIBLE);
            } else {
                holder.tvFree.setVisibility(View.INVISIBLE);
            }
            // Image and foreground are set on every bind because a recycled row may still show
            // another unit's.
            holder.ivFace.setImageBitmap(entry.image);
            if (entry.state <= 0) {
                holder.flText.setForeground(getResources().getDrawable(R.drawable.ic_locked));
            } else {
                holder.flText.setForeground(null);
            }
            return rowView;
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> a, View view, int position, long id) {
            UnitEntry entry = activity.wordUnits.get(position);
            if (null == entry) { return; }
            // A locked unit opens the book selection dialog instead of the unit.
            if (entry.state <= 0) { //弹出选择书本界面
                BookSelectDialog dialogSelect = new BookSelectDialog(activity);
                dialogSelect.show();
                return;
            }
            activity.playClickSound();
            // The unit id and title are left on the activity for the word list screen reached by
            // this navigation.
            activity.pendingWordIndex = entry.unitId;
            activity.pendingTitle = entry.title;
            activity.navController.navigate(R.id.navigation_wordlist);
        }
    }
}
