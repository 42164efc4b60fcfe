// Stand-in for LibVLC's video output (VLC's native libraries can't run here): it keeps the view
// it is given and the window size, and draws nothing.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    void setVideoView(SurfaceView view);

    void attachViews();

    void detachViews();

    void setWindowSize(int width, int height);
}
