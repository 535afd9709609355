package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's melody: there is no speaker here, so play prints one line
 * with the melody's tempo and notes.
 */
public class Melody
{
    private final String notes;

    Melody(String notes)
    {
        this.notes = notes;
    }

    public void play()
    {
        System.out.println("Melody: " + notes);
    }
}
