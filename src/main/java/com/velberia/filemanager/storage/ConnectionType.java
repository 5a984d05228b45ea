package com.velberia.filemanager.storage;

/**
 * An enumeration of possible transports for this client.
 */
public enum ConnectionType {
    /**
     * The transports a client may be connected over.
     */
    UNKNOWN, LOCAL, REMOTE, FTP, SSH, Bluetooth, AWS, GAE, SAE
}
