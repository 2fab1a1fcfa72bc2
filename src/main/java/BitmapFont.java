/*
 * Draws text from a glyph sprite sheet. The constructor builds a table that maps character codes
 * to frame indexes. textWidth and drawBytes both step through the bytes and advance by glyph width
 * plus letterGap plus offsetX. drawText centres text by subtracting half of textWidth, so the two
 * methods must keep the same advance rule.
 */
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

	private SpriteSheet glyphSheet;

	private byte[] charIndex;

	private int spaceWidth;

	private int letterGap;

	private int lineHeight;

	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;




	public BitmapFont( String filename, String characters,
	                   int spaceWidth,
	                   int letterGap ) {

		glyphSheet = SpriteSheet.load( filename, 0, null );

		// Indexed by character code, so every char in characters must be below 128; codes not
		// listed keep index 0.
		charIndex = new byte[128];
		char[] chars = characters.toCharArray();
		for( int i=0; i < chars.length; ++i)
			charIndex[chars[i]] = (byte)i;
		// Copies each lowercase entry onto its uppercase letter, so 'A' draws whatever frame 'a'
		// maps to.
		for( int i=0; i < 26; ++i)
			charIndex[65+i] = charIndex[97+i];
		this.spaceWidth = spaceWidth;
		this.letterGap  = letterGap;

		lineHeight = glyphSheet.height;

		clipX = 0;
		clipWidth = 1000;
		clipY = 0;
		clipHeight = 1000;
	}




	/**
	 * Example: glyphs 5 and 6 wide, letterGap 1, offsets 0: "ab" gives (5+1)+(6+1)-1 = 12, because
	 * the gap after the last glyph is dropped.
	 */
	public final int textWidth(String text) {
		int width = 0;

		byte[] data = text.getBytes();

		for( int pos=0; pos < data.length; ++pos) {
			// the same spare glyph slots as drawBytes
			byte c = data[pos];
			if( c == -36 || c == -4 ) c = '#';
			else if( c == -33 ) c = '$';
			else if( c == -28 || c == -60 ) c = '@';
			else if( c == -10 || c == -42 ) c = '%';
			if( c == ' ' || c<0 )
				width += spaceWidth;
			else
				width += glyphSheet.frames[charIndex[c]].getWidth()
				       + letterGap
				       + glyphSheet.offsetX[charIndex[c]];
		}
		return( width - letterGap );

	}




	public final void drawBytes( Graphics g, byte[] text, int xHint, int yHint ) {
		yHint -= 2;
		// The clip is set on each call and left set, so callers reset it before drawing anything
		// else.
		g.setClip( clipX, clipY, clipWidth, clipHeight );
		for( int pos=0; pos < text.length; ++pos) {
			if( text[pos] == ' ' ) {
				xHint += spaceWidth;
			} else {
				// German umlauts and sharp s use spare glyph slots
				byte c = text[pos];
				if( c == -36 || c == -4 ) c = '#';
				else if( c == -33 ) c = '$';
				else if( c == -28 || c == -60 ) c = '@';
				else if( c == -10 || c == -42 ) c = '%';

				glyphSheet.drawFrame( g, charIndex[c], xHint, yHint );
				xHint += glyphSheet.frames[charIndex[c]].getWidth()
				       + letterGap
				       + glyphSheet.offsetX[charIndex[c]];
			}
		}

	}




	public final void drawText( Graphics g, String text, int x, int y, boolean center ) {
		if( center ) {
			x -= textWidth(text) / 2;
		}
		drawBytes( g, text.getBytes(), x, y );

	}

}
