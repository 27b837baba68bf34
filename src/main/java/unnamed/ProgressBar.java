/*
 * Draws a horizontal bar that fills as a long task counts steps, repainting the canvas
 * synchronously from the caller's thread. start sets the step count and timings, advance moves one
 * step, and finish fills the bar. finish also holds the caller until a minimum time has passed
 * since start. paint itself can wait out a hold time.
 */
package unnamed;

import NAM_UI.NAM_Midlet;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends MenuItem {

  public int steps;
  public int progress;
  private long startMillis;
  private long waitMillis;
  private long lastTickMillis;
  private long holdMillis;

  public ProgressBar(int size) {
    height = size + padding;
    // Leaves a margin of size on each side of the bar.
    width = MenuCanvas.width - (size << 1);
    steps = 10;
    mode = 1;
  }

  public final void advance() {
    // Clamped so that extra calls keep the bar full.
    if (++progress > this.steps) {
      progress = this.steps;
    }
    // Repaints only once the bar sits in a laid-out container. serviceRepaints makes the new state
    // visible before the task carries on.
    if (container != null && this.laidOut) {
      ListContainer.menuCanvas.repaint();
      ListContainer.menuCanvas.serviceRepaints();
      Thread.yield();
    }
  }

  public final void start(short count, long delay, long minimum, long hold) {
    steps = count;
    // A negative count is taken as its size. A zero count leaves steps at 0 and returns, keeping
    // the old progress and timings, and paint then draws nothing.
    if (steps < 0) {
      steps = (short)(-steps);
    }
    if (steps == 0) {
      return;
    }
    progress = 0;
    waitMillis = minimum;
    holdMillis = hold;
    if (container != null && this.laidOut) {
      ListContainer.menuCanvas.repaint();
      ListContainer.menuCanvas.serviceRepaints();
      Thread.yield();
      if (delay > 0L) {
        synchronized (this) {
          try {
            this.wait(delay);
          } catch (Exception ex) {}
        }
      }
      startMillis = lastTickMillis = System.currentTimeMillis();
    }
  }

  public final void finish() {
    progress = steps;
    if (container != null && this.laidOut) {
      ListContainer.menuCanvas.repaint();
      ListContainer.menuCanvas.serviceRepaints();
      Thread.yield();
      long elapsed = System.currentTimeMillis() - startMillis;
      long delta;
      // Waits only for what is left of the minimum, so a task that already took longer returns at
      // once.
      if ((delta = waitMillis - elapsed) > 0L) {
        synchronized (this) {
          try {
            this.wait(delta);
          } catch (Exception ex) {}
        }
      }
    }
  }

  public final void paint(Graphics g, int top, int left) {
    long delta;
    // Blocks the painting thread until hold milliseconds have passed since lastTickMillis.
    if (holdMillis != 0L && progress != 0) {
      delta = holdMillis - (System.currentTimeMillis() - lastTickMillis);
      if (delta > 0L) {
        synchronized (this) {
          try {
            this.wait(delta);
          } catch (Exception ex) {}
        }
      }
    }

    if (steps == 0) {
      return;
    }

    // 16.16 fixed-point width of one step
    int w1 = width - 1;
    // For example, a width of 101 with 10 steps gives stepWidth (100 << 16) / 10 = 655360, so a
    // progress of 3 fills 30 pixels.
    int stepWidth = (w1 << 16) / steps;
    int progressWidth = progress * stepWidth >> 16;
    
    g.setColor(NAM_Midlet.DEF_PEN3);
    g.fillRect(left + 1, top + 1, width - 2, height - 2);
    g.setColor(NAM_Midlet.DEF_HLPAPER);
    g.fillRect(left + 1, top + 1, progressWidth, height - 2);
    g.setColor(NAM_Midlet.DEF_PEN1);
    g.drawRect(left, top, width - 1, height - 1);
  }

  public final void setHeight(int height) {
    int oldHeight = this.height;
    this.height = height;
    // Marks the container for relayout only when the height really changed.
    if (oldHeight != this.height && container != null) {
      container.needsLayout = true;
    }
  }
}
