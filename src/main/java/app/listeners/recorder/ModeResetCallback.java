/*
 * A result callback bound to a dianduPage.GestureTapListener: when the operation it was handed to
 * reports back, it drops that listener's page to the idle mode.
 */
package app.listeners.recorder;

import com.cysaren.pzdd.columns.Takephoto.dianduPage;

// 把点读模式复位为0
public final class ModeResetCallback implements com.cysaren.pzdd.columns.Takephoto.dianduPage.ResultCallback {
    public final com.cysaren.pzdd.columns.Takephoto.dianduPage.GestureTapListener holder;

    public ModeResetCallback(com.cysaren.pzdd.columns.Takephoto.dianduPage.GestureTapListener holder) {
        this.holder = holder;
    }
    @Override
    public final void onResult(int result) {
        // The result code is ignored; the page always returns to mode 0.
        holder.page.setMode(0);
    }
}
