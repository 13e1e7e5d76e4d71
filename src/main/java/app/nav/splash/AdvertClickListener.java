/*
 * Sets the advert's countdownFinished flag to true on a click; nothing here ever sets it back to
 * false.
 */
package app.nav.splash;

import android.view.View;

import com.cysaren.pzdd.before.Advert;

public final class AdvertClickListener implements View.OnClickListener {
    public final Advert advert;

    @Override
    public final void onClick(View v) {
        this.advert.countdownFinished = true;
    }

    public AdvertClickListener(Advert advert) {
        super();
        this.advert = advert;
    }
}
