/*
 * Starts a fresh host and records each screenState change until the sound prompt, expecting 0 and
 * 1 before -2000.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartupTest
{
  @Test
  public void logoAndSplashPassThenTheSoundPromptOpens()
  {
    GameHost host = GameHost.start();
    List<Integer> seen = new ArrayList<Integer>();
    host.waitUntil(() ->
    {
      Integer state = (Integer) host.get("screenState");
      // Only a change is added, so repeated polls of one state count once.
      if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(state)) {
        seen.add(state);
      }
      return state.intValue() == -2000;
    });
    assertEquals("[0, 1, -2000]", seen.toString());
  }
}
