import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing target of GameCanvas.paint: wraps a Graphics and adds a stack of clip rectangles, so a
 * caller can narrow the clip with pushClip and get the previous one back with popClip.
 */
public final class Painter {
   private Graphics graphics;

   /**
    * Saved clips, four ints (x, y, width, height) a level.
    */
   private int[] clips = new int[64];

   private int clipDepth;

   public Painter(Graphics _graphics) {
      graphics = _graphics;
   }

   /**
    * Saves the clip and intersects it with the given rectangle, so nested clips only ever shrink.
    * Each push must pair with a popClip.
    */
   public void pushClip(int _x, int _y, int _width, int _height) {
      clips[clipDepth++] = graphics.getClipX();
      clips[clipDepth++] = graphics.getClipY();
      clips[clipDepth++] = graphics.getClipWidth();
      clips[clipDepth++] = graphics.getClipHeight();

      graphics.clipRect(_x, _y, _width, _height);
   }

   public void popClip() {
      clipDepth -= 4;
      graphics.setClip(clips[clipDepth], clips[clipDepth + 1], clips[clipDepth + 2], clips[clipDepth + 3]);
   }

   public void setColor(int _rgb) {
      graphics.setColor(_rgb);
   }

   public void fillRect(int _x, int _y, int _width, int _height) {
      graphics.fillRect(_x, _y, _width, _height);
   }

   public void drawRect(int _x, int _y, int _width, int _height) {
      graphics.drawRect(_x, _y, _width, _height);
   }

   public void drawLine(int _x1, int _y1, int _x2, int _y2) {
      graphics.drawLine(_x1, _y1, _x2, _y2);
   }

   public void drawImage(Image _image, int _x, int _y, int _anchor) {
      graphics.drawImage(_image, _x, _y, _anchor);
   }

   public int getClipX() {
      return graphics.getClipX();
   }

   public int getClipY() {
      return graphics.getClipY();
   }

   public int getClipWidth() {
      return graphics.getClipWidth();
   }

   public int getClipHeight() {
      return graphics.getClipHeight();
   }
}
