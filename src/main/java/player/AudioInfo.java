/*
 * Mutable track holder that callers fill and the service reads when building its notification,
 * writing loaded covers back.
 */
package player;

import android.graphics.Bitmap;

/**
 * The track that HTAudioService shows in its notification.
 */
public class AudioInfo {
    public String title;
    public String artist;
    public String coverUrl;
    public Bitmap cover;
    public boolean isPlaying;
    public boolean hasNext;
    public boolean hasPrevious;
    public boolean alternateLayout;
    public Class<?> activityClass;
}
