/*
 * Stand-in for Google Play services' CameraSource (play-services-vision is not served). The camera
 * is a device: this stand-in takes its frames from the image file that the system property
 * "camera.frame" names, and hands each new picture in that file (a new file or a changed one) to
 * the detector on a worker thread while it runs, as a camera would.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CameraSource {

    private final Detector<?> detector;
    private volatile Thread worker;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (worker == null) {
            worker = new Thread(new Runnable() {
                public void run() {
                    capture(Thread.currentThread());
                }
            }, "CameraSource");
            worker.start();
        }
        return this;
    }

    private void capture(Thread self) {
        String shown = null;
        while (worker == self) {
            String path = System.getProperty("camera.frame");
            File file = path == null ? null : new File(path);
            if (file != null && file.isFile()) {
                String picture = file.getAbsolutePath() + ":" + file.lastModified() + ":" + file.length();
                if (!picture.equals(shown)) {
                    shown = picture;
                    try {
                        BufferedImage image = ImageIO.read(file);
                        if (image != null) {
                            int w = image.getWidth();
                            int h = image.getHeight();
                            detector.receiveFrame(image.getRGB(0, 0, w, h, null, 0, w), w, h);
                        }
                    } catch (IOException e) {
                        // an unreadable picture shows nothing
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public synchronized void stop() {
        worker = null;
    }

    public void release() {
        stop();
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
