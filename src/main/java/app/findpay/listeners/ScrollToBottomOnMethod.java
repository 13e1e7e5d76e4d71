/*
 * Scrolls the given ScrollView to its bottom when run; PayMethodCheckListener posts one after each
 * accepted choice.
 */
package app.findpay.listeners;

import android.view.View;
import android.widget.ScrollView;

import com.cysaren.pzdd.columns.FindPayFragment;

public final class ScrollToBottomOnMethod implements Runnable {
    public final ScrollView scrollView;

    public ScrollToBottomOnMethod(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        ScrollView scrollView = ScrollToBottomOnMethod.this.scrollView;
        // reads the fragment's static field; the value itself is not used
        int scrollDelay = FindPayFragment.scrollDelay;
        // fullScroll with FOCUS_DOWN jumps straight to the bottom of the scroll content.
        scrollView.fullScroll(View.FOCUS_DOWN);
    }
}
