import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Draws outlined text with Java2D: the glyph outline is stroked in the outline color, then filled
 * in the text color.
 */
final class TextRenderer {

	// Current font and colors
	private Font font;
	private Color textColor, outlineColor;

	TextRenderer() {
		setFontSize(1);
		setColors(Color.WHITE, Color.BLACK);
	}

	// Size 1 is 12 points, 2 is 24 and 3 is 36
	final void setFontSize(int size) {
		font = new Font(Font.SANS_SERIF, Font.BOLD, size * 12);
	}

	final void setColors(Color text, Color outline) {
		textColor = text;
		outlineColor = outline;
	}

	// Draws the text with its baseline starting at (x, y)
	final void draw(String s, int x, int y, Graphics2D g) {
		Shape shape = font.createGlyphVector(g.getFontRenderContext(), s).getOutline(x, y);
		g.setColor(outlineColor);
		g.draw(shape);
		g.setColor(textColor);
		g.fill(shape);
	}

	// Draws the text starting at x, centred vertically on y
	final void drawLeft(String s, int x, int y, Graphics2D g) {
		Rectangle2D bounds = font.createGlyphVector(g.getFontRenderContext(), s).getVisualBounds();
		draw(s, x, (int) (y - bounds.getCenterY()), g);
	}

	// Draws the text centred on (x, y)
	final void drawCentered(String s, int x, int y, Graphics2D g) {
		Rectangle2D bounds = font.createGlyphVector(g.getFontRenderContext(), s).getVisualBounds();
		draw(s, (int) (x - bounds.getCenterX()), (int) (y - bounds.getCenterY()), g);
	}
}
