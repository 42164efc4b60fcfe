// Stand-in for LibVLC's instance type (VLC's native libraries can't run here); see LibVLC.
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
}
