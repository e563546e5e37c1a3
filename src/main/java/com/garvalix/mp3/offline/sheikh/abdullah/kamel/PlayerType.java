package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

/**
 * The player-type preference of the audio screens. Only a streaming player exists.
 */
public enum PlayerType
{
    STREAM
}
