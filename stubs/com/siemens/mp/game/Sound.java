package com.siemens.mp.game;

/**
 * Stand-in for the Siemens game API's Sound, written for this suite: the code only constructs it.
 */
public class Sound {
}
