package unnamed;

import NAM_UI.NAM_Midlet;

import javax.microedition.lcdui.Font;

public final class AboutScreen extends ListContainer {
  private final TextItem titleLine;
  private final TextItem versionLine;
  private final TextItem subtitleLine;
  private final ProgressBar progressBar;

  private static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  private static final Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

  public AboutScreen(String appTitle, String versionString, String copyright) {
    int pad;

    titleLine = new TextItem(appTitle.toCharArray(), false, false);
    titleLine.penColor = NAM_Midlet.DEF_PEN2;
    titleLine.setFont(AboutScreen.largeFont);

    versionLine = new TextItem(("Version " + versionString).toCharArray(), false, false);
    versionLine.setFont(AboutScreen.smallFont);

    subtitleLine = new TextItem(copyright.toCharArray(), false, false);
    subtitleLine.penColor = NAM_Midlet.DEF_PEN2;
    subtitleLine.setFont(AboutScreen.mediumFont);

    // The progress bar is 4 high on compact canvases, otherwise 8.
    progressBar = new ProgressBar(MenuCanvas.compact ? 4 : 8);

    addItem(titleLine);
    addItem(versionLine);
    addItem(subtitleLine);
    addItem(progressBar);

    // overflows is read after each layout call, so the steps below stop at the first arrangement
    // that fits.
    layout();

    // shrink fonts and drop lines until everything fits
    if(overflows) {
      titleLine.setFont(AboutScreen.mediumFont);
      layout();

      if(overflows) {
        subtitleLine.setFont(AboutScreen.smallFont);
        layout();
        
        if(overflows) {
          titleLine.setFont(AboutScreen.smallFont);
          layout();

          if(overflows) {
            progressBar.setHeight(4);
            layout();

            if(overflows) {
              removeItem(subtitleLine);
              subtitleLine.dispose();
              layout();

              if(overflows) {
                removeItem(versionLine);
                versionLine.dispose();
                layout();
              }
            }
          }
        }
      }
    }

    // If even the title and bar alone overflow, the constructor stops here with no padding and no
    // System.gc call.
    if(overflows) return;

    // A quarter of the spare height is the pad, and each remaining line gets half of it. A canvas
    // of 200 with content of 160 gives pad 10, so each line gets 5. Spare height under 4 gives pad
    // 0 and ends here.
    pad = (MenuCanvas.canvasHeight - totalHeight) >> 2;
    if(pad == 0) return;

    // Only lines still on the screen take padding.
    if(subtitleLine.container != null) subtitleLine.addPadding(pad >> 1);

    if(versionLine.container != null) versionLine.addPadding(pad >> 1);
    
    System.gc();
  }

  public final boolean onKeyAction(int action, int keyCode) {
    return false;
  }
  
  public final void startProgress(int steps, long delay, long minimum, long hold) {
    // Flags the container for a new layout before the bar starts. steps is narrowed to short, so
    // values above 32767 wrap.
    needsLayout = true;
    progressBar.start((short)steps, delay, minimum, hold);
  }

  public final void onShow() {}
  public final void onHide() {}
  
  public final void finishProgress() { progressBar.finish(); }
  public final void advanceProgress() { progressBar.advance(); }

  /**
   * Completes the bar only when progress differs from steps.
   */
  public final void refresh() {
    if(progressBar.progress != progressBar.steps)
      progressBar.finish();
  }
}
