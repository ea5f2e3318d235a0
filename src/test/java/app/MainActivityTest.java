/*
 * Launches MainActivity from its launcher intent and drives it as a user would. A test grants
 * storage, taps the button and answers the consent request with CaptureDialog's result. It then
 * moves the main looper's clock so progress and stop callbacks arrive. Each test checks the
 * button, the status line and the MediaRecorder and virtual display of the shared ScreenRecorder.
 */
package app;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.time.Duration;
import java.util.List;

import app.recorder.ScreenRecorder;
import systemui.CaptureDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // ScreenRecorder is a singleton: without this, a recording left running by an earlier test
        // would make the next click stop instead of start.
        ScreenRecorder.instance = null;
    }

    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.fxwff.yxh47");
        // Also proves MainActivity is the launcher activity of this package.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() runs create, start and resume, so the views exist on return.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private MainActivity answerCaptureDialog(int resultCode, Intent result) {
        // Granted before launch, so onCreate does not ask and the recorder has somewhere to write.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        activity.button.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // The click must open the consent screen, which lives in the systemui package.
        assertEquals("com.android.systemui", asked.intent.getComponent().getPackageName());
        // Feeds the answer back as onActivityResult for the same request.
        shadowOf(activity).receiveResult(asked.intent, resultCode, result);
        return activity;
    }

    private static void passSeconds(int seconds) {
        // Moves the main looper's clock so delayed posts due by then run; zero seconds runs only
        // what is already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void opensWithRecordAndAsksForStorage() {
        MainActivity activity = launch();
        assertEquals("Record", activity.button.getText().toString());
        // A shared parent means both views sit in the one layout.
        assertSame(activity.button.getParent(), activity.status.getParent());
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void recordsCountsSecondsAndSavesOnStop() {
        MainActivity activity = answerCaptureDialog(Activity.RESULT_OK, CaptureDialog.agree());
        ScreenRecorder recorder = ScreenRecorder.getInstance();
        ShadowMediaRecorder media = shadowOf(recorder.recorder);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels, media.getVideoWidth());
        assertEquals(metrics.heightPixels, media.getVideoHeight());
        // Recording has begun as soon as consent is given, with no further click.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, media.getState());
        // Kept so the test can later check that stopping removed this display.
        int displayId = recorder.virtualDisplay.getDisplay().getDisplayId();
        assertEquals("Stop", activity.button.getText().toString());
        passSeconds(1);
        assertEquals("Recording 1 s", activity.status.getText().toString());
        // Each second of clock adds one to the shown count.
        passSeconds(1);
        assertEquals("Recording 2 s", activity.status.getText().toString());

        activity.button.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, media.getState());
        // A released virtual display is no longer known to DisplayManager.
        assertNull(app.getSystemService(DisplayManager.class).getDisplay(displayId));
        assertTrue(recorder.fileName.matches("\\d{8}-\\d{6}_quality1\\.mp4"));
        String path = Environment.getExternalStorageDirectory() + "/com.fxwff.yxh47/video/" + recorder.fileName;
        assertEquals("Saved " + path, activity.status.getText().toString());
        assertEquals("Record", activity.button.getText().toString());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        // Stopping announces the saved file to the media scanner as a file URI.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + path, scan.getDataString());
    }

    @Test
    public void stoppingTheProjectionSaves() {
        MainActivity activity = answerCaptureDialog(Activity.RESULT_OK, CaptureDialog.agree());
        // Reaches the recorder only through the callback MainActivity registered; passSeconds(0)
        // lets that queued onStop run.
        ScreenRecorder.getInstance().projection.stop();
        passSeconds(0);
        assertFalse(ScreenRecorder.getInstance().recording);
        assertTrue(activity.status.getText().toString().startsWith("Saved "));
    }

    @Test
    public void recorderErrorEndsTheRecordingAndReleasesTheDisplay() {
        MainActivity activity = answerCaptureDialog(Activity.RESULT_OK, CaptureDialog.agree());
        ScreenRecorder recorder = ScreenRecorder.getInstance();
        MediaRecorder media = recorder.recorder;
        int displayId = recorder.virtualDisplay.getDisplay().getDisplayId();
        // Swapped in after start, so stopping throws. This checks that a failed stop still clears
        // the flag, releases the display and reports an error.
        recorder.recorder = new MediaRecorder() {
            @Override
            public void stop() {
                throw new IllegalStateException("stop failed");
            }
        };
        // Fires the error listener that was set on the original recorder, not on the replacement.
        shadowOf(media).getErrorListener().onError(media, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertFalse(recorder.recording);
        assertNull(app.getSystemService(DisplayManager.class).getDisplay(displayId));
        assertTrue(activity.status.getText().toString().startsWith("Error: "));
    }

    @Test
    public void cancelledDialogRecordsNothing() {
        MainActivity activity = answerCaptureDialog(Activity.RESULT_CANCELED, null);
        // With no projection the recorder was never prepared.
        assertNull(ScreenRecorder.getInstance().recorder);
        assertEquals("Record", activity.button.getText().toString());
    }
}
