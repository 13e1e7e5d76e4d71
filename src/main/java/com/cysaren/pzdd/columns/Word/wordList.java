/*
 * Shows the words of one unit, with images and pronunciation audio cached in per-book directories.
 * onViewCreated prepares both directories and notes the files already in them; when
 * activity.wordLists holds another unit's words, it shows a loading popup and sends request 25.
 * onDataReceived turns the reply rows into WordItem objects in activity.wordLists: it reads cached
 * images from disk, starts downloads for missing images and audio, and appends continuation rows
 * to the previous word's Chinese text. While the popup exists, word taps and the unit menu do
 * nothing. A tap plays the word's audio file through the one MediaPlayer, which onDestroyView
 * stops and releases.
 */
package com.cysaren.pzdd.columns.Word;

import app.ui.wordlist.listener.WordListProgressCallback;
import app.ui.wordlist.listener.WordListImageCallback;
import app.ui.wordlist.listener.WordListPreparedListener;
import app.ui.wordlist.listener.WordCompletionListener;
import app.ui.wordlist.listener.TextFitRunnable;
import app.ui.wordlist.listener.WordNavigateClickListener;
import app.ui.wordlist.listener.WordMenuItemClickListener;
import app.helper.AppUtils;
import app.helper.AudioDownloadTask;
import app.helper.HttpTask;
import app.helper.ImageLoadTask;
import app.video.TaskFragment;
import app.strings.StringUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;

public class wordList extends TaskFragment {

    /**
     * File names in audioDir when the view was created, plus each name whose download has been
     * started, so a name repeated in a reply is downloaded once.
     */
    public List<String> cachedAudio;
    /**
     * Number of audio downloads started by the latest reply; it is the progress bar maximum, and
     * the popup is dismissed after the loop only if loadedAudio has reached it.
     */
    public int requestedAudio;
    public int loadedAudio;
    /**
     * Image downloads started by the latest reply; the list refreshes after the loop only if
     * loadedImages has reached it.
     */
    public int requestedImages;
    public int loadedImages;
    /**
     * Play button of the row whose audio was started last.
     */
    public ImageView playingButton;
    public String imageDir;
    public WordAdapter wordAdapter;
    public String audioDir;
    /**
     * File names in imageDir when the view was created; a word whose image name is listed here is
     * read from disk instead of downloaded.
     */
    public List<String> cachedImages;
    /**
     * Created in onViewCreated and released and nulled in onDestroyView; the tap handler checks
     * for null.
     */
    public MediaPlayer mediaPlayer;
    public ProgressBar loadProgress;
    /**
     * Kept from onCreateView so WordAdapter can inflate rows.
     */
    public LayoutInflater layoutInflater;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (popupWindow != null) {
            //如果没有点击，也会在窗口关闭前取消掉
            popupWindow.dismiss();
            popupWindow = null;
        }
        // The player is stopped before release only if it is playing, then nulled so taps after
        // this do nothing.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        label = "WordList";
        layoutId = R.layout.fragment_wordlist;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        // Throws NullPointerException at once if the fragment has no activity.
        Objects.requireNonNull(activity);
        // Both directory paths end in "/", so audioDir plus audioName is a full file path, as used
        // by the tap handler and the adapter.
        imageDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.appConfig.bookId, "/img/");
        audioDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.appConfig.bookId, "/audio/");
        File imageDir_ = new File(imageDir);
        // If either directory is missing and cannot be created, the method returns before
        // super.onViewCreated and nothing is wired.
        if (!imageDir_.exists() && !imageDir_.mkdirs()) {
            return;
        }
        File audioDir_ = new File(audioDir);
        if (!audioDir_.exists() && !audioDir_.mkdirs()) {
            return;
        }
        cachedImages = AppUtils.listFileNames(imageDir);
        cachedAudio = AppUtils.listFileNames(audioDir);
        boolean isChanged;
        // wordListUnitId is the unit whose words are in wordLists. A mismatch with the requested
        // pendingWordIndex triggers a reload through request 25.
        if (activity.wordListUnitId != activity.pendingWordIndex) {
            isChanged = true;
            //显示加载进度窗口
            popupWindow = new PopupWindow();
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setTouchable(false);
            View loadingView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
            loadProgress = loadingView.findViewById(R.id.pbLoading);
            // Starts at 0; the maximum is set to requestedAudio only after the reply is parsed.
            loadProgress.setProgress(0);
            popupWindow.setContentView(loadingView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            if (activity.wordLists != null) {
                activity.wordLists.clear();
                activity.wordLists.trimToSize();
                activity.wordLists = null;
            }
            activity.wordLists = new ArrayList<>();
            HashMap params = StringUtils.singletonMap("marketid", "C");
            params.put("bookid", String.valueOf(MainApp.appConfig.bookId));
            // The unit asked for is pendingWordIndex, sent as a decimal string.
            params.put("unitid", String.valueOf(activity.pendingWordIndex));
            HttpTask httpTask = new HttpTask("https://service.example/bookdata/wordlist2", 25, params, activity);
            //开始请求
            httpTask.executeOnExecutor(executor);
        } else {
            isChanged = false;
        }
        // rootView is read only after this call.
        super.onViewCreated(view, savedInstanceState);
        //媒体播放器
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new WordListPreparedListener(this));
        mediaPlayer.setOnCompletionListener(new WordCompletionListener(this));
        final ListView listView = rootView.findViewById(R.id.lvWords);
        final TextView title = rootView.findViewById(R.id.tvTitle);
        title.setText(activity.pendingTitle);
        // Posted so it runs after the title view has been laid out.
        title.post(new TextFitRunnable(this, title));
        listView.setAdapter(wordAdapter = new WordAdapter());
        listView.setOnItemClickListener(new WordItemClickListener());
        // When the unit is unchanged, wordLists already holds its words and is shown now;
        // otherwise the reply triggers the refresh.
        if (!isChanged) {
            wordAdapter.notifyDataSetChanged();
        }
        rootView.findViewById(R.id.ivBack).setOnClickListener(new WordNavigateClickListener(this));
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

    }

    @Override
    public void onDataReceived(int funcId, String nonce, JSONArray data, String message,
                               byte[] bytes) {
        //加载本单元单词表
        if (funcId == 25) {
            // Cleared in place, since WordAdapter reads activity.wordLists on every call.
            activity.wordLists.clear();
            activity.wordLists.trimToSize();
            loadedAudio = loadedImages = requestedAudio = requestedImages = 0;
            loadProgress.setProgress(0);
            JSONArray item;
            int state;
            // Holds the last word row so continuation rows can attach to it; continuation rows
            // that come before any word row are dropped.
            WordItem wordLine = null;
            //(0)本单元编号 (1)英文原文 (2)(3)中文 (4)中文前缀 (5)发音文件名 (6)发音文件Url
            //(11)单词图名称 (12)单词图Url
            String english, chinese1, chinese2, chinesePrefix, audioName, audioUrl,
                    imageName, imageUrl, imagePath, audioPath;
            for (int i = 0; i < data.length(); i++) {
                item = data.optJSONArray(i);
                // Any row with a unit number of 0 or below aborts the whole list. wordListUnitId
                // becomes -1 so the next visit reloads, and the user is sent back to the unit
                // screen.
                state = item.optInt(0, -1);
                if (state <= 0) {
                    //单元编号或其它内容错误
                    activity.wordListUnitId = -1;
                    Toast.makeText(activity, "无法读取单元信息，请检查您是否已购买本书。", Toast.LENGTH_SHORT).show();
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    activity.navController.navigate(R.id.navigation_pzunit);
                    return;
                }
                //字段数大于9的是单词行
                if (item.length() > 9) {
                    item.optInt(0, 0);
                    english = item.optString(1, "");
                    chinese1 = item.optString(2, "");
                    chinese2 = item.optString(3, "");
                    chinesePrefix = item.optString(4, "");
                    audioName = item.optString(5, "");
                    audioUrl = item.optString(6, "");
                    item.optString(7, "");
                    item.optString(8, "");
                    item.optString(9, "");
                    item.optString(10, "");
                    imageName = item.optString(11, "");//imageName
                    imageUrl = item.optString(12, "");//imageUrl
                    item.optString(13, "");
                    item.optString(14, "");
                    item.optString(15, "");
                    item.optString(16, "");
                    item.optString(17, "");
                    item.optString(18, "");
                    item.optString(19, "");
                    item.optString(20, "");
                    item.optString(21, "");
                    item.optString(22, "");
                    item.optString(23, "");
                    item.optInt(24, -1);
                    item.optInt(25, -1);
                    item.optInt(26, -1);
                    item.optInt(27, -1);
                    item.optInt(28, -1);
                    wordLine = new WordItem();
                    wordLine.english = english;
                    //自定义中文
                    StringBuilder builder;
                    // A prefix goes on its own line before the meanings; for example prefix "n."
                    // with meanings "A" and "B" gives "n.\r\nAB".
                    if (chinesePrefix.length() > 0) {
                        builder = new StringBuilder();
                        builder.append(chinesePrefix);
                        builder.append("\r\n");
                    } else {
                        builder = new StringBuilder();
                    }
                    wordLine.chinese = StringUtils.appendTwoTexts(builder, chinese1, chinese2);
                    if (imageUrl.length() > 2) {
                        imagePath = StringUtils.appendTwoTexts(new StringBuilder(), imageDir, imageName);
                        // A name resolving outside imageDir, such as "../x.png", leaves the word
                        // with no image.
                        if (!isInDirectory(imageDir, imagePath)) {
                            //单词图名称不在图片目录内，不加载
                            wordLine.image = null;
                        } else if (cachedImages.contains(imageName)) {
                            //image file exist, use it
                            Bitmap bitmap;
                            // On an IOException, or on undecodable data, the image stays null.
                            try (FileInputStream in = new FileInputStream(imagePath)) {
                                bitmap = BitmapFactory.decodeStream(in);
                            } catch (IOException e) {
                                e.printStackTrace();
                                bitmap = null;
                            }
                            wordLine.image = bitmap;
                        } else {
                            //image file not exist, download it from server
                            requestedImages++;
                            ImageLoadTask imageLoadTask = new ImageLoadTask(new WordListImageCallback(this, wordLine));
                            imageLoadTask.executeOnExecutor(executor, imageUrl, imagePath);
                        }
                    }
                    wordLine.audioName = audioName;
                    // Audio is fetched only when its name is not yet cached and its path stays
                    // inside audioDir. The name is added to cachedAudio immediately, so a later
                    // row with the same name in this reply starts no second download.
                    if (audioUrl.length() > 2) {
                        if (!cachedAudio.contains(audioName)) {
                            audioPath = StringUtils.appendTwoTexts(new StringBuilder(), audioDir, audioName);
                            if (isInDirectory(audioDir, audioPath)) {
                                requestedAudio++;
                                AudioDownloadTask audioDownloadTask = new AudioDownloadTask(new WordListProgressCallback(this));
                                audioDownloadTask.executeOnExecutor(executor, audioUrl, audioPath);
                                cachedAudio.add(audioName);
                            }
                        }
                    }
                    activity.wordLists.add(wordLine);
                } else {
                    //附加行，追加到上一个单词的中文释义
                    if (wordLine != null) {
                        english = item.optString(1, "");
                        chinese1 = item.optString(2, "");
                        item.optString(3, "");
                        item.optString(4, "");
                        item.optString(5, "");
                        item.optString(6, "");
                        item.optString(7, "");
                        item.optString(8, "");
                        // The continuation row's two fields follow a line break; for example
                        // "n.\r\nAB" with "adj." and "C" becomes "n.\r\nAB\r\nadj.C".
                        wordLine.chinese += "\r\n" + english + chinese1;
                    }
                }
            }
            // Set after the loop, once the number of audio downloads is known; with no downloads
            // the maximum is 0.
            loadProgress.setMax(requestedAudio);
            // Marks wordLists as belonging to this unit, so returning to it skips the reload.
            activity.wordListUnitId = activity.pendingWordIndex;
            //会自动显示主体内容
            if (loadedImages >= requestedImages) {
                wordAdapter.notifyDataSetChanged();
                if (loadedAudio >= requestedAudio && popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        }
    }

    /**
     * Canonical paths are compared, with a trailing separator on the base so ".../img" does not
     * match ".../img2/a.png"; any IOException counts as outside.
     */
    private static boolean isInDirectory(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * image stays null when there is no image or its download is pending; chinese may hold several
     * lines joined by "\r\n".
     */
    public static class WordItem {
        public Bitmap image;
        public String english = "";
        public String audioName = "";
        public String chinese = "";
    }

    public class WordItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // A non-null popup means the list is still loading.
            if (popupWindow != null) {
                //正在加载时不响应
                return;
            }
            if (mediaPlayer == null) {
                return;
            }
            WordItem wordItem = activity.wordLists.get(i);
            String filePath = audioDir + wordItem.audioName;
            final File audioFile = new File(filePath);
            // Missing or empty audio files are ignored, so tapping a word before its download
            // finishes does nothing.
            if (audioFile.exists() && audioFile.length() > 0) {
                if (mediaPlayer.isPlaying()) {
                    // Before pausing the current clip, its button is set back to level 1 if its
                    // file, taken from the button tag, still exists and is non-empty.
                    if (playingButton != null && playingButton.isEnabled()) {
                        final String oldPath = (String) playingButton.getTag();
                        if (oldPath != null && oldPath.length() > 3) {
                            final File oldFile = new File(oldPath);
                            if (oldFile.exists() && oldFile.isFile() && oldFile.length() > 0) {
                                playingButton.setImageLevel(1);
                            }
                        }
                    }
                    mediaPlayer.pause();
                }
                playingButton = view.findViewById(R.id.ivclickplay);
                // The player is reset before a new data source is set, because setDataSource is
                // only allowed in the idle state; prepare is synchronous, so start follows right
                // away.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(filePath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        public final wordList list = wordList.this;

        @Override
        public void onClick(View v) {
            if (popupWindow != null) {
                return;
            }
            // The menu lists the entries of activity.wordUnits; without them the button does
            // nothing.
            if (activity.wordUnits == null) {
                return;
            }
            activity.prepareNavigation();
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();
            wordUnit.UnitEntry unitEntry;
            final int size = activity.wordUnits.size();
            MenuItem menuItem;
            for (int i = 0; i < size; i++) {
                unitEntry = activity.wordUnits.get(i);
                // Item ids are index plus one, so the third unit gets id 3 at position 2; units
                // with state 0 or less are shown disabled.
                menuItem = menu.add(Menu.NONE, i + 1, i, unitEntry.title);
                if (unitEntry.state <= 0) {
                    menuItem.setEnabled(false);
                }
            }
            popupMenu.setOnMenuItemClickListener(new WordMenuItemClickListener(this));
            popupMenu.show();
        }
    }

    public class WordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads activity.wordLists live, so the count follows each clear and refill.
            return activity.wordLists.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns no item; the click listener reads activity.wordLists by position instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // New rows get a ViewHolder stored as their tag; recycled rows reuse it, which avoids
            // repeated findViewById calls.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.item_wordlist, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.playButton = view.findViewById(R.id.ivclickplay);
                viewHolder.englishText = view.findViewById(R.id.tvWord);
                viewHolder.chineseText = view.findViewById(R.id.tvWordcn);
                viewHolder.wordImage = view.findViewById(R.id.ivWord);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            final WordItem localWord = activity.wordLists.get(i);
            viewHolder.englishText.setText(localWord.english);
            viewHolder.chineseText.setText(localWord.chinese);
            viewHolder.wordImage.setImageBitmap(localWord.image);
            // The tag holds the full audio path, which the tap handler reads back from
            // playingButton to check the file.
            viewHolder.playButton.setTag(audioDir + localWord.audioName);
            // A recycled row may still show another word's audio as ready.
            viewHolder.playButton.setImageLevel(0);
            // Level 1 marks audio that is ready to play: the file exists, is a regular file and is
            // not empty.
            if (viewHolder.playButton != null && viewHolder.playButton.isEnabled()) {
                String audioTag = audioDir + localWord.audioName;
                if (audioTag != null && audioTag.length() > 3) {
                    File file = new File(audioTag);
                    if (file.exists() && file.isFile()) {
                        if (file.length() > 0) {
                            //音频文件已存在
                            viewHolder.playButton.setImageLevel(1);
                        }
                    }

                }
            }

            return view;
        }

        public class ViewHolder {
            public ImageView playButton;
            public TextView englishText;
            public TextView chineseText;
            public ImageView wordImage;
        }

    }
}
