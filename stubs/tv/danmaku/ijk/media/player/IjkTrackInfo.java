// Stand-in for the IJK player's track info (the IJK player can't be had here).
package tv.danmaku.ijk.media.player;

public class IjkTrackInfo {
    public static final int MEDIA_TRACK_TYPE_AUDIO = 2;
    public static final int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;

    private final int trackType;
    private final String name;
    private final String language;
    private final boolean selected;

    IjkTrackInfo(int trackType, String name, String language, boolean selected) {
        this.trackType = trackType;
        this.name = name;
        this.language = language;
        this.selected = selected;
    }

    public int getTrackType() {
        return trackType;
    }

    public String getInfoInline() {
        // Gives only the track name here, whereas IJK builds a line from the track type, codec and
        // details.
        return name;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isSelected() {
        return selected;
    }
}
