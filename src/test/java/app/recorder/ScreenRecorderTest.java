/*
 * Tests the ScreenRecorder singleton without an activity. They cover how configure merges its
 * values into the MediaRecorder settings, that a missing storage permission leaves no output
 * folder, and that start needs a projection and ends when the duration limit is reported.
 */
package app.recorder;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import systemui.CaptureDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenRecorder recorder;

    @Before
    public void reset() {
        // Cleared first so getInstance builds a new recorder with its default settings.
        ScreenRecorder.instance = null;
        recorder = ScreenRecorder.getInstance();
    }

    @Test
    public void zeroKeepsValuesOddSizesRoundDownAndLandscapeSwaps() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        recorder.configure(false, 1081, 1921, 0, 3000);
        // Zeros keep the width, height and bitrate of the first call. Landscape swaps width and
        // height. The odd 1081 by 1921 rounds down to 1080 by 1920, so the video is 1920 by 1080.
        recorder.configure(true, 0, 0, 0, 0);
        recorder.prepareRecorder();
        ShadowMediaRecorder media = shadowOf(recorder.recorder);
        assertEquals(1920, media.getVideoWidth());
        assertEquals(1080, media.getVideoHeight());
        assertEquals(3000, media.getVideoEncodingBitRate());
        // Default limits expected from prepareRecorder: 60 s and 100 MiB.
        assertEquals(60000, media.getMaxDuration());
        assertEquals(100 * 1024 * 1024, media.getMaxFileSize());
    }

    @Test
    public void withoutStoragePermissionThereIsNoOutputFolder() {
        // No grant in this test, so the folder is null.
        assertNull(recorder.getOutputDir());
    }

    @Test
    public void startNeedsAProjectionAndTheDurationLimitStops() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // No projection is set yet, so start leaves recording false.
        recorder.start();
        assertFalse(recorder.recording);
        MediaProjection projection = app.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(Activity.RESULT_OK, CaptureDialog.agree());
        // Registered before the projection is used, as MainActivity does.
        projection.registerCallback(new MediaProjection.Callback() { }, null);
        recorder.setProjection(projection);
        recorder.start();
        assertTrue(recorder.recording);
        // Reports the duration limit; the recorder must stop and release its MediaRecorder by
        // itself.
        shadowOf(recorder.recorder).getInfoListener()
                .onInfo(recorder.recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertFalse(recorder.recording);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder.recorder).getState());
    }
}
