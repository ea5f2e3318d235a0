/*
 * Builds a consent result Intent whose projection only keeps start's callback and calls its onStop
 * on stop.
 */
package systemui;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the system's screen capture dialog, which Robolectric lacks: agree() gives the
 * result Intent that the dialog hands back when the user agrees. Like the system's projection
 * service, the projection in it calls back onStop when it is stopped.
 */
public final class CaptureDialog {

    public static Intent agree() {
        IMediaProjection projection = new IMediaProjection.Default() {
            IMediaProjectionCallback callback;

            @Override
            public void start(IMediaProjectionCallback cb) {
                callback = cb;
            }

            @Override
            public void stop() throws RemoteException {
                if (callback != null) callback.onStop();
            }
        };
        Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        };
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
    }
}
