/*
 * Stand-in for Google Play services' GCM one-off task, which is not served here: a task that runs
 * once in a window of seconds from now, built with the members that this library calls.
 */
package com.google.android.gms.gcm;

public class OneoffTask {

    private final long windowStart;
    private final String tag;
    private final boolean updateCurrent;
    private final Class<? extends GcmTaskService> service;

    private OneoffTask(Builder builder) {
        this.windowStart = builder.windowStart;
        this.tag = builder.tag;
        this.updateCurrent = builder.updateCurrent;
        this.service = builder.service;
    }

    long getWindowStart() {
        return windowStart;
    }

    String getTag() {
        return tag;
    }

    boolean isUpdateCurrent() {
        return updateCurrent;
    }

    Class<? extends GcmTaskService> getService() {
        return service;
    }

    public static class Builder {

        private long windowStart;
        private String tag;
        private boolean updateCurrent;
        private Class<? extends GcmTaskService> service;

        // In seconds from now; the task runs when the window opens.
        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            this.windowStart = windowStartDelaySeconds;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
