package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's speaker: there is none here, so a tone prints one line with
 * its frequency and length.
 */
public class Sound
{
    public static void playTone(int frequency, int milliseconds)
    {
        System.out.println("Tone: " + frequency + " Hz, " + milliseconds + " ms");
    }
}
