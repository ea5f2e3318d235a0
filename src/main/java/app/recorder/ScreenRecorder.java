/*
 * Records the screen into an MP4 file through one shared instance. The caller sets a
 * MediaProjection and a callback, may call configure, then calls start. start prepares a
 * MediaRecorder, mirrors the screen onto the recorder's input surface through a virtual display,
 * and starts a main-looper handler that reports progress. stop ends the session when the caller
 * asks, on a recorder error, or at the 60-second or 100 MiB limit. It then releases the recorder
 * and display and asks the media scanner to index the file.
 */
package app.recorder;

import android.Manifest;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import app.config.AppConfig;
import util.StoragePaths;
import util.PermissionChecker;

public class ScreenRecorder {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * object.
     */
    public static volatile ScreenRecorder instance;
    public MediaProjection projection;
    public MediaRecorder recorder;
    public VirtualDisplay virtualDisplay;
    public RecordCallback callback;
    public String outputPath = "";
    public int width = 1080;
    public int height = 1920;
    public int bitRate = 2 * 1024 * 1024;
    public boolean recording = false;
    public final int startCode = MSG_START;
    public final int tickCode = MSG_TICK;
    public boolean landscape;
    public String fileName = "";
    public int elapsedMillis = 0;
    public int quality = 1;
    // Reports elapsed recording time to the callback once per second
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message message) {
            switch (message.what) {
                case MSG_START:
                    elapsedMillis = 0;
                    handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
                    break;
                case MSG_TICK:
                    if (recording && callback != null) {
                        callback.onProgress(elapsedMillis += 1000);
                        handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
                    }
                    break;
                case MSG_STOP:
                    break;
            }
        }
    };
    public static final int MSG_START = 1;
    public static final int MSG_TICK = 2;
    public static final int MSG_STOP = 3;

    public interface RecordCallback {
        void onStart();

        void onProgress(long millis);

        void onError(Throwable error);
    }

    public static ScreenRecorder getInstance() {
        if (instance == null) {
            synchronized (ScreenRecorder.class) {
                if (instance == null) {
                    instance = new ScreenRecorder();
                }
            }
        }
        return instance;
    }

    /**
     * MediaRecorder calls this on an encoder error. stop runs first, so if a recording was
     * running, the recorder is already released when the callback hears of the failure.
     */
    private void onRecorderError(MediaRecorder mr, final int what, final int extra) {
        stop();
        if (callback != null) callback.onError(new RuntimeException("MediaRecorder error " + what + ", " + extra));
    }

    /**
     * Reacts to the limits set in prepareRecorder, 60000 ms and 100 MiB, by ending the recording;
     * other info codes are ignored.
     */
    private void onRecorderInfo(MediaRecorder mr, final int what, final int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            stop();
        }
    }

    /**
     * Needs a prepared recorder, because its surface feeds the display. On failure virtualDisplay
     * keeps its previous value, which start clears to null beforehand.
     */
    public void createVirtualDisplay() {
        try {
            virtualDisplay = projection.createVirtualDisplay("VirtualScreen",
                    width, height, 1,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    recorder.getSurface(), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getQuality() {
        return this.quality;
    }

    /**
     * Returns null when write permission is missing or the folder cannot be created. Otherwise the
     * path ends in a slash, so a file name can be appended directly.
     */
    public String getOutputDir() {
        if (!PermissionChecker.hasPermission(Utils.getApp(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return null;
        }
        String path = StoragePaths.getRootPath() + "/" + AppConfig.APPLICATION_ID + "/video/";
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return path;
    }

    public void prepareRecorder() {
        // Odd sizes drop by one so both are even, turning 1081 x 1921 into 1080 x 1920. In
        // landscape, a portrait size is then swapped to 1920 x 1080.
        if (width % 2 == 1) width -= 1;
        if (height % 2 == 1) height -= 1;
        if (landscape && width < height) {
            int i = width; width = height; height = i;
        }
        recorder = new MediaRecorder();
        recorder.setOnInfoListener((mr, what, extra) -> onRecorderInfo(mr, what, extra));
        recorder.setOnErrorListener((mr, what, extra) -> onRecorderError(mr, what, extra));
        // MediaRecorder requires the source before the output format, and the format before the
        // output file, size and encoder settings, so this order must stay.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        fileName = new SimpleDateFormat("yyyyMMdd-HHmmss").format(System.currentTimeMillis())
                + "_quality" + this.quality + ".mp4";
        outputPath = getOutputDir() + fileName;
        recorder.setOutputFile(outputPath);
        recorder.setVideoSize(width, height);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoEncodingBitRate(bitRate);
        recorder.setVideoFrameRate(18);
        recorder.setMaxDuration(60000);
        recorder.setMaxFileSize(100 * 1024 * 1024);
        // A failed prepare is reported but not rethrown; start still goes on to create the
        // display.
        try {
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) callback.onError(e);
        }
    }

    public void setCallback(RecordCallback cb) {
        this.callback = cb;
    }

    /**
     * A zero argument keeps the current value, so configure(true, 0, 0, 2, 0) only sets landscape
     * and quality 2. landscape is always replaced.
     */
    public void configure(boolean land, int w, int h, int q, int bitrate) {
        this.landscape = land;
        if (q != 0) this.quality = q;
        if (w != 0) this.width = w;
        if (h != 0) this.height = h;
        if (bitrate != 0) this.bitRate = bitrate;
    }

    public void start() {
        // Ignored without a projection or while already recording. Clearing virtualDisplay keeps a
        // display from an earlier session from passing the null check below.
        if (projection == null || recording) return;
        prepareRecorder();
        virtualDisplay = null;
        createVirtualDisplay();
        try {
            if (virtualDisplay == null) throw new IllegalStateException("No virtual display");
            recorder.start();
            recording = true;
            if (callback != null) callback.onStart();
            if (handler != null) handler.sendEmptyMessage(MSG_START);
        } catch (Exception e) {
            e.printStackTrace();
            recording = false;
            recorder.release();
            if (callback != null) callback.onError(e);
        }
    }

    public void setProjection(MediaProjection projection) {
        this.projection = projection;
    }

    public void stop() {
        // Does nothing unless recording. The flag is cleared first, so a tick that still runs
        // reports nothing, and removing queued ticks ends the chain at once.
        if (!recording) return;
        recording = false;
        handler.removeMessages(MSG_TICK);
        try {
            recorder.stop();
            recorder.reset();
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onError(e);
            return;
        } finally {
            recorder.release();
            virtualDisplay.release();
        }
        // The callback receives onError(null) as the success signal. The media-scanner broadcast
        // for the file is sent only when a callback is set.
        if (callback != null) {
            callback.onError(null);
            Utils.getApp().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + getOutputDir() + fileName)));
        }
    }
}
