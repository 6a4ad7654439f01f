import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Proportional font drawn from a glyph sheet: one row of glyphs, side by side in character order.
 * The glyph table read by load is plain bytes: 0 the glyph height, 1 the first character code, 2
 * the glyph count, then one advance width per glyph. Characters outside the table are skipped and
 * have no width.
 */
public final class BitmapFont {
   private Image sheet;

   /**
    * The sheet with its glyph pixels in the colour given to setColor.
    */
   private Image glyphs;

   private int color = -1;

   private int height;

   private int firstChar;

   /**
    * Left edge of each glyph in the sheet, plus the right edge of the last one.
    */
   private int[] glyphX;

   public BitmapFont(Image _sheet) {
      sheet = _sheet;
      glyphs = _sheet;
   }

   public void load(String _name) {
      byte[] table = GameCanvas.loadResource(_name, 16);

      height = table[0] & 0xff;
      firstChar = table[1] & 0xff;
      glyphX = new int[(table[2] & 0xff) + 1];

      for (int i = 1; i < glyphX.length; i++) {
         glyphX[i] = glyphX[i - 1] + (table[2 + i] & 0xff);
      }
   }

   public int getHeight() {
      return height;
   }

   /**
    * Recolours the glyphs, keeping each pixel's alpha. Nothing is redone while the colour stays.
    */
   public void setColor(int _rgb) {
      if (_rgb == color) {
         return;
      }

      color = _rgb;

      int width = sheet.getWidth();
      int[] pixels = new int[width * sheet.getHeight()];

      sheet.getRGB(pixels, 0, width, 0, 0, width, sheet.getHeight());

      for (int i = 0; i < pixels.length; i++) {
         pixels[i] = (pixels[i] & 0xff000000) | _rgb;
      }

      glyphs = Image.createRGBImage(pixels, width, sheet.getHeight(), true);
   }

   /**
    * Anchors as Graphics.drawString, with VCENTER centring the glyph height on y.
    */
   public void drawString(Painter _g, String _text, int _x, int _y, int _anchor) {
      if ((_anchor & Graphics.HCENTER) != 0) {
         _x -= stringWidth(_text) >> 1;
      }
      else if ((_anchor & Graphics.RIGHT) != 0) {
         _x -= stringWidth(_text);
      }

      if ((_anchor & Graphics.VCENTER) != 0) {
         _y -= height >> 1;
      }
      else if ((_anchor & Graphics.BOTTOM) != 0) {
         _y -= height;
      }

      for (int i = 0; i < _text.length(); i++) {
         int glyph = _text.charAt(i) - firstChar;

         if (glyph >= 0 && glyph < glyphX.length - 1) {
            int width = glyphX[glyph + 1] - glyphX[glyph];

            // The clip cuts the one glyph out of the sheet drawn behind it.
            _g.pushClip(_x, _y, width, height);
            _g.drawImage(glyphs, _x - glyphX[glyph], _y, Graphics.TOP | Graphics.LEFT);
            _g.popClip();

            _x += width;
         }
      }
   }

   public int stringWidth(String _text) {
      return substringWidth(_text, 0, _text.length());
   }

   public int substringWidth(String _text, int _offset, int _length) {
      int width = 0;

      for (int i = _offset; i < _offset + _length; i++) {
         int glyph = _text.charAt(i) - firstChar;

         if (glyph >= 0 && glyph < glyphX.length - 1) {
            width += glyphX[glyph + 1] - glyphX[glyph];
         }
      }

      return width;
   }
}
