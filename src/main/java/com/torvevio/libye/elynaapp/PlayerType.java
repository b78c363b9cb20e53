package com.torvevio.libye.elynaapp;

/** How audio is played. */
public enum PlayerType {
    STREAM
}
