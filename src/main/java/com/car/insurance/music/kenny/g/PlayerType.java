package com.car.insurance.music.kenny.g;

/**
 * How remote tracks are played: streamed, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
