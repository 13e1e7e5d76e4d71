/*
 * Works on the player that fired the callback, so looping and a fresh info listener bound to the
 * same advert apply to whichever player was prepared.
 */
package app.nav.splash;

import android.media.MediaPlayer;

import com.cysaren.pzdd.before.Advert;

// 视频准备完成时：设置循环播放，注册媒体信息监听隐藏封面
public final class AdvertPreparedListener implements MediaPlayer.OnPreparedListener {
    public final Advert advert;

    @Override
    public final void onPrepared(MediaPlayer mp) {
        mp.setLooping(true);
        mp.setOnInfoListener(new AdvertInfoListener(advert));
    }

    public AdvertPreparedListener(Advert advert) {
        super();
        this.advert = advert;
    }
}
