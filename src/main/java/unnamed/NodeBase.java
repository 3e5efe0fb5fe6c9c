package unnamed;

public class NodeBase {
  public SoftKey owner = null;
  
  public SoftKey prev = null;
  public Menu tag = null;
  public Screen document = null;
  public ScreenWindow style = null;
  public String name = null;
  public short currentId = -1;

  public SoftKey left = null;
  public SoftKey right = null;
  
  public Document attributes = null;
  
  public int startOffset = -1;
  public int endOffset = -1;
  
  public NodeBase() {
  }
  
  public NodeBase(Screen doc, ScreenWindow style) {
    document = doc;
    this.style = style;
  }

  /** 应用Document提供的属性 */
  public void applyAttributes(Document pool) {
  }
  
  public void onAttach(SoftKey owner) {
  }

  /** 应用int类型的属性 */
  public void applyInts(int name, int[] value) {
  }

  public void applyByte(byte value) {
  }
  
  public void applyByteValue(byte name, Object value) {
  }
  
  public void setSiblings(SoftKey prev, SoftKey next) {
    this.left = prev;
    this.right = next;
  }
  
  /** 有效 */
  public boolean isEnabled() {
    return true;
  }
  
  public void reset() {
  }

}
