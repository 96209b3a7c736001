/*
 * One constant, so any check of a player type can only see STREAM.
 */
package com.seltatix.indiafmradios;

/** How the activities play their tracks. Streaming through AudioService is the only kind. */
public enum PlayerType {
    STREAM
}
