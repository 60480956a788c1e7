/*
 * Entry point that stores itself, its Display and one GameCanvas in static fields for the rest of
 * the program, sends pauses to the canvas pause screen and shuts the canvas down before signalling
 * exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMI3 extends MIDlet {

    public static GloftMI3 midlet;

    public static GameCanvas gameCanvas;

    public static Display display;

    // Constructor
    public GloftMI3() {
        midlet = this;

        display = Display.getDisplay(this);
    }

    // Start
    public final void startApp() {
        // The first start builds the canvas and its thread; later resumes reuse both and only
        // redraw the canvas.
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas();

            display.setCurrent(gameCanvas);

            new Thread(gameCanvas).start();
        } else {
            display.setCurrent(gameCanvas);

            gameCanvas.updateDisplay();
        }
    }

    // Pause
    public final void pauseApp() {
        GameCanvas.showPauseScreen();
    }

    // Destroy
    public final void destroyApp(boolean unconditional) {
        GameCanvas.shutdown();

        notifyDestroyed();
    }
}
