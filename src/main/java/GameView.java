/*
 * Full-screen canvas that passes lifecycle callbacks, key events and painting on to static Main
 * methods. render draws each frame into the canvas's off-screen buffer through Main.paintFrame and
 * then flushes it to the display.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen game canvas; forwards visibility changes, key events and painting to Main.
 */
public final class GameView extends GameCanvas
{

    private Graphics          graphics;

    public GameView()
    {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which the key
        // forwarding below depends on.
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
    }

    @Override
    public final void showNotify()
    {
        Main.enterLock();
    }

    @Override
    public final void hideNotify()
    {
        Main.pauseSynchronized();
    }

    @Override
    public final void keyPressed(int code)
    {
        Main.pressKey(code);
    }

    @Override
    public final void keyReleased(int code)
    {
        Main.releaseKey(code);
    }

    public final void render()
    {
        // The Graphics is fetched again if the constructor did not get one.
        if (graphics == null) {
            graphics = getGraphics();
        }

        Main.paintFrame(graphics, getWidth(), getHeight());
        // Without the flush the frame stays in the off-screen buffer and is never shown.
        flushGraphics();
    }

}
