/*
 * Names five quality levels, and their declaration order sets each one's ordinal() and compareTo()
 * ranking.
 */
package com.caltetor.heroicmap.api;

public enum Quality {
    MINIMAL,
    SMALL,
    GOOD,
    MAXIMAL_COMPACT,
    MAXIMAL,
}
