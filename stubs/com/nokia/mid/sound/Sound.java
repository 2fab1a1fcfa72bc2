/*
 * Plain stand-in for the Nokia UI API's Sound, the phone's speaker, which no registry serves and
 * this machine does not have: it takes the tone data and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound
{
    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
