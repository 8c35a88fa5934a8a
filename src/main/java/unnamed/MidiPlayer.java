/*
 * Plays one MIDI resource through a Mobile Media API Player, which is realized and prefetched
 * during construction and looped; stop halts it and release frees it.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {

    private Player player = null;
    private int volume = 100;

    public MidiPlayer(String resource, int loopCount, int volumeLevel) {
        String[] types = {
            "audio/midi", "audio/x-wav"
        };
        try {
            // Always uses the MIDI type; a failure in createPlayer leaves player null, which the
            // other methods check.
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), types[0]);
            player.realize();
            player.prefetch();
            // A loop count of -1 repeats the tune without end.
            player.setLoopCount(-1);
            // The volume control is optional; a failure to set it is printed and the player stays
            // usable.
            try {
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void play() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Once closed, the player cannot be started again. Where the tune could not be loaded, the
     * player is null and play, stop and release do nothing.
     */
    public final void release() {
        if (player != null) {
            player.deallocate();
            player.close();
        }
    }
}
