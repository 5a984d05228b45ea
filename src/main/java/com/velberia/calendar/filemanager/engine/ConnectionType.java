/*
 * Enumerates connection kinds for the file-system engine, beginning with an UNKNOWN value.
 */
package com.velberia.calendar.filemanager.engine;

public enum ConnectionType {
    UNKNOWN, LOCAL, REMOTE, FTP, SSH, Bluetooth, AWS, GAE, SAE;
}
