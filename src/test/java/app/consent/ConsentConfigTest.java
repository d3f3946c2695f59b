/*
 * Checks that ConsentConfig.parse reads the version field and keeps the parsed JSON, so toString
 * returns it unchanged even with a non-object language entry. It also checks that a missing
 * version falls back to "0.0" and that null input gives null.
 */
package app.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsentConfigTest {

    @Test
    public void parsesVersionAndKeepsTheRawPolicy() throws Exception {
        JSONObject json = new JSONObject("{\"version\":\"2.1\",\"languages\":{\"en\":{\"title\":\"English\","
                + "\"categories\":{\"analytics\":{\"title\":\"Analytics\"}}},\"bad\":\"not an object\"}}");

        ConsentConfig config = ConsentConfig.parse(json);

        assertEquals("2.1", config.getVersion());
        assertEquals(json.toString(), config.toString());
        assertEquals("0.0", ConsentConfig.parse(new JSONObject()).getVersion());
        assertNull(ConsentConfig.parse(null));
    }
}
