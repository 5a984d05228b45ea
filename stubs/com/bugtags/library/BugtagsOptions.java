// Stand-in for the Bugtags SDK's options (crash and feedback reporting service; no registry
// serves the SDK). It only holds the switches the app sets.
package com.bugtags.library;

/**
 * The switches are only stored: the Bugtags stub keeps the built options but reads none of them,
 * so unlike the SDK they change nothing that is tracked.
 */
public class BugtagsOptions {

    boolean trackingLocation;
    boolean trackingCrashLog;
    boolean trackingConsoleLog;
    boolean trackingUserSteps;
    boolean crashWithScreenshot;
    boolean trackingAnr;
    boolean trackingBackgroundCrash;
    boolean enableUserSignIn;
    boolean startAsync;
    boolean enableCapturePlus;

    private BugtagsOptions() {
    }

    public static class Builder {
        private final BugtagsOptions options = new BugtagsOptions();

        public Builder trackingLocation(boolean value) {
            options.trackingLocation = value;
            return this;
        }

        public Builder trackingCrashLog(boolean value) {
            options.trackingCrashLog = value;
            return this;
        }

        public Builder trackingConsoleLog(boolean value) {
            options.trackingConsoleLog = value;
            return this;
        }

        public Builder trackingUserSteps(boolean value) {
            options.trackingUserSteps = value;
            return this;
        }

        public Builder crashWithScreenshot(boolean value) {
            options.crashWithScreenshot = value;
            return this;
        }

        public Builder trackingAnr(boolean value) {
            options.trackingAnr = value;
            return this;
        }

        public Builder trackingBackgroundCrash(boolean value) {
            options.trackingBackgroundCrash = value;
            return this;
        }

        public Builder enableUserSignIn(boolean value) {
            options.enableUserSignIn = value;
            return this;
        }

        public Builder startAsync(boolean value) {
            options.startAsync = value;
            return this;
        }

        public Builder enableCapturePlus(boolean value) {
            options.enableCapturePlus = value;
            return this;
        }

        public BugtagsOptions build() {
            return options;
        }
    }
}
