/*
 * Plays short tone clips through one shared Nokia Sound object, so starting any clip replaces the
 * one before it. Each play method stops the player if getState reports 0, loads a byte sequence
 * into it, sets the gain from volume and starts it. Exceptions are swallowed, so a sound failure
 * never interrupts the game loop calling it. A volume of 0 turns every play call into a no-op.
 */
package app.game;

import com.nokia.mid.sound.Sound;

public class SoundManager {

    /**
     * Starts as a 440 Hz, 1 ms tone; every play call loads clip bytes into it before playing.
     */
    static Sound player = new Sound(440, 1L);
    static int lastClip = 0;
    /**
     * Gain is volume * 30, so the default 3 gives 90, and 0 disables playback.
     */
    static int volume = 3;
    // Tone sequences passed to Sound.init with type 1
    static byte[] clipLoop = {2,74,58,97,-43,-71,-47,-91,-47,-79,-107,-112,4,0,43,24,-60,-108,-119,72,20,-127,-74,27,97,-106,27,97,-58,27,97,72,-108,-127,72,27,97,-74,25,97,-74,28,97,-74,0,0,0};
    static byte[] clipCase = {2,74,58,64,4,0,11,28,-61,16,81,22,0,0};
    static byte[] clipMatch = {2,74,58,64,4,0,15,28,-59,24,-95,-54,36,-116,0,0};
    static byte[] clipTry = {2,74,58,64,4,0,25,28,-62,20,81,26,36,-115,13,10,-48,-75,12,81,68,104,0};
    static byte[] clipFor = {2,74,58,77,29,-107,-71,-107,-55,-123,-80,-127,53,37,17,36,8,16,93,93,26,27,-36,-128,64,2,17,-116,65,-86,25,-95,8,-95,122,22,-95,90,20,-95,58,18,-95,26,44,-27,13,10,-48,0,0};
    static byte[] clipInt = {2,74,58,97,-43,-71,-47,-91,-47,-79,-107,-112,4,0,17,14,-60,18,-119,40,-110,-119,40,-110,-120,0,0};
    static byte[] clipTimeUp = {2,74,58,97,-43,-71,-47,-91,-47,-79,-107,-112,4,0,29,24,-59,-102,-95,-86,25,-95,-118,23,-95,106,21,-95,74,19,-95,42,17,-88,0,0};
    static byte[] clipClear = {2,74,58,101,57,-107,-36,-127,81,-55,-123,-115,-84,4,0,47,28,-59,20,-95,90,23,-95,-54,44,-107,9,-48,-91,11,80,-67,12,80,-43,13,-48,-27,16,78,-123,40,86,-123,-88,93,-128,0,0};
    static byte[] clipVolume = {2,74,58,97,-43,-71,-47,-91,-47,-79,-107,-112,4,0,11,24,-59,-104,-127,-54,0,0,0};

    /**
     * play(1) plays the loaded clip once.
     */
    public static void playBytes(byte[] data) {
        if (volume > 0) {
            try {
                int state = player.getState();
                // stop whatever is still playing
                if (state == 0) {
                    player.stop();
                }
                player.init(data, 1);
                player.setGain(volume * 30);
                player.play(1);
            } catch (Exception e) {}
        }
    }

    public static void stopPlayer() {
        try {
            int state = player.getState();
            if (state == 0) {
                player.stop();
            }
        } catch (Exception e) {}
    }

    /**
     * Same steps as playBytes, but play(0) repeats the clip until the player is stopped or
     * replaced.
     */
    public static void playLoop() {
        if (volume > 0) {
            try {
                int state = player.getState();
                if (state == 0) {
                    player.stop();
                }
                player.init(clipLoop, 1);
                player.setGain(volume * 30);
                player.play(0);
            } catch (Exception e) {}
        }
    }

    public static void playClipInt() {
        playBytes(clipInt);
    }

    public static void playVolumeSound() {
        playBytes(clipVolume);
    }

    public static void playTimeUpSound() {
        playBytes(clipTimeUp);
    }

    public static void playClearSound() {
        playBytes(clipClear);
    }

    public static void playClipFor() {
        playBytes(clipFor);
    }

    public static void playClipCase() {
        playBytes(clipCase);
    }

    public static void playMatchSound() {
        playBytes(clipMatch);
    }

    public static void playClipTry() {
        playBytes(clipTry);
    }

    /**
     * Stops the current sound, stores vol, then plays a sample at the new level; with vol 0 the
     * sample is skipped and the player stays silent.
     */
    public static void setVolume(int vol) {
        stopPlayer();
        volume = vol;
        playVolumeSound();
    }

    public static int getVolume() {
        return volume;
    }
}
