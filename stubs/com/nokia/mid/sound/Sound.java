package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia handset speaker (com.nokia.mid.sound.Sound), a device: no audio output
 * here. It keeps the tone it was last given and what it was last asked to play.
 */
public class Sound {
    private byte[] data;
    private int type;
    private int frequency;
    private long duration;
    private byte[] playedData;
    private int playedFrequency;
    private int playedLoops;
    private int playCount;

    public Sound(int freq, long duration) {
        init(freq, duration);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        this.frequency = 0;
        this.duration = 0;
    }

    public void init(int freq, long duration) {
        this.data = null;
        this.type = 0;
        this.frequency = freq;
        this.duration = duration;
    }

    public void play(int loops) {
        playedData = data;
        playedFrequency = frequency;
        playedLoops = loops;
        playCount++;
    }
}
