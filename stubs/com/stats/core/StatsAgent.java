/*
 * Stands in for the usage-statistics SDK's agent: it keeps the id of the signed-in user that the
 * reports are filed under (none while signed out).
 */
package com.stats.core;

public class StatsAgent {
    private static String userId;

    public static void setUserId(String id) {
        userId = id;
    }
}
