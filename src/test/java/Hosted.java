import org.junit.After;
import org.junit.Before;

/** A test that starts GameMIDlet in the headless host before each case and ends it after. */
abstract class Hosted {
    protected Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }
}
