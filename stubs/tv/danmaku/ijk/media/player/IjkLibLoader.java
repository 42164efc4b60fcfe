// Stand-in for the IJK player's native library loader (the IJK player can't be had here).
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
}
