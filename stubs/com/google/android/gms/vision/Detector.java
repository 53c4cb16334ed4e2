/*
 * Stand-in for Google Play services' vision Detector (play-services-vision is not served): the
 * camera stand-in hands each frame to receiveFrame, and the detections go to the processor on the
 * camera's worker thread, as with the real library.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    public synchronized void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Finds the items in one frame of ARGB pixels. */
    protected abstract SparseArray<T> detect(int[] pixels, int width, int height);

    synchronized void receiveFrame(int[] pixels, int width, int height) {
        if (processor != null) {
            processor.receiveDetections(new Detections<T>(detect(pixels, width, height)));
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
