// Stand-in for the Nokia phone API's tone player, which no registry serves:
// it plays no audio, and keeps the state that SoundManager reads and the gain it sets.
package com.nokia.mid.sound;

public class Sound {

    // 0 playing, 1 stopped
    private int state = 1;
    private int gain;

    public Sound(int freq, long duration) {
    }

    public void init(byte[] data, int type) {
        state = 1;
    }

    public int getState() {
        return state;
    }

    public void stop() {
        state = 1;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        state = 0;
    }
}
