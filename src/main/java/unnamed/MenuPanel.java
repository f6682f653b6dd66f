/*
 * Holds the commands for the left and right soft keys, taken from a command bit mask, and draws
 * their labels at the bottom corners of the screen. setKeyMask chooses the two commands,
 * handlePress sends the pressed one to GameCanvas.tryCommand, and paint draws the labels only once
 * the panel is fully shown.
 */
package unnamed;

public final class MenuPanel extends Widget
{
  private byte[] keys;
  /**
   * Starts at -1, so the first setKeyMask call with any other mask passes the equality check.
   */
  private int lastMask = -1;

  public static int softKeyHeight()
  {
    return Graphics.fontHeight(0);
  }

  public MenuPanel()
  {
    super((byte) 4);
    // -1 marks an empty soft key, and handlePress and paint skip any negative entry.
    this.keys = (new byte[] {-1, -1});
    this.height = 23;
  }

  public final void setKeyMask(int mask)
  {
    if(mask == this.lastMask || this.keys == null)
      return;
    this.lastMask = mask;
    // Split the mask into the commands shown on the left and right soft keys.
    this.keys[0] = DrawUtil.lowestBitIndex(mask & 0x1f9fe0d);
    this.keys[1] = DrawUtil.lowestBitIndex(mask & 0xfe0601f2);
    // paint draws labels only while state is 1 and offset has reached height.
    this.state = 1;
  }

  public final boolean handlePress()
  {
    boolean handled = false;
    checkKeys:
    {
      if(this.isShown())
      {
        // Code -21 selects the left command and -22 the right one.
        if(GameCanvas.lastKey == -21)
        {
          if(this.keys[0] >= 0)
            select(this.keys[0]);
        }
        else if(GameCanvas.lastKey == -22)
        {
          if(this.keys[1] >= 0)
            select(this.keys[1]);
        }
        else
        {
          // Any other key selects the left command only when keyMask is 16 and that command's bit
          // is in the constant; otherwise handled stays false.
          if(GameCanvas.keyMask != 16 || this.keys[0] < 0 || (1 << this.keys[0] & 0x1e8980d) == 0)
            break checkKeys;
          select(this.keys[0]);
        }
        handled = true;
      }
    }
    return handled;
  }

  public final void paint(Graphics g)
  {
    boolean visible = this.state == 1 && this.offset == this.height;
    DrawUtil.resetClip(g);

    for (int i = 0; i < 2; ++i)
    {
      if (this.keys[i] >= 0 && visible)
      {
        String label = Strings.get(this.keys[i]);
        int w = Graphics.stringWidth(0, label);
        // The right label ends one pixel from 240; for example, w = 50 gives x = 189.
        int x = i == 0 ? 2 : 240 - w - 1;
        g.setColor(0);
        g.textStyle = 0;
        if (Panel.helpShown)
          return;
        g.drawString(label, x, 320, 36);
      }
    }

    if (visible && !GameCanvas.hasQueue)
    {
      // Setting the flag makes dropExpired run once, until other code clears hasQueue.
      GameCanvas.hasQueue = true;
      GameCanvas.dropExpired();
    }
  }


  private static void select(byte index) {
    GameCanvas.tryCommand(index);
  }
}
