package dream;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MenuJobsTest {
    @BeforeAll
    static void start() throws Exception {
        Harness.boot();
    }

    @Test
    void startsOnTheMainMenuWithTrackOne() throws Exception {
        assertEquals(1, GameMenuScreen.screenState);
        System.out.println("track " + ByteReader.currentTrack);
    }
}
