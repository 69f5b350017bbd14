/*
 * Stand-in for the phone maker's AudioClip (com.samsung.util), which no registry serves.
 * It holds the clip's data and whether it is playing; it makes no sound.
 */
package com.samsung.util;

public class AudioClip {

    private final byte[] data;
    private boolean playing;

    public AudioClip(int type, byte[] data, int offset, int length) {
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
    }

    public void play(int loop, int volume) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
