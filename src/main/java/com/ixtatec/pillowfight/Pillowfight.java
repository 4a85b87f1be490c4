package com.ixtatec.pillowfight;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.GameCanvas;

/**
 * MIDlet entry point that owns one game-loop thread; the loop runs until stopRunning clears
 * running, then destroys the app itself.
 */
public class Pillowfight extends MIDlet implements Runnable {
    public volatile Thread thread = null;
    public volatile boolean paused;
    public GameCanvas canvas = new GameCanvas(this);
    public boolean running;
    private static long fpsWindowStart;
    public static int fps;
    public static int frameCount;

    public void destroyApp(boolean unconditional) {
        // Saved records are deleted only when the canvas flag asks for it; a missing store throws
        // and is ignored, so exit still completes.
        if (GameCanvas.clearDataOnExit) try {
            RecordStore.deleteRecordStore("PF_STATUS");
        } catch (Exception ignored) {
        }

        if (GameCanvas.clearDataOnExit)
            try {
                RecordStore.deleteRecordStore("UNITY");
            } catch (Exception ignored) {
            }

    }

    public final void stopRunning() {
        this.running = false;
    }

    public void pauseApp() {
        // Set before hideNotify so the loop stops ticking even if the canvas call fails or returns
        // slowly.
        this.paused = true;
        this.canvas.hideNotify();
    }

    public void startApp() {
        this.running = true;
        this.paused = false;
        // The first start creates the loop thread; a later resume after pauseApp reuses it and
        // only re-notifies the canvas, so two loops never run.
        if (this.thread == null) {
            // Only the first start shows the canvas: it stays current while paused, and setting it
            // again makes MicroEmulator hide it once more right after showNotify.
            Display.getDisplay(this).setCurrent(this.canvas);
            this.thread = new Thread(this);
            this.thread.start();
            // Opens the first one-second window used for the fps count.
            fpsWindowStart = System.currentTimeMillis();
        } else {
            this.canvas.showNotify();
        }

    }

    public void run() {
        while (this.running) {
            // While the canvas reports suspended, the loop only polls every 10 ms, and frame
            // timing and fps counting are skipped.
            // A paused app polls the same way instead of spinning until startApp.
            if (!GameCanvas.suspended && !this.paused) {
                long frameStart = System.currentTimeMillis();
                if (!this.paused) {
                    if (this.canvas != null) {
                        try {
                            // A failing tick is swallowed so one bad frame does not end the loop;
                            // the frame is still painted.
                            this.canvas.tick();
                        } catch (Exception ignored) {
                        }

                        this.canvas.repaintNow();
                        frameCount++;

                        if (frameStart - fpsWindowStart >= 1000) {
                            fpsWindowStart = frameStart;
                            // The frame that closed the window was already counted, so one is
                            // taken off here and it opens the next window's count.
                            fps = frameCount - 1;
                            frameCount = 1;
                        }
                    }

                    // Aim for 125 ms per frame, but always sleep at least 10 ms
                    long sleepTime = 125 - (System.currentTimeMillis() - frameStart);
                    // With the 125 ms target, a 40 ms frame sleeps 85 ms, while a 130 ms frame
                    // still sleeps 10 ms so other threads get time.
                    if (sleepTime < 10) {
                        sleepTime = 10;
                    }

                    if (sleepTime > 0)
                        try {
                            Thread.sleep(sleepTime);
                        } catch (Exception ignored) {
                        }
                }
            } else
                try {
                    Thread.sleep(10);
                } catch (Exception ignored) {
                }
        }

        try {
            // Leaving the loop tears down the app from this thread; errors are ignored so
            // notifyDestroyed is always reached.
            this.destroyApp(false);
        } catch (Exception ignored) {
        }

        this.notifyDestroyed();
    }
}
