/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which Nokia phones
 * supply and no registry serves: only what the game calls. It has no speaker: play
 * reports the tone it would play on standard output.
 */
package com.nokia.mid.sound;

public class Sound
{
    public static final int FORMAT_TONE = 1;

    private byte[] data;
    private int gain;

    public Sound(byte[] data, int type)
    {
        this.data = data;
    }

    public void setGain(int gain)
    {
        this.gain = gain;
    }

    public void play(int loop)
    {
        System.out.println("Sound: " + data.length + " byte tone, gain " + gain + ", " + loop + " time(s)");
    }
}
