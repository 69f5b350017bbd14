/*
 * Full-screen game canvas that forwards visibility changes and key events to Main, and on redraw
 * has Main paint a frame into its off-screen graphics before flushing it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {

    private Graphics graphics;

    public GameScreen() {
        // Passing false keeps keyPressed and keyReleased delivered for game keys.
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
    }

    public final void showNotify() {
        Main.enterLock();
    }

    public final void hideNotify() {
        Main.pauseSynchronized();
    }

    public final void keyPressed(int keyCode) {
        Main.pressKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        Main.releaseKey(keyCode);
    }

    public final void redraw() {
        if (graphics == null) {
            graphics = getGraphics();
        }
        Main.paintFrame(graphics, getWidth(), getHeight());
        flushGraphics();
    }
}
