package cn.norvavio.note.base.sendlog;

import android.content.Context;

/** Builds the xml record of a report (crash log or feedback) that the uploaders send. */
public abstract class ReportBuilder {
    protected Context context;

    /**
     * Turns body, from and information into the xml record's text.
     */
    public abstract String build(String body, String from, String information);
}
