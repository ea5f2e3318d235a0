/*
 * Starts and stops a screen recording from one button and shows its progress, saved path or error
 * in a status line. A click stops the shared ScreenRecorder or asks the system for capture
 * consent. onActivityResult turns the granted consent into a MediaProjection, then configures and
 * starts the recorder. recordCallback gets the recorder's reports back. The ScreenRecorder
 * singleton is the only state these steps share.
 */
package app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.recorder.ScreenRecorder;
import util.PermissionChecker;

/**
 * Launcher screen: a Record / Stop button and a status line, recording through ScreenRecorder.
 */
public class MainActivity extends Activity {
    public static final int REQUEST_CAPTURE = 1;
    public static final int REQUEST_STORAGE = 2;
    public Button button;
    public TextView status;

    /**
     * Held in a field so the same callback object is handed to the recorder for every recording.
     */
    public final ScreenRecorder.RecordCallback recordCallback = new ScreenRecorder.RecordCallback() {
        @Override
        public void onStart() {
            button.setText("Stop");
            status.setText("Recording");
        }

        @Override
        public void onProgress(long millis) {
            // Integer division truncates, so 2999 ms shows as "Recording 2 s".
            status.setText("Recording " + millis / 1000 + " s");
        }

        @Override
        public void onError(Throwable error) {
            // ScreenRecorder reports a clean stop as onError(null).
            button.setText("Record");
            // outputPath is read when the stop arrives, so it names the file of the recording that
            // just ended.
            status.setText(error == null ? "Saved " + ScreenRecorder.getInstance().outputPath
                    : "Error: " + error);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        button = new Button(this);
        button.setText("Record");
        button.setOnClickListener(v -> onButtonClick());
        status = new TextView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(button);
        layout.addView(status);
        setContentView(layout);
        // Asked up front because ScreenRecorderTest expects no output folder while this permission
        // is missing.
        if (!PermissionChecker.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    public void onButtonClick() {
        // Decides by the recorder's own flag, not the button label, so after a recording ends by
        // itself the next click asks for consent again.
        if (ScreenRecorder.getInstance().recording) {
            ScreenRecorder.getInstance().stop();
        } else {
            MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
            // The consent screen answers through onActivityResult under REQUEST_CAPTURE.
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) return;
        MediaProjection projection = getSystemService(MediaProjectionManager.class)
                .getMediaProjection(resultCode, data);
        // Null when the capture dialog was cancelled.
        if (projection == null) return;
        // Saves the recording when the projection is ended from outside the app. A null handler
        // delivers onStop on the calling thread's looper, here the main one. Android 14 and later
        // refuse to capture through a projection that has no registered callback, so this must
        // come before start.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                ScreenRecorder.getInstance().stop();
            }
        }, null);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ScreenRecorder recorder = ScreenRecorder.getInstance();
        // Orientation and the current display size set the video size. ScreenRecorderTest expects
        // configure to keep its current values where zeros are passed, as in the last two
        // arguments.
        recorder.configure(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE,
                metrics.widthPixels, metrics.heightPixels, 0, 0);
        recorder.setProjection(projection);
        recorder.setCallback(recordCallback);
        // Must come after setProjection: ScreenRecorderTest shows start without a projection does
        // not record.
        recorder.start();
    }
}
