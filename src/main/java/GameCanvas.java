import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen Nokia canvas that hands painting, keys and visibility to Main; hiding it
 * pauses the game.
 */
public final class GameCanvas extends FullCanvas
{
    public final void paint(Graphics graphicsContext)
    {
        Main.paintFrame(graphicsContext, getWidth(), getHeight());
    }
    public final void showNotify()
    {
        Main.enterLock();
    }
    public final void hideNotify()
    {
        Main.pauseSynchronized();
    }
    public final void keyPressed(int keyCode)
    {
        System.currentTimeMillis();
        Main.pressKey(keyCode);
    }
    public final void keyReleased(int keyCode)
    {
        Main.releaseKey(keyCode);
    }
    public final void requestRedraw()
    {
        repaint();
    }
}
