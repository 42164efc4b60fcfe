// Stand-in for LibVLC (its native libraries load only on an Android device): it carries the user
// agent that the stand-in MediaPlayer reads the stream with.
package org.videolan.libvlc;

import android.content.Context;

import org.videolan.libvlc.interfaces.ILibVLC;

import java.util.List;

public class LibVLC implements ILibVLC {
    String userAgent = "LibVLC";

    public LibVLC(Context context, List<String> options) {
    }

    public void setUserAgent(String name, String http) {
        userAgent = http;
    }

    public void release() {
    }
}
