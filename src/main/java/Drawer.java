/*
 * Static drawing helpers over a MIDP Graphics, sized to GameCanvas.LCD_WIDTH by LCD_HEIGHT. Four
 * special values with top byte 0xFF pick fixed white or grays through setColor, and other ints are
 * used as 0xRRGGBB. The fill, outline, line and colored-text helpers restore the caller's color
 * afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Drawer
{
	// special color
	public final static int TRANSPARENT = 0xffffffff;
	public final static int WHITE = 0xfffffffe;
	public final static int LIGHT_GRAY = 0xfffffffd;
	public final static int DARK_GRAY = 0xfffffffc;
	public final static int BLACK = 0xfffffffb;
	
	public static final int REF_Y = 0;

	private static void setColor (Graphics g, int color)
	{
		switch (color)
		{
			case TRANSPARENT:
				g.setColor(0xff,0xff,0xff);
				break;
			case WHITE:
				g.setColor(0xff,0xff,0xff);
				break;
			case LIGHT_GRAY:
				g.setColor(0xaa,0xaa,0xaa);
				break;
			case DARK_GRAY:
				g.setColor(0x55,0x55,0x55);
				break;
			case BLACK:
				g.setColor(0,0,0);
				break;
			default:
				g.setColor(color);
				break;
		}
	}

	// get RGB color
	public static int rgbPixel (int r,int g,int b)
	{
		// Components must be 0 to 255; rgbPixel(0x12, 0x34, 0x56) gives 0x123456, whose zero top
		// byte keeps it apart from the special colors.
		return (r<<16)|(g<<8)|b;
	}

	public static void clearScreen (Graphics g)
	{
		final int c = g.getColor();
		setColor (g, WHITE);
		g.fillRect ( 0, 0, GameCanvas.LCD_WIDTH, GameCanvas.LCD_HEIGHT);
		g.setColor(c);
	}
	
	public static void drawImage (Graphics g, int x, int y, Image image)
	{
		g.drawImage(image, x, y, 0);
	}

	public static void drawClipImage (Graphics g, Image image, int sx, int sy, int w, int h, int dx, int dy)
	{
		g.setClip (sx, sy, w, h);
		// Image pixel (dx, dy) lands at screen (sx, sy): with sx 10 and dx 30 the image starts at
		// x -20; the clip then becomes the full screen.
		g.drawImage (image, sx - dx, sy - dy, 0);
		g.setClip(0, 0, GameCanvas.LCD_WIDTH, GameCanvas.LCD_HEIGHT);
	}

	// draw String.
	public static void drawString (Graphics g, int x, int y, String s)
	{
		g.drawString (s, x, y + 12, 0);
	}
	
	public static void drawString (Graphics g, String s,int x,int y)
	{
		g.drawString (s, x, y + 12, 0);
	}

	public static void drawString (Graphics g, int x, int y, int fc, int bc, String s)
	{
		final int color = g.getColor();
		setColor (g, fc);
		g.drawString(s, x, y + 12, 0);
		g.setColor (color);
	}
	
	public static void drawRect (Graphics g, int x, int y, int w, int h, int color)
	{
		final int c = g.getColor();
		setColor(g, color);
		// Graphics.drawRect covers one pixel more than its size, so subtracting one keeps the
		// outline w by h.
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(c);
	}

	public static void drawFillRect (Graphics g,int x,int y,int w,int h, int color)
	{
		final int c = g.getColor();
		setColor(g, color);
		g.fillRect(x, y, w, h);
		g.setColor(c);
	}
	
	public static void drawLine (Graphics g, int x1, int y1, int x2, int y2, int color)
	{
		final int c = g.getColor();
		setColor(g, color);
		g.drawLine(x1, y1, x2, y2);
		g.setColor(c);
	}
	
}
