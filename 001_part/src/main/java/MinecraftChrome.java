/*
 * Gives Swing panels and buttons a blocky painted look. panel returns a transparent JPanel that
 * paints a vertical gradient from the chosen Material, adds a brick or grain texture for some
 * materials, then a layered bevel and corner nails. button installs a UI that paints a gradient
 * and bevel that depend on the button's state, then lets the normal UI draw the text and icon on
 * top. Both paint on a copy of the Graphics and dispose it afterwards, so their colour and paint
 * changes do not leak into other painting, and both use the shared bevel helper.
 */
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicButtonUI;

final class MinecraftChrome {
  /**
   * Colours for the panel gradient, from top to bottom, and for the bevel trim; the top and bottom
   * colours carry an alpha just below opaque.
   */
  enum Material {
    STONE(new Color(48, 57, 65, 248), new Color(28, 37, 44, 249), new Color(98, 109, 117)),
    IRON(new Color(56, 69, 75, 248), new Color(35, 48, 56, 248), new Color(110, 120, 125)),
    WOOD(new Color(62, 48, 33, 248), new Color(38, 34, 26, 246), new Color(131, 104, 72)),
    PROFILE(new Color(36, 51, 58, 249), new Color(25, 38, 45, 247), new Color(138, 112, 78));

    final Color top, bottom, trim;

    Material(Color top, Color bottom, Color trim) {
      this.top = top;
      this.bottom = bottom;
      this.trim = trim;
    }
  }

  /**
   * Used for the outermost bevel frame and for the dot at the centre of each nail.
   */
  private static final Color SHADOW = new Color(14, 18, 20);

  private MinecraftChrome() {}

  static JPanel panel(LayoutManager layout, Material material) {
    JPanel panel = new JPanel(layout) {
      @Override protected void paintComponent(Graphics graphics) {
        final Graphics2D g = (Graphics2D) graphics.create();
        final int w = getWidth(), h = getHeight();
        // Panels under 12 pixels in either direction are left unpainted, since the bevel, the
        // nails and the texture margins need that much room.
        if (w < 12 || h < 12) {
          g.dispose();
          return;
        }
        g.setPaint(new GradientPaint(0, 0, material.top, 0, h, material.bottom));
        g.fillRect(0, 0, w, h);
        if (material == Material.STONE) masonry(g, w, h);
        if (material == Material.WOOD) grain(g, w, h);
        bevel(g, w, h, material.trim, 5);
        // Nails are 7-pixel squares set 2 pixels in from each corner; the shadow dot at 5 or w-6
        // falls on each nail's centre pixel.
        if (material == Material.WOOD || material == Material.PROFILE) {
          g.setColor(new Color(153, 155, 149)); // hammered nails
          for (int x : new int[] {2, w - 9})
            for (int y : new int[] {2, h - 9}) g.fillRect(x, y, 7, 7);
          g.setColor(SHADOW);
          for (int x : new int[] {5, w - 6}) for (int y : new int[] {5, h - 6}) g.fillRect(x, y, 1, 1);
        }
        g.dispose();
      }
    };
    panel.setOpaque(false);
    return panel;
  }

  static void button(AbstractButton button, Color base, Color foreground) {
    button.setUI(new BasicButtonUI() {
      @Override public void paint(Graphics graphics, JComponent component) {
        final Graphics2D g = (Graphics2D) graphics.create();
        final ButtonModel model = button.getModel();
        // Selection picks the starting colour; disabled then overrides everything, and otherwise
        // pressed darkens it and rollover brightens it.
        var fill = model.isSelected() ? new Color(137, 99, 49) : base;
        if (!model.isEnabled()) fill = new Color(55, 64, 68);
        else if (model.isPressed()) fill = fill.darker();
        else if (model.isRollover()) fill = fill.brighter();
        final int w = component.getWidth(), h = component.getHeight();
        // Math.max keeps the gradient's two points apart when the height is zero.
        g.setPaint(new GradientPaint(0, 0, fill, 0, Math.max(1, h), fill.darker()));
        g.fillRect(0, 0, w, h);
        bevel(g, w, h, fill.brighter(), 3);
        if (button.isFocusOwner() || model.isSelected()) {
          g.setColor(model.isSelected() ? new Color(247, 195, 103) : new Color(142, 226, 244));
          g.drawRect(1, 1, w - 3, h - 3);
        }
        g.dispose();
        // Runs after dispose on the untouched original Graphics, so the text and icon are drawn
        // over the custom background.
        super.paint(graphics, component);
      }
    });
    // Not opaque and with no content-area fill, so only the custom painting forms the background;
    // rollover is enabled so the model reports the hover state used to brighten.
    button.setOpaque(false);
    button.setContentAreaFilled(false);
    button.setForeground(foreground);
    button.setRolloverEnabled(true);
  }

  /**
   * Draws four nested rings: a dark outer frame, the edge colour, a darker shade of it, and a
   * translucent dark line placed inset pixels in. With inset 3 the last ring sits directly inside
   * the darker ring; with 5 it leaves a two-pixel band between them.
   */
  private static void bevel(Graphics2D g, int w, int h, Color edge, int inset) {
    g.setColor(SHADOW);
    g.drawRect(0, 0, w - 1, h - 1);
    g.setColor(edge);
    g.drawRect(1, 1, w - 3, h - 3);
    g.setColor(edge.darker());
    g.drawRect(2, 2, w - 5, h - 5);
    g.setColor(new Color(0, 0, 0, 118));
    g.drawRect(inset, inset, w - inset * 2 - 1, h - inset * 2 - 1);
  }

  /**
   * Tiles bricks 42 pixels wide on a 44-pixel pitch, in rows 18 pixels apart, and shifts every
   * other row left by 22 so the joints stagger. Each brick is clipped to a 4-pixel margin and gets
   * an alpha from 8 to 28; for example, x 5 in row 0 gives 8 + 15 = 23. A dark line is drawn along
   * each brick's bottom and right edges.
   */
  private static void masonry(Graphics2D g, int w, int h) {
    for (int y = 4, row = 0; y < h - 4; y += 18, row++)
      for (int x = 5 - row % 2 * 22; x < w - 4; x += 44) {
        final int left = Math.max(4, x), right = Math.min(w - 4, x + 42);
        if (right <= left) continue;
        final int bottom = Math.min(h - 4, y + 16);
        final int shade = 8 + Math.floorMod(x * 3 + row * 17, 21);
        g.setColor(new Color(159, 177, 191, shade));
        g.fillRect(left, y + 1, right - left, Math.max(0, bottom - y - 1));
        g.setColor(new Color(4, 8, 12, 55));
        g.drawLine(left, bottom, right, bottom);
        g.drawLine(right, y, right, bottom);
      }
  }

  /**
   * Draws faint horizontal lines every 9 pixels, each starting between x 8 and x 52; for example,
   * y 8 gives 8 + 104 mod 45 = 22.
   */
  private static void grain(Graphics2D g, int w, int h) {
    g.setColor(new Color(174, 133, 83, 28));
    for (int y = 8; y < h - 6; y += 9)
      g.drawLine(8 + Math.floorMod(y * 13, 45), y, w - 10, y);
  }
}
