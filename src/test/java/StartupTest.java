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
    long end = System.currentTimeMillis() + 60000;
    while ((seen.isEmpty() || seen.get(seen.size() - 1).intValue() != -2000) && System.currentTimeMillis() < end)
    {
      Integer state = (Integer) host.get("screenState");
      if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(state)) {
        seen.add(state);
      }
    }
    assertEquals("[0, 1, -2000]", seen.toString());
  }
}
