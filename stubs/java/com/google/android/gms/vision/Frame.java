/*
 * Stand-in for Google Play services vision's Frame (the real face-detection module needs Google
 * Play services on a phone): one preview image's size, rotation and time, as the stand-in
 * CameraSource hands it to a Detector. The stand-in detector reads no pixels, so none are kept.
 */
package com.google.android.gms.vision;

public class Frame {
    private final Metadata mMetadata = new Metadata();

    public Metadata getMetadata() {
        return mMetadata;
    }

    public static class Metadata {
        private int mWidth;
        private int mHeight;
        private int mRotation;
        private long mTimestampMillis;

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        /** Quarter turns (0-3) the image needs to be upright. */
        public int getRotation() {
            return mRotation;
        }

        public long getTimestampMillis() {
            return mTimestampMillis;
        }
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        public Builder setSize(int width, int height) {
            mFrame.mMetadata.mWidth = width;
            mFrame.mMetadata.mHeight = height;
            return this;
        }

        public Builder setRotation(int rotation) {
            mFrame.mMetadata.mRotation = rotation;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            mFrame.mMetadata.mTimestampMillis = timestampMillis;
            return this;
        }

        /**
         * Builds with no image data here, where the real builder's build() throws without it.
         */
        public Frame build() {
            return mFrame;
        }
    }
}
