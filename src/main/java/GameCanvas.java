import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen Nokia canvas that hands painting, keys and visibility to GameMidlet; hiding it
 * pauses the game.
 */
public final class GameCanvas extends FullCanvas
{
    public final void paint(Graphics graphicsContext)
    {
        GameMidlet.drawFrame(graphicsContext, getWidth(), getHeight());
    }
    public final void showNotify()
    {
        GameMidlet.syncLockBarrier();
    }
    public final void hideNotify()
    {
        GameMidlet.pauseGameLocked();
    }
    public final void keyPressed(int keyCode)
    {
        System.currentTimeMillis();
        GameMidlet.onKeyPressed(keyCode);
    }
    public final void keyReleased(int keyCode)
    {
        GameMidlet.onKeyReleased(keyCode);
    }
    public final void requestRedraw()
    {
        repaint();
    }
}
