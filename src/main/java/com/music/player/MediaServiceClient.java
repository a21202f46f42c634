package com.music.player;

/**
 * The service's view of its screen: what MediaService calls on the activity bound to it.
 */
public interface MediaServiceClient {
    /** A new track is loaded: show its title and start the time display over. */
    void setTimerAndUpdate();
}
