/*
 * A result callback bound to a dianduPage.GestureTapListener: whenever the pending operation
 * reports back, with any result, it switches that listener's page to mode 10.
 */
package app.listeners.recorder;

import com.cysaren.pzdd.columns.Takephoto.dianduPage;

// 把点读模式设为10
public final class FollowReadingModeCallback implements com.cysaren.pzdd.columns.Takephoto.dianduPage.ResultCallback {
    public final com.cysaren.pzdd.columns.Takephoto.dianduPage.GestureTapListener holder;

    public FollowReadingModeCallback(com.cysaren.pzdd.columns.Takephoto.dianduPage.GestureTapListener holder) {
        this.holder = holder;
    }

    @Override
    public final void onResult(int result) {
        // The result code is ignored. Mode 10 is treated like mode 0 by WordSelectClickListener.
        holder.page.setMode(10);
    }
}
