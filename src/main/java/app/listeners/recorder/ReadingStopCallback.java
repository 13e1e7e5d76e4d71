/*
 * When the recording dialog reports a result, returns the reading page to mode 0, whatever result
 * value arrives.
 */
package app.listeners.recorder;

import com.cysaren.pzdd.columns.Takephoto.dianduPage;

// 录音窗口关闭后把点读模式复位为0
public final class ReadingStopCallback implements com.cysaren.pzdd.columns.Takephoto.dianduPage.ResultCallback {
    public final dianduPage page; // 所在fragment

    public ReadingStopCallback(dianduPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(int result) {
        page.setMode(0);
    }
}
