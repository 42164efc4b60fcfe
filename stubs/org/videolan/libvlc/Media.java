// Stand-in for LibVLC's Media (VLC's native libraries can't run here): the URI to play.
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    final LibVLC libVlc;
    final Uri uri;

    public Media(ILibVLC libVlc, Uri uri) {
        this.libVlc = (LibVLC) libVlc;
        this.uri = uri;
    }

    /** Caching options tune VLC's own reader, which isn't here. */
    public void addOption(String option) {
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void release() {
    }
}
