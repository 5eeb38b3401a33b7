/*
 * Wraps the system AudioManager to set the music stream volume, and logs each change.
 */
package audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/** Sets the media (STREAM_MUSIC) volume the volume popup's slider chooses. */
public class VolumeController {

    private final AudioManager audioManager;

    public VolumeController(Activity activity) {
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /** volume runs from 0 to the stream's maximum; tag names the playback it is set for. */
    public void setVolume(int volume, String tag) {
        // Flag 0: the level changes without the system volume panel appearing.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        // tag is used only in this debug log line.
        Log.d("VolumeController", "volume " + volume + " for " + tag);
    }
}
