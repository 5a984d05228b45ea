/*
 * Checks that Duration.parse turns RFC 2445 duration strings into signed milliseconds and refuses
 * malformed ones, reusing one Duration for every parse.
 */
package com.velberia.calendarcommon.recurrence;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class DurationTest {

    @Test
    public void parsesRfc2445Durations() throws DurationParseException {
        Duration d = new Duration();
        d.parse("P1D");
        assertEquals(86400000L, d.getMillis());
        d.parse("PT1H30M");
        assertEquals(5400000L, d.getMillis());
        d.parse("-PT15M");
        assertEquals(-900000L, d.getMillis());
        d.parse("P2W");
        assertEquals(14 * 86400000L, d.getMillis());
        // 1 day, 2 hours, 3 minutes and 4 seconds give 86400000 + 7200000 + 180000 + 4000 =
        // 93784000 ms.
        d.parse("P1DT2H3M4S");
        assertEquals(86400000L + 2 * 3600000L + 3 * 60000L + 4000L, d.getMillis());

        // Each of these strings must throw DurationParseException; reaching fail means it was
        // accepted.
        for (String bad : new String[] {"1H", "PT1X", "PTH", "P5"}) {
            try {
                d.parse(bad);
                fail(bad);
            } catch (DurationParseException expected) {
            }
        }
    }
}
