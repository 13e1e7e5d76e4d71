/*
 * Runs a word-dictation screen: it fetches the unit list for the configured book when the
 * activity's cached list belongs to another book, shows it in a spinner, and on choosing an
 * available unit requests that unit's words, downloads missing audio into a per-book directory and
 * hands the words to wordView. The loading popup closes only once the word response has been
 * handled (loaded) and every download it started has completed (doneCount reaching totalCount);
 * whichever of onDataReceived or a download callback sees both last closes it. Playback is a
 * PlayTask that ticks every 100 ms, scrolls wordView toward the current word and plays its
 * recordings repeatTimes times before moving on. The action button's label holds the play or pause
 * state, and onDestroyView cancels the task and releases the player.
 */
package com.cysaren.pzdd.columns.Dictation;

import app.helper.AudioDownloadTask;
import app.helper.AppUtils;
import app.helper.HttpTask;
import app.helper.ResIds;
import app.ui.dictation.listener.DictationItem;
import app.ui.dictation.listener.DictationRepeatListener;
import app.ui.dictation.listener.DictationShuffleListener;
import app.video.TaskFragment;
import app.strings.StringUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;

/**
 * The inherited popupWindow field is shared by the startup waiting popup and the unit loading
 * popup, and the play button checks it too, so only the most recently shown popup is tracked.
 */
public class Dictation extends TaskFragment {
    public UnitAdapter unitAdapter;
    public Spinner unitSpinner;
    public TextView intervalText;
    public TextView repeatText;
    public DictationView wordView;
    public Button actionButton;

    public Switch orderSwitch;
    public ImageView logoView;
    public LayoutInflater inflater;
    public ProgressBar progressBar;
    /**
     * Replaced on each play and cancelled on pause, on a new play and when the view is destroyed,
     * so at most one task is meant to be ticking.
     */
    public PlayTask playTask;

    /**
     * totalCount grows by one per download started and doneCount by one per download completed;
     * both are reset to 0 when a word response arrives.
     */
    public int doneCount;
    public int totalCount;
    /**
     * Set false when a word request is sent and true once its response is handled, so a download
     * callback cannot close the popup before all downloads for that response have been counted.
     */
    public boolean loaded;

    /**
     * Ends with "/audio/", so file names from the server are appended directly.
     */
    public String audioDir;
    /**
     * Names listed from audioDir at view creation plus every name whose download has been started,
     * not finished; used to skip repeat downloads.
     */
    public List<String> downloadedFiles;
    /**
     * Words from the latest response in server order; wordView.items receives a copy that may be
     * shuffled.
     */
    public ArrayList<DictationItem> words;

    public Dictation() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for UnitAdapter.buildView, which inflates its rows with it.
        this.inflater = inflater;
        label = "Dictation";
        layoutId = R.layout.fragment_dictation;
        return inflater.inflate(R.layout.fragment_dictation, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissed here so a waiting or loading popup does not outlive the view.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        if (playTask != null && playTask.getStatus() == AsyncTask.Status.RUNNING) {
            playTask.cancel(true);
        }
        // Nulling the player makes any later PlayTask tick take the stop branch, since a null
        // player yields status -1.
        if (wordView != null && wordView.player != null) {
            if (wordView.player.isPlaying()) wordView.player.stop();
            wordView.player.release();
            wordView.player = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Units are fetched only when the activity's cached list belongs to a different book;
        // otherwise the cached list is reused and the adapter is refreshed at the end of this
        // method.
        boolean unitsRequested = false;
        if (activity.dictationBookId != MainApp.appConfig.bookId) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View v = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(v);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            if (activity.dictationUnits != null) {
                activity.dictationUnits.clear();
                activity.dictationUnits.trimToSize();
                activity.dictationUnits = null;
            }
            activity.dictationUnits = new ArrayList<>();
            // Index 0 is a blank placeholder with available 0 and unitId 0; UnitSelectedListener
            // lets position 0 through but sends no request for it, so the spinner can rest on it.
            activity.dictationUnits.add(new UnitItem("", 0, 0));
            HashMap<String, String> param = new HashMap<>();
            param.put("marketid", "C");
            param.put("bookid", String.valueOf(MainApp.appConfig.bookId));
            // The response comes back through onDataReceived with funcId 32, which fills the list
            // and closes the waiting popup.
            new HttpTask("https://api.example/bookdata/dictationunit",
                    32, param, activity).executeOnExecutor(executor);
            unitsRequested = true;
        }
        super.onViewCreated(view, savedInstanceState);

        this.unitSpinner = rootView.findViewById(R.id.spUnit);
        SeekBar intervalSeekBar = rootView.findViewById(R.id.sbInterval);
        SeekBar repeatSeekBar = rootView.findViewById(R.id.sbRepeat);
        this.intervalText = rootView.findViewById(R.id.tvInterval);
        this.repeatText = rootView.findViewById(R.id.tvRepeat);
        this.wordView = rootView.findViewById(R.id.dvWords);
        this.actionButton = rootView.findViewById(R.id.btAction);
        Switch repeatSwitch = rootView.findViewById(R.id.swLoop);
        this.orderSwitch = rootView.findViewById(R.id.swOrder);
        this.logoView = rootView.findViewById(R.id.ivLogo);

        // Load a random image to logo
        Random rand = new Random();
        // Uniform index from 0 to ResIds.ids.length - 1.
        int i = rand.nextInt(ResIds.ids.length);
        Glide.with(this).load(ResIds.ids[i]).into(logoView);

        // Audio
        audioDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDirPath).append("/book"),
                MainApp.appConfig.bookId, "/audio/");
        File dir = new File(audioDir);
        // If the directory can neither be found nor created, the rest of the setup is skipped, so
        // the spinner, listeners, words and downloadedFiles stay unset.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        downloadedFiles = AppUtils.listFileNames(audioDir);
        words = new ArrayList<>();

        // Spinner
        unitAdapter = new UnitAdapter(activity, android.R.layout.simple_spinner_item, activity.dictationUnits);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdapter);

        unitSpinner.setOnItemSelectedListener(new UnitSelectedListener());
        // Title
        TextView textView = rootView.findViewById(R.id.tvTitle);
        textView.setText("单词听写");
        // Info
        textView = rootView.findViewById(R.id.tvInfo);
        textView.setText("请准备好纸笔，点击播放按钮开始播放单词录音。");

        // Interval progress 0 to 8 is passed on unchanged; repeat progress 0 to 4 maps to 1 to 5
        // repeats. Progress is set before any listener is attached, so these calls play no click
        // sound.
        intervalSeekBar.setMax(8);
        repeatSeekBar.setMax(4);
        intervalSeekBar.setProgress(1);
        repeatSeekBar.setProgress(1);
        // These texts match the starting progress of 1 on both bars, which gives interval 1 and
        // repeats 1 + 1 = 2.
        intervalText.setText("读音间隔：1秒");
        repeatText.setText("重复次数：2次");
        repeatSwitch.setChecked(false);
        orderSwitch.setChecked(false);

        wordView.setRepeatTimes(2);
        wordView.setInterval(1);

        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                activity.playClickSound();
                // For example, progress 3 shows an interval of 3 seconds and passes 3 to wordView.
                String info = String.format(Locale.CHINESE, "读音间隔：%d秒", progress);
                intervalText.setText(info);
                wordView.setInterval(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        repeatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                activity.playClickSound();
                // Progress 0 gives 1 repeat and progress 4 gives 5, matching the setMax(4) range.
                String info = String.format(Locale.CHINESE, "重复次数：%d次", progress + 1);
                repeatText.setText(info);
                wordView.setRepeatTimes(progress + 1);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        actionButton.setText("播放");
        actionButton.setOnClickListener(new PlayClickListener());

        repeatSwitch.setOnCheckedChangeListener(new DictationRepeatListener(this));
        orderSwitch.setOnCheckedChangeListener(new DictationShuffleListener(this));

        // With a cached list nothing else will refresh the adapter; with a request pending, the
        // funcId 32 response does it.
        if (!unitsRequested) {
            unitAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDataReceived(int funcId, String nonce, @Nullable JSONArray data, @Nullable String message, @Nullable byte[] bytes) {
        // funcId 32 answers the unit request made in onViewCreated and 33 the word request made in
        // UnitSelectedListener.
        if (funcId == 32) {
            if (data != null) {
                for (int i = 0; i < data.length(); ++i) {
                    JSONArray item = data.optJSONArray(i);
                    // Each row is [available, unitId, text]; the defaults -1 and 0 make a row
                    // missing those fields unselectable and request-free.
                    int available = item.optInt(0, -1);
                    int unitId = item.optInt(1, 0);
                    String unitText = item.optString(2, "");
                    UnitItem unit = new UnitItem(unitText, available, unitId);
                    activity.dictationUnits.add(unit);
                }
                unitAdapter.notifyDataSetChanged();
            }
            // Closed even when data is null, so a failed unit request does not leave the focusable
            // waiting popup blocking the screen.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        } else if (funcId == 33) {
            if (data != null) {
                // Counters restart before any download of this response is counted, so the
                // progress bar reflects this unit only.
                totalCount = 0;
                doneCount = 0;
                progressBar.setProgress(0);
                words.clear();
                for (int i = 0; i < data.length(); ++i) {
                    JSONArray item = data.optJSONArray(i);
                    // Row layout: translation, phonetic, english, translation file, translation
                    // URL, phonetic file, phonetic URL.
                    String translation = item.optString(0, "");
                    String phonetic = item.optString(1, "");
                    String english = item.optString(2, "");
                    String translationFile = item.optString(3, "");
                    String translationUrl = item.optString(4, "");
                    String phoneticFile = item.optString(5, "");
                    String phoneticUrl = item.optString(6, "");
                    boolean translationInDir = isInsideAudioDir(translationFile);
                    boolean phoneticInDir = isInsideAudioDir(phoneticFile);
                    // Downloads only names that stay inside audioDir, have a URL longer than 3
                    // characters and are not yet present. Adding the name right away stops a
                    // repeat within the same response from downloading twice.
                    if (translationInDir && translationUrl.length() > 3
                            && !downloadedFiles.contains(translationFile)) {
                        downloadAudio(translationUrl, audioDir + translationFile);
                        downloadedFiles.add(translationFile);
                    }
                    if (phoneticInDir && phoneticUrl.length() > 3
                            && !downloadedFiles.contains(phoneticFile)) {
                        downloadAudio(phoneticUrl, audioDir + phoneticFile);
                        downloadedFiles.add(phoneticFile);
                    }
                    DictationItem word = new DictationItem();
                    word.text = translation + " " + english + " " + phonetic;
                    // A path is set whenever the name stays inside audioDir and is over 3
                    // characters, even if no download was started, so an already present file is
                    // still used; otherwise the empty string makes PlayTask skip this recording,
                    // because it plays only paths longer than 3.
                    if (translationInDir && translationFile.trim().length() > 3) {
                        word.translation = StringUtils.appendTwoTexts(new StringBuilder(),
                                audioDir, translationFile);
                    }
                    else {
                        word.translation = "";
                    }
                    if (phoneticInDir && phoneticFile.trim().length() > 3) {
                        word.phonetic = StringUtils.appendTwoTexts(new StringBuilder(),
                                audioDir, phoneticFile);
                    }
                    else {
                        word.phonetic = "";
                    }
                    words.add(word);
                }
                // Only wordView's copy is shuffled; words keeps server order.
                boolean shuffle = this.orderSwitch.isChecked();
                this.wordView.items.clear();
                this.wordView.items.addAll(words);
                // The old index may lie past the end of the new list.
                this.wordView.currentIndex = 0;
                if (shuffle) {
                    Collections.shuffle(this.wordView.items);
                }
            }
            // Recording the book here lets later views of this fragment reuse the unit list
            // instead of requesting it again.
            activity.dictationBookId = MainApp.appConfig.bookId;
            // Set after the loop, when totalCount already counts every download this response
            // started.
            progressBar.setMax(totalCount);
            loaded = true;
            // When no download was started, 0 >= 0 holds and the popup closes here; otherwise the
            // last download callback closes it, now that loaded is true.
            if (doneCount >= totalCount && this.popupWindow != null) {
                this.popupWindow.dismiss();
                this.popupWindow = null;
                this.wordView.fitText(4);
                this.wordView.invalidate();
            }
        }

    }

    /**
     * Both paths are made canonical, so a name such as "../x.mp3" resolves outside base and fails
     * the prefix test; the appended separator keeps a sibling directory whose name merely begins
     * with base's name from passing. An IOException counts as outside.
     */
    private boolean isInsideAudioDir(String name) {
        try {
            File base = new File(audioDir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    public final void downloadAudio(String url, String path) {
        // Counted before the task runs, so by the end of the response loop totalCount holds every
        // download started for it.
        ++totalCount;
        new AudioDownloadTask(new AudioDownloadTask.PageListener() {
            @Override
            public void onComplete(String res) {
                // Each completion advances the bar; the popup closes only when the count is
                // reached and the response has been fully handled.
                ++doneCount;
                progressBar.setProgress(doneCount);
                if (doneCount >= totalCount && loaded && popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                    wordView.fitText(4);
                    wordView.invalidate();
                }
            }

            @Override
            public void onProgress(Integer... i) {
            }
        }).executeOnExecutor(executor, url, path);
    }

    /**
     * available > 0 makes a unit selectable, and unitId > 0 makes selecting it request words; the
     * placeholder has 0 for both.
     */
    public class UnitItem {
        public UnitItem(String text, int available, int unitId) {
            this.text = text;
            this.available = available;
            this.unitId = unitId;
        }
        public String text;
        public int available;
        public int unitId;

    }

    // Adapter
    public class UnitAdapter extends ArrayAdapter<UnitItem> {
        public UnitAdapter(Context context, int resource, List<UnitItem> items) {
            super(context, resource, items);
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return buildView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public @NonNull
        View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return buildView(position, convertView, parent, android.R.layout.simple_spinner_item);
        }

        /**
         * New rows are inflated and get a holder; reused rows take the holder from their tag. Rows
         * with available 0 or less are drawn disabled.
         */
        public final View buildView(int position, @Nullable View convertView, @NonNull ViewGroup parent, int layout) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(layout, parent, false);
                holder = new ViewHolder();
                holder.label = convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            UnitItem item = getItem(position);
            if (item != null) {
                holder.label.setText(item.text);
                // A recycled row may come from a disabled one.
                holder.label.setEnabled(item.available > 0);
            }
            return convertView;
        }
        public class ViewHolder {
            public TextView label;
        }
    }

    // Select a unit
    public class UnitSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // An unavailable unit resets the selection to the placeholder, which fires this
            // listener again at position 0, where unitId 0 sends no request.
            UnitItem item = activity.dictationUnits.get(position);
            if (position > 0 && item.available <= 0) {
                // Cannot be selected
                unitSpinner.setSelection(0, true);
                return;
            }
            if (item.unitId > 0) {
                activity.playClickSound();
                // Clicking the button while it shows the pause label cancels the running PlayTask
                // before the word list is replaced.
                if (actionButton.getText() == "暂停") {
                    actionButton.callOnClick();
                }
                // The loading popup of an earlier selection that is still shown is closed first.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                popupWindow = new PopupWindow();
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                // Unlike the startup waiting popup, this one takes neither focus nor touches.
                popupWindow.setFocusable(false);
                popupWindow.setOutsideTouchable(false);
                popupWindow.setTouchable(false);
                View v = View.inflate(getActivity(), R.layout.popwindow_loading, null);
                // Assigned before the request is sent because the response handler and every
                // download callback update this bar.
                progressBar = v.findViewById(R.id.pbLoading);
                progressBar.setProgress(0);
                popupWindow.setContentView(v);
                popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                // Cleared so downloads finishing before the new response is handled cannot close
                // the popup.
                loaded = false;
                HashMap<String, String> param = new HashMap<>();
                param.put("bookid", String.valueOf(MainApp.appConfig.bookId));
                param.put("unitid", String.valueOf(item.unitId));
                new HttpTask("https://api.example/bookdata/dictationword",
                        33, param, activity).executeOnExecutor(executor);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    // Play button click
    public class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            activity.playClickSound();
            // Play is refused while there are no words or a popup is still showing, so playback
            // never starts during loading.
            if (actionButton.getText() == "播放") {
                if (words.size() <= 0 ||
                        ((popupWindow != null) && (popupWindow.isShowing()))
                ) {
                    return;
                }
                // Case Play
                wordView.snapToCurrent();
                // Any earlier task that was not cancelled is stopped first, so two tasks never
                // tick together.
                if (playTask != null && !playTask.isCancelled()) {
                    playTask.cancel(true);
                }
                playTask = new PlayTask();
                playTask.executeOnExecutor(executor);
                actionButton.setText("暂停");
            } else if (actionButton.getText() == "暂停") {
                // Case Pause
                if (playTask != null && !playTask.isCancelled()) {
                    // cancel(true) interrupts the sleep in doInBackground; the exception is caught
                    // and the loop then ends on isCancelled().
                    playTask.cancel(true);
                }
                actionButton.setText("播放");
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class PlayTask extends AsyncTask<String, Integer, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(String... strings) {
            // Each 100 ms tick calls publishProgress with no values, so onProgressUpdate runs once
            // per tick on the UI thread; the 100 added to waitedMs matches this sleep.
            while (!isCancelled()) {
                try {
                    Thread.sleep(100);
                    publishProgress();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Animation
            float off = wordView.getOffsetY();
            // Moves a bounded step toward the current word each tick. Example: offsetY 0,
            // itemHeight 60, currentIndex 5, centerY 100, scrollFactor 4 give (0 + 300 - 100) / 4
            // = 50, clamped to 30, so the offset drops by 30.
            float diff = (wordView.offsetY + wordView.itemHeight * wordView.currentIndex -
                    wordView.centerY) / wordView.scrollFactor;
            if (diff > 30) diff = 30;
            if (diff < -30) diff = -30;
            wordView.setOffsetY(off - diff);
            wordView.invalidate();

            // Logic: -1 stops playback, 1 moves on to the next word
            int status;
            MediaPlayer player = wordView.player;
            if (player == null) {
                status = -1;
            } else {
                status = 0;
                if (!player.isPlaying()) {
                    // The first idle tick after a recording ends resets waitedMs to 0. Each later
                    // idle tick adds 100, so the next recording starts once the idle ticks reach
                    // interval.
                    if (wordView.waiting) {
                        // Example: with interval 1000, the first idle tick sets waitedMs to 0 and
                        // the eleventh reaches 1000, about a second after the last recording
                        // ended.
                        wordView.waitedMs += 100;
                    } else {
                        wordView.waiting = true;
                        wordView.waitedMs = 0;
                    }
                    if (wordView.playCount < wordView.repeatTimes) {
                        if (wordView.waitedMs >= wordView.interval) {
                            DictationItem item = wordView.items.get(wordView.currentIndex);
                            // Alternate between the two recordings, falling back to whichever exists
                            String path;
                            // Even plays prefer translation and odd plays prefer phonetic, each
                            // falling back to the other. With both present and repeatTimes 3 the
                            // order is translation, phonetic, translation; with only translation
                            // all three plays use it.
                            if (wordView.playCount % 2 == 0 ? item.translation.length() <= 3 : item.phonetic.length() > 3) {
                                path = item.phonetic;
                            } else {
                                path = item.translation;
                            }
                            if (path.length() > 3) {
                                try {
                                    wordView.player.reset();
                                    wordView.player.setDataSource(path);
                                    wordView.player.prepare();
                                    wordView.player.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Counted even when nothing was played or preparing failed, so a word
                            // without a usable recording still ends after repeatTimes ticks that
                            // pass the interval check.
                            wordView.playCount++;
                        }
                    } else {
                        wordView.resetPlayState();
                        // After the last word the index wraps to 0; playback stops unless repeat
                        // is set, and a wrap that goes on keeps status 0, so the logo does not
                        // change.
                        if (wordView.currentIndex >= wordView.items.size() - 1) {
                            wordView.currentIndex = 0;
                            if (!wordView.repeat) {
                                status = -1;
                            }
                        } else {
                            wordView.currentIndex++;
                            status = 1;
                        }
                        wordView.snapToCurrent();
                    }
                } else {
                    // Clearing waiting makes the next idle tick restart waitedMs at 0.
                    wordView.waiting = false;
                }
            }
            if (status == -1) {
                // Stopping goes through the button so its label and the task are changed together,
                // exactly as a manual pause.
                if (actionButton.getText() == "暂停") {
                    actionButton.callOnClick();
                }
            } else if (status == 1) {
                // New image.
                Random rand = new Random();
                int i = rand.nextInt(ResIds.ids.length);
                // A fresh random logo is shown each time playback advances to the next word.
                Glide.with(Dictation.this).load(ResIds.ids[i]).into(logoView);
            }
        }
    }
}
