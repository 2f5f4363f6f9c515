// Stand-in for the Nokia UI API's phone sound device, which no package registry serves. It makes
// no sound: it keeps the data and gain it is given, and play and stop change whether it is playing.
package com.nokia.mid.sound;

public class Sound {

    private byte[] data;
    private int gain;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public int getGain() {
        return gain;
    }

    public boolean isPlaying() {
        return playing;
    }
}
