/*
 * Plays one MIDI resource at a time, on an endless loop, closing any player already running first.
 * The static flag turns playback off, and load or close failures are ignored.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {
	public static boolean enabled = true;
	
	Player player = null;
	final void playMidi(String filename) {
		if (!enabled) return;
		
		if (player != null) stopMidi();
		try {
		 if (filename != "") {
		    player = Manager.createPlayer(getClass().getResourceAsStream(filename), "audio/midi");
		    player.realize();
		    player.setLoopCount(-1); // infinite
			player.start();
		 }
		} catch (Exception e) {
		}			
		
	}
	
	final void stopMidi() {
		if (player == null) return;
	    try {
	      player.close();
	    } catch (Exception e) {
	    }
	    // Cleared even when close fails, so later stopMidi calls return early and playMidi starts
	    // fresh.
	    player = null;
	}
}
