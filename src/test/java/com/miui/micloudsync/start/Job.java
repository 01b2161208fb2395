package com.miui.micloudsync.start;

/**
 * One job of the start command: sets up what it needs on the host, runs, and prints what it did.
 */
public interface Job {
    void run(Host host) throws Exception;
}
