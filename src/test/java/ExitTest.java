import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
  @Test
  public void exitEntryEndsTheRunLoopAndTheHostClosesTheMIDlet()
  {
    GameHost host = GameHost.atSoundPrompt();
    host.key(GameHost.RIGHT_SOFT);
    host.key(GameHost.LEFT);
    host.key(GameHost.FIRE);
    host.waitFor("running", Boolean.FALSE);
    // notifyDestroyed hands the display back to the host's launcher.
    host.waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Default));
  }
}
