// Stand-in for LibVLC's media type (VLC's native libraries can't run here); see Media.
package org.videolan.libvlc.interfaces;

public interface IMedia {
}
