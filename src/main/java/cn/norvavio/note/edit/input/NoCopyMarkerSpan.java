/*
 * Stateless marker span; as a NoCopySpan, Android leaves it out of copied text.
 */
package cn.norvavio.note.edit.input;

import android.text.NoCopySpan;

class NoCopyMarkerSpan implements NoCopySpan {
    NoCopyMarkerSpan() {
    }
}
