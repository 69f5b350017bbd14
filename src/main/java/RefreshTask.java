import java.util.TimerTask;

/*
	Handler for the refresh task to repaint the canvas periodically
*/
public final class RefreshTask extends TimerTask {

    /**
     * Advances the shared tick before redraw, so each frame sees the new count.
     */
    public final void run() {
        GameMidlet.incrementTicks();
        GameMidlet.canvas.requestRedraw();
    }
}
