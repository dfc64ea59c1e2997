/*
 * Single-constant enum, read back by name from preferences by PodcastPreferences.
 */
package com.car.insurance.music.kenny.g;

/**
 * How remote tracks are played. Only streaming is used.
 */
public enum PlayerType {
    STREAM
}
