// Stand-in for Cobblemon: the order in which event handlers run (highest first).
package com.cobblemon.mod.common.api;

public enum Priority {
    NORMAL, LOW
}
