/*
 * Lets a touch on the video view pause or resume it when built with enabled true; with false,
 * touches are ignored. Returning false leaves the event to the view's other handlers.
 */
package app.video;

import android.view.MotionEvent;
import android.view.View;

import com.cysaren.pzdd.controls.CustomVideoView;

public final class VideoTouchToggle implements View.OnTouchListener {
    public final CustomVideoView videoView;
    /**
     * Fixed at construction, so toggling can't be switched on or off later.
     */
    public final boolean toggleEnabled;

    public VideoTouchToggle(CustomVideoView videoView, boolean enabled) {
        this.videoView = videoView;
        this.toggleEnabled = enabled;
    }

    // Switches between play and pause on touch; the event is never consumed.
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (toggleEnabled) {
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
        }
        return false;
    }
}
