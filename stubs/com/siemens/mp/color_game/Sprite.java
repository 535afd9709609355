package com.siemens.mp.color_game;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens colour game API's Sprite: hands on to MIDP 2.0's Sprite, which does
 * the same framing, positioning and painting.
 */
public class Sprite extends javax.microedition.lcdui.game.Sprite
{
    public Sprite(Image image, int frameWidth, int frameHeight)
    {
        super(image, frameWidth, frameHeight);
    }
}
