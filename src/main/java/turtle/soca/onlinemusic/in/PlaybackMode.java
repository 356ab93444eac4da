/*
 * Playback modes read from preferences by name; STREAM is the only one and the default.
 */
package turtle.soca.onlinemusic.in;

/**
 * How tracks are played: STREAM plays them from their address.
 */
enum PlaybackMode {
    STREAM
}
