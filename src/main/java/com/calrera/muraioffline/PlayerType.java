/*
 * Names the kind of player; STREAM is the only kind.
 */
package com.calrera.muraioffline;

public enum PlayerType {
    STREAM
}
