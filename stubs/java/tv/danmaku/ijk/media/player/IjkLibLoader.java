/* Stand-in for ijkplayer's IjkLibLoader, which no registry serves: loads a native library by name. */
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
    void loadLibrary(String libName);
}
