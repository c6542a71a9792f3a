import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.GlyphVector;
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
		draw(font.createGlyphVector(g.getFontRenderContext(), s), x, y, g);
	}

	// Draws the text starting at x, centred vertically on y
	final void drawLeft(String s, int x, int y, Graphics2D g) {
		GlyphVector glyphs = font.createGlyphVector(g.getFontRenderContext(), s);
		draw(glyphs, x, (int) (y - glyphs.getVisualBounds().getCenterY()), g);
	}

	// Draws the text centred on (x, y)
	final void drawCentered(String s, int x, int y, Graphics2D g) {
		GlyphVector glyphs = font.createGlyphVector(g.getFontRenderContext(), s);
		Rectangle2D bounds = glyphs.getVisualBounds();
		draw(glyphs, (int) (x - bounds.getCenterX()), (int) (y - bounds.getCenterY()), g);
	}

	// Strokes the glyph outline, then fills it
	private void draw(GlyphVector glyphs, int x, int y, Graphics2D g) {
		Shape shape = glyphs.getOutline(x, y);
		g.setColor(outlineColor);
		g.draw(shape);
		g.setColor(textColor);
		g.fill(shape);
	}
}
