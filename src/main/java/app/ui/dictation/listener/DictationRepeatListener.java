/*
 * Toggle handler that plays the click sound and then passes the checked state straight to the
 * dictation view's repeat setting.
 */
package app.ui.dictation.listener;

import android.widget.CompoundButton;

import com.cysaren.pzdd.columns.Dictation.Dictation;

public final class DictationRepeatListener implements CompoundButton.OnCheckedChangeListener {

    private final Dictation dictation;

    public DictationRepeatListener(Dictation dictation) {
        this.dictation = dictation;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        dictation.activity.playClickSound();
        dictation.wordView.setRepeat(isChecked);
    }
}
