package app.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ids the app names files and client sequence numbers with. */
public class IdGeneratorTest {

    @Test
    public void idsRiseWithinOneMillisecondAndNeverFallBehindTheClock() {
        long before = System.currentTimeMillis();
        long last = IdGenerator.nextId();
        assertTrue(last >= before);
        // Far more calls than milliseconds pass: each id still comes after the one before.
        for (int i = 0; i < 1000; i++) {
            long id = IdGenerator.nextId();
            assertTrue(id > last);
            last = id;
        }
        assertTrue(IdGenerator.nextId() >= System.currentTimeMillis());
    }
}
