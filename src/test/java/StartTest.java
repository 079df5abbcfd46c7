import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundPromptThenOpeningCg() throws Exception {
        Phone.start(true);
        Phone.frames(3);
        assertEquals(1, Phone.state());
        Phone.key(-6);
        Phone.frames(40);
        assertEquals(2, Phone.state());
    }
}
