package com.torvevio.libye.elynaapp;

/**
 * A pending background task of the audio cache, as held by the screen.
 */
interface AudioCacheTask {
}
