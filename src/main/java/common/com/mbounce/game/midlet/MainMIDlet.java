/*
 * Entry point of the MIDlet. The constructor sets the shared static packInfo from fixed codes and
 * prints it, and builds the canvas even if that step throws. startApp then shows the canvas, and
 * pauseApp forwards to its hideNotify.
 */
package common.com.mbounce.game.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.RouteEntry;
import unnamed.RouteLoader;

public class MainMIDlet extends MIDlet {

    private GameCanvas canvas = null;
    public static RouteEntry packInfo;

    public MainMIDlet() {

        try {
            // If this throws, packInfo is left unset, but startup still goes on.
            packInfo = RouteLoader.createRouteEntry("449", "041", "01", "108", "2");

            System.out.println("smsPackInfo=====" + packInfo);
            System.out.println("xxxxxxxxxxxxxxxxxxx=" + packInfo.getKey());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        canvas = new GameCanvas(this);

    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {

    }
}
