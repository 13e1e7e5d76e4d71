/*
 * AdvertPreparedListener installs this listener once the player is prepared. On
 * MEDIA_INFO_VIDEO_RENDERING_START it sets the advert's imageView to GONE, which also takes it out
 * of the layout.
 */
package app.nav.splash;

import android.media.MediaPlayer;
import android.view.View;

import com.cysaren.pzdd.before.Advert;

// 媒体信息监听：首帧渲染后隐藏封面图片
public final class AdvertInfoListener implements MediaPlayer.OnInfoListener {
    public final Advert advert;

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        boolean handled = false;
        // Returning true marks the first rendered frame handled;
        // every other event returns false.
        if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            advert.imageView.setVisibility(View.GONE);
            handled = true;
        }

        return handled;
    }

    public AdvertInfoListener(Advert advert) {
        super();
        this.advert = advert;
    }
}
