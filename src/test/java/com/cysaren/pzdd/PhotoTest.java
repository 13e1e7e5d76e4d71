/*
 * Tests the photo screen of a unit in book 101. openUnit starts the app as a user, closes any
 * startup dialog and taps a unit row to reach Takebookphoto. captions reads each grid tile through
 * its adapter, and click and press drive the grid and the latest dialog's buttons. photograph
 * registers a fake camera and cropper, answers both requests by writing a JPEG to each output URI,
 * then waits for the page to be recognised. Pictures from the stub server's files act as pages
 * that should be recognised, and a blank bitmap as one that should not.
 */
package com.cysaren.pzdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cysaren.pzdd.columns.Takephoto.Takebookphoto;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    /** Starts the app as this user with book 101 chosen and taps the unit at this row. */
    static Takebookphoto openUnit(int userId, int row) {
        RuntimeEnvironment.getApplication().getSharedPreferences("HechiPZDDShares", 0).edit()
                .putInt("CurBook", 101).commit();
        MainActivity main = AppLauncher.start(userId);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // A startup dialog may or may not appear, so it is closed only when present.
        if (prompt != null) prompt.dismiss();
        return tapUnit(main, row);
    }

    static Takebookphoto tapUnit(MainActivity main, int row) {
        ListView units = main.findViewById(R.id.lvUnitlist);
        // Position and id are both the row, as the unit list's click handler receives them.
        units.performItemClick(null, row, row);
        AppLauncher.runLooper(2500);
        return (Takebookphoto) main.currentFragment;
    }

    static List<String> captions(Takebookphoto page) {
        GridView grid = page.rootView.findViewById(R.id.gvPhotos);
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // getView builds each tile on its own, so captions can be read without laying out the
            // grid.
            View tile = grid.getAdapter().getView(i, null, grid);
            captions.add(((TextView) tile.findViewById(R.id.tvPhoto)).getText().toString());
        }
        return captions;
    }

    static void click(Takebookphoto page, int position) {
        GridView grid = page.rootView.findViewById(R.id.gvPhotos);
        grid.performItemClick(null, position, position);
    }

    static void press(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        AppLauncher.runLooper(100);
    }

    /** Plays the camera and the cropper: each writes this picture (as a JPEG) to the output URI. */
    static void photograph(Takebookphoto page, Bitmap picture) throws Exception {
        MainActivity main = page.activity;
        // Registers a camera and a cropper whose filters match the capture action and the CROP
        // action on image data, so both intents resolve.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, capture);
        ComponentName cropper = new ComponentName("com.example.camera", "com.example.camera.Crop");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(cropper);
        IntentFilter crop = new IntentFilter("com.android.camera.action.CROP");
        crop.addDataType("image/*");
        crop.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(cropper, crop);
        // Cleared so the first request read below is the capture started by this tap.
        shadowOf(main).clearNextStartedActivities();
        click(page, 0);
        if (page.totalPages >= 0) press(R.id.btCancel);    // not the other users' pages
        press(R.id.btOK);                                   // 拍照
        ShadowActivity shadow = shadowOf(main);
        // Capture comes first, then crop; each result is sent back before the next request is
        // taken, because the crop starts only after the capture result.
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, "com.android.camera.action.CROP"}) {
            ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
            assertEquals(action, request.intent.getAction());
            Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        }
        // The long wait covers uploading the cropped photo, recognising it and writing the page's
        // audio.
        AppLauncher.runLooper(8000);
    }

    static Bitmap serverPage(String name) {
        return BitmapFactory.decodeFile("stubs/server/files/" + name);
    }

    @Test
    public void listsTheFreePagesOfAUnitAndTheGuideWhereNoPagesAreKnown() {
        Takebookphoto page = openUnit(1001, 0);
        assertEquals(List.of("课本拍照", "第1页", "第2页"), captions(page));   // 3 photos, FreeCount 2
        assertEquals(View.GONE, page.guideText.getVisibility());
        // The picture of page 2 is saved in the photo directory under its page file name.
        assertTrue(new File(page.photoDir, "page1011_2.png").length() > 0);

        page.activity.navController.popBackStack();
        AppLauncher.runLooper(2500);
        page = tapUnit(page.activity, 1);                                          // unit 1012: no full set
        assertEquals(List.of("课本拍照"), captions(page));
        assertEquals(View.VISIBLE, page.guideText.getVisibility());
        assertTrue(page.guideText.getText().toString().contains("翻到第5-8页"));
    }

    @Test
    public void theAddTileOffersOtherUsersPagesToTheBooksOwner() {
        Takebookphoto page = openUnit(1003, 0);
        // For the book's owner the add tile first offers other users' pages; OK accepts them and
        // the list grows to four pages.
        click(page, 0);
        press(R.id.btOK);                                                  // 确认
        AppLauncher.runLooper(2500);
        assertEquals(List.of("课本拍照", "第1页", "第2页", "第3页", "第4页"), captions(page));
    }

    @Test
    public void aPhotographedPageIsRecognisedAndItsAudioWritten() throws Exception {
        Takebookphoto page = openUnit(1003, 0);
        photograph(page, serverPage("page1011_1.png"));
        List<String> captions = captions(page);                 // (the server keeps earlier tests' pages)
        assertEquals("第1页", captions.get(captions.size() - 1));
        // The recognised page appears once, as the last tile, so no earlier tile already held it.
        assertEquals(captions.indexOf("第1页"), captions.size() - 1);
        assertTrue(Files.size(Paths.get(page.audioDir, "page1011_1.wav")) > 1000);      // downloaded
        byte[] speech = Files.readAllBytes(Paths.get(page.audioDir, "page1011_1_n2.wav")); // synthesised
        // Synthesised speech is a WAV file, which starts with RIFF, and is longer than 8000 bytes.
        assertEquals("RIFF", new String(speech, 0, 4));
        assertTrue(speech.length > 8000);

        // A blank picture is not recognised, so one tile is added with the unknown-picture
        // caption.
        photograph(page, Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888));   // a black picture
        assertEquals(captions.size() + 1, captions(page).size());
        assertEquals("未知图片", captions(page).get(captions.size()));
    }
}
