package com.android.calendar;

import android.content.AsyncQueryHandler;
import android.content.Context;

/**
 * Changes attachment rows off the main thread (the editor marks one for download with it).
 */
public class AttachmentQueryHandler extends AsyncQueryHandler {

    /**
     * Overrides no callbacks, so completed operations go to AsyncQueryHandler's empty default
     * handlers.
     */
    public AttachmentQueryHandler(Context context) {
        super(context.getContentResolver());
    }
}
