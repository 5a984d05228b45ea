package com.velberia.calendar.zxing.type;

/**
 * What the data of an encode request is; only plain text is encoded as it is.
 */
public enum EncodeType {
    /**
     * The only data kind; a switch over EncodeType has no other case.
     */
    TEXT_TYPE
}
