/*
 * Acts as the MIDlet entry point: the first start builds one RaceCanvas, loads its images and
 * shows it. Pausing forwards to the canvas's hideNotify, and the static quit ends the app through
 * the instance saved by the constructor.
 */
package ixdevan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IxdeVan extends MIDlet {
    RaceCanvas canvas = null;
    static IxdeVan instance;

    public IxdeVan() {
        instance = this;
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
        canvas.hideNotify();
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void startApp() {

        // The canvas is kept across pause and resume, so images load only once.
        if (canvas == null) {
            canvas = new RaceCanvas();
            canvas.loadImages();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }
}
