/*
 * Drives a fresh start through states 10 and 8 to the main menu (3), then checks that English text
 * is loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughLanguageSplashAndLoadingToTheMainMenu() throws Exception {
        Phone.start(18);
        Phone.key(Phone.FIRE);
        Phone.waitFor(10, 5000);
        // Loading gets the longest wait, 20 seconds.
        Phone.waitFor(8, 20000);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(3, 5000);
        assertEquals("en", Phone.get("languageCode"));
        assertNotNull(Main.getString(32));
    }
}
