import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageTest {

    /** The language menu steps both ways with wrap-around, and the choice names the string file. */
    @Test
    public void stepsThroughTheLanguagesAndLoadsTheChosenStrings() throws Exception {
        Phone.start(18);
        assertEquals(5, Phone.get("languageCount"));
        assertEquals(0, Phone.get("languageIndex"));
        Phone.key(Phone.UP); // previous, from the first to the last
        assertEquals(4, Phone.get("languageIndex"));
        Phone.key(Phone.RIGHT); // next, from the last to the first
        assertEquals(0, Phone.get("languageIndex"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.DOWN);
        assertEquals(2, Phone.get("languageIndex"));
        Phone.key(Phone.FIRE); // Español
        Phone.waitFor(8, 20000);
        assertEquals("es", Phone.get("languageCode"));
        assertEquals("/es", Phone.get("resourcePath"));
        assertEquals("Do you want sound?", Main.getString(219));
    }
}
