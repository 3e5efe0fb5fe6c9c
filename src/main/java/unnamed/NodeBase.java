/*
 * Base for modules shown on a screen: it holds the module's screen, window, soft keys and page,
 * and its hook methods do nothing, with isEnabled always true, so subclasses override only what
 * they need.
 */
package unnamed;

public class NodeBase {
  public SoftKey owner = null;
  
  public SoftKey prev = null;
  public Menu menu = null;
  public Screen screen = null;
  public ScreenWindow window = null;
  public String name = null;
  public short currentId = -1;

  public SoftKey left = null;
  public SoftKey right = null;
  
  public Document page = null;
  
  /**
   * -1 means no focus or scroll position is pending.
   */
  public int pendingFocus = -1;
  public int pendingScrollY = -1;
  
  public NodeBase() {
  }
  
  public NodeBase(Screen screen, ScreenWindow window) {
    this.screen = screen;
    this.window = window;
  }

  /** Builds the module's page into page (Screen and the window pass their page). */
  public void open(Document page) {
  }
  
  public void onCommand(SoftKey command) {
  }

  /** A key of the module's window (ScreenWindow.dispatchEvent). */
  public void onKey(int keyCode, int[] handled) {
  }

  public void runCommand(byte command) {
  }
  
  public void runCommandWith(byte command, Object arg) {
  }
  
  public void setSoftKeys(SoftKey left, SoftKey right) {
    this.left = left;
    this.right = right;
  }
  
  /** 有效 */
  public boolean isEnabled() {
    return true;
  }
  
  public void reset() {
  }

}
