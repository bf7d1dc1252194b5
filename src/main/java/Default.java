import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone's runtime starts (the JAR manifest's MIDlet-1). It shows one GameCanvas,
 * whose run loop calls destroyApp and notifyDestroyed when the player exits.
 */
public class Default
  extends MIDlet
{
  private GameCanvas canvas;
  
  protected void startApp()
  {
    // startApp runs again after pauseApp, so the canvas is made only once.
    if (this.canvas == null) {
      this.canvas = new GameCanvas(this);
    }
    Display.getDisplay(this).setCurrent(this.canvas);
  }
  
  protected void pauseApp() {}
  
  public void destroyApp(boolean unconditional) {}
}
