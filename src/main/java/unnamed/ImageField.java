/*
 * Sizes an image to whole font lines, draws it (optionally clipped to part of the image), then
 * lets the container draw an overlay. setImage derives height, width and baselineOffset and flags
 * the container for relayout when the size changes. It also clears clipped, so clip settings must
 * be applied after it.
 */
package unnamed;

import NAM_UI.NAM_Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Form field that renders an image spanning multiple text lines. */
public final class ImageField extends MenuItem {

    public Image image;
    public boolean showOverlay;

    /**
     * When true, the visible part spans clipX to clipWidth and clipY to clipHeight in image
     * pixels, so clipWidth and clipHeight act as right and bottom edges.
     */
    public boolean clipped;
    public int clipX;
    public int clipWidth;
    public int clipY;
    public int clipHeight;

    public int baselineOffset;

    public ImageField(Image image, boolean showOverlay) {
        super();

        selectable = false;
        mode = 13;

        setImage(image, showOverlay);
    }

    public void setImage(Image image, boolean showOverlay) {
        this.showOverlay = showOverlay;
        clipped = false;

        int oldHeight = height;
        int oldWidth = width;

        this.image = image;
        if (this.image == null) {
            height = NAM_Midlet.DEF_FONT.getHeight() + padding;
            width = 2;
            hasValue = false;

            if (container != null && (oldWidth != width || oldHeight != height))
                /* Raise flag if layout changes */
                container.needsLayout = true;

            return;
        }
        // With a 25 px image and a 10 px font this gives 3 lines, and a remainder of 5 that is
        // halved to an offset of 2.
        height = image.getHeight() / NAM_Midlet.DEF_FONT.getHeight() + 1;

        /* To vertically center the image inside the last line */
        baselineOffset = image.getHeight() % NAM_Midlet.DEF_FONT.getHeight();
        // An exact multiple such as 20 px would give offset 0; using the line height gives 5
        // instead.
        if (baselineOffset == 0) baselineOffset = NAM_Midlet.DEF_FONT.getHeight();
        baselineOffset >>= 1;

        height = (height * NAM_Midlet.DEF_FONT.getHeight() + padding);
        width = image.getWidth();
        hasValue = true;

        /* Raise flag if layout changes */
        if (container != null && (oldWidth != width || oldHeight != height))
            container.needsLayout = true;
    }

    public void paint(Graphics g, int y, int x) {
        /* The placeholder draws nothing */
        if (image == null) return;
        if (!clipped) {
            g.drawImage(image, x, y + baselineOffset, Graphics.LEFT | Graphics.TOP);

        /* Partial visibility */
        } else { /* Draw clipped image */
            g.setClip(x, y + baselineOffset, clipWidth - clipX, clipHeight - clipY);
            // Shifting by clipX and clipY places the clip's top-left corner at x.
            g.drawImage(image, x - clipX, y - clipY + baselineOffset, Graphics.LEFT | Graphics.TOP);

            /* Remove clipping */
            g.setClip(0, 0, ListContainer.menuCanvas.getWidth(), ListContainer.menuCanvas.getHeight());
        }
        /* Draw overlay */
        if (showOverlay && container != null)
            container.paintOverlay(g, y, x, baselineOffset);
    }
}
