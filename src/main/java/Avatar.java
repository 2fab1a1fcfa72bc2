/*
 * Keeps one athlete's screen position in 16.16 fixed point and draws the athlete by stacking
 * several sprite frames from a sheet. setSheetIndex picks the palette, setPose builds the sheet
 * from one of the frame lists below, and setAction picks which frame stack paint draws. tick or
 * setFrame drive the counter that animates the running actions. setPose has to run before paint,
 * because the sheet is only created there, and a palette change only shows once setPose loads the
 * sheet again.
 */
import javax.microedition.lcdui.Graphics;

public class Avatar
{
	private GameCanvas game;
	// position in 16.16 fixed point
	private int xPosition;
	private int yPosition;
	private int state;
	private int action;
	/**
	 * Animation counter; paint shifts it right by 3, so the running actions advance one frame
	 * every 8 ticks.
	 */
	private int frameCounter;
	/**
	 * Each list names the frames a pose loads into its sheet; setPose chooses one list by pose id.
	 */
	private static final byte idleFrames[] = { 0, 27 };
	private static final byte runFrames[] = { 2, 3, 4, 5, 6, 7, 9, 10, 36, 37, 38, 39, 40, 41, 42 };
	private static final byte raceFrames[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 28, 29, 36, 37, 38, 39, 40, 41, 42 };
	private static final byte javelinFrames[] = { 0, 2, 3, 4, 5, 6, 7, 8, 9, 24, 27, 28, 30, 31, 32, 42 };
	private static final byte longJumpFrames[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 28, 29, 36, 37, 38, 39, 40, 41, 42 };
	private static final byte discusFrames[] = { 0, 22, 23, 24, 25, 26, 27, 28, 32, 34, 35, 42 };
	private static final byte shotPutFrames[] = { 0, 1, 2, 3, 4, 5, 22, 23, 24, 26, 27, 28, 33, 42 };
	private static final byte highJumpFrames[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 16, 17, 18, 20, 21, 23, 28, 29, 31, 36, 37, 38, 39, 40, 41, 42 };
	private static final byte poleVaultFrames[] = { 0, 2, 3, 4, 5, 6, 7, 12, 13, 14, 15, 16, 17, 19, 26, 28, 30, 39, 42 };
	private SpriteSheet sheet;
	/**
	 * Index into GameController.palettes; it is read only when loadSheet runs.
	 */
	private int sheetIndex;

	public Avatar( GameCanvas c )
	{
		game = c;
		// Starts at the screen centre, converted to fixed point; a 240-wide screen gives an
		// integer part of 120.
		xPosition = FixedMath.fromInteger( game.screenWidth / 2 );
		yPosition = FixedMath.fromInteger( game.screenHeight / 2 );
		frameCounter = 0;
		action = 0;
		state = 0;
		// The palette follows the current player unless setSheetIndex changes it before the next
		// setPose.
		sheetIndex = GameController.currentPlayer;
	}

	private void loadSheet( byte[] frames )
	{
		// Builds a new sheet on every call, so each setPose reloads the data with the palette
		// chosen at that moment.
		sheet = new SpriteSheet( "/atleetfinal.bin", 0, GameController.palettes[ sheetIndex ], frames );
	}

	public final void setSheetIndex( int id )
	{
		sheetIndex = id;
	}

	public final void setPose( int id )
	{
		// An id with no case here keeps whatever sheet was loaded before, although state still
		// changes.
		state = id;
		switch( state )
		{
			case 0:
				loadSheet( runFrames );
				break;
			case 1:
				loadSheet( idleFrames );
				break;
			case 10:
				loadSheet( javelinFrames );
				break;
			case 2:
			case 6:
			case 11:
				loadSheet( raceFrames );
				break;
			case 7:
				loadSheet( raceFrames );
				break;
			case 8:
				loadSheet( discusFrames );
				break;
			case 3:
				loadSheet( longJumpFrames );
				break;
			case 9:
				loadSheet( poleVaultFrames );
				break;
			case 4:
				loadSheet( shotPutFrames );
				break;
			case 5:
				loadSheet( highJumpFrames );
				break;
		}
	}

	public final void setAction( int id )
	{
		action = id;
	}

	public final void setPosition( int x, int y )
	{
		xPosition = FixedMath.fromInteger( x );
		yPosition = FixedMath.fromInteger( y );
	}

	public final void tick()
	{
		++frameCounter;
	}

	public final void setFrame( int f )
	{
		frameCounter = f;
	}

	/**
	 * Draws the frame stack for the current action at the integer position, and an action with no
	 * case draws nothing. Within each action the frames are drawn in the order listed, each at its
	 * own offset from the position.
	 */
	public final void paint( Graphics g )
	{
		// Shifting right by 16 drops the fraction of the 16.16 value, so 0x00780000 gives 120.
		int x = xPosition >> 16;
		int y = yPosition >> 16;
		switch( action )
		{
			case 1:
				sheet.drawFrame( g, 1, x, y );
				sheet.drawFrame( g, 42, x + 20, y + 10 );
				break;
			case 0:
				sheet.drawFrame( g, 0, x, y );
				sheet.drawFrame( g, 29, x, y );
				sheet.drawFrame( g, 42, x + 13, y );
				break;
			case 11:
				sheet.drawFrame( g, 8, x, y );
				sheet.drawFrame( g, 9, x, y );
				break;
			case 13:
				sheet.drawFrame( g, 34, x - 7, y );
				sheet.drawFrame( g, 22, x, y );
				break;
			case 10:
				sheet.drawFrame( g, 8, x, y );
				sheet.drawFrame( g, 10, x, y );
				break;
			case 3:
				sheet.drawFrame( g, 0, x, y );
				sheet.drawFrame( g, 28, x, y );
				break;
			case 7:
				sheet.drawFrame( g, 32, x + 5, y - 1 );
				sheet.drawFrame( g, 24, x, y );
				sheet.drawFrame( g, 31, x - 9, y - 1 );
				break;
			case 8:
				sheet.drawFrame( g, 27, x, y );
				break;
			case 4:
				sheet.drawFrame( g, 8, x, y );
				sheet.drawFrame( g, 10, x, y );
				break;
			case 5:
				sheet.drawFrame( g, 0, x, y );
				sheet.drawFrame( g, 30, x, y );
				sheet.drawFrame( g, 42, x + 13, y );
				break;
			case 2:
				{
					// Steps through 0 to 5 once every 8 ticks, so the body frames run 2 to 7 and
					// the second layer runs 36 to 41. At frameCounter 20, 20 >> 3 is 2, giving
					// frames 4 and 38.
					int jframe = ( frameCounter >> 3 ) % 6;
					sheet.drawFrame( g, 3 + jframe - 1, x, y );
					sheet.drawFrame( g, 42, x + 25, y + 5 );
					sheet.drawFrame( g, 37 + jframe - 1, x + 6, y );
					break;
				}
			case 6:
				{
					int jframe = ( frameCounter >> 3 ) % 6;
					// Uses the same body cycle as case 2, but draws fixed extra frames before and
					// after it instead of the animated second layer.
					sheet.drawFrame( g, 32, x + 13, y + 3 );
					sheet.drawFrame( g, 3 + jframe - 1, x, y );
					sheet.drawFrame( g, 42, x + 25, y + 5 );
					sheet.drawFrame( g, 31, x, y - 4 );
					break;
				}
			case 29:
				{
					// Uses the case 2 body cycle while the second layer stays fixed on frame 39.
					int rframe = ( frameCounter >> 3 ) % 6;
					sheet.drawFrame( g, 3 + rframe - 1, x, y );
					sheet.drawFrame( g, 42, x + 25, y + 5 );
					sheet.drawFrame( g, 39, x + 6, y );
					break;
				}
			case 9:
				sheet.drawFrame( g, 3, x, y );
				sheet.drawFrame( g, 42, x + 25, y + 5 );
				sheet.drawFrame( g, 37, x, y );
				break;
			case 14:
				sheet.drawFrame( g, 34, x - 7, y );
				sheet.drawFrame( g, 22, x, y );
				break;
			case 15:
				sheet.drawFrame( g, 23, x, y );
				sheet.drawFrame( g, 34, x - 9, y + 1 );
				break;
			case 16:
				sheet.drawFrame( g, 24, x, y );
				sheet.drawFrame( g, 35, x, y + 3 );
				break;
			case 17:
				sheet.drawFrame( g, 25, x, y );
				break;
			case 18:
				sheet.drawFrame( g, 24, x, y );
				sheet.drawFrame( g, 34, x - 13, y + 2 );
				sheet.drawFrame( g, 32, x + 6, y - 1 );
				break;
			case 27:
				sheet.drawFrame( g, 15, x, y );
				break;
			case 28:
				sheet.drawFrame( g, 16, x, y );
				break;
			case 19:
				sheet.drawFrame( g, 27, xPosition >> 16, y );
				break;
			case 20:
				sheet.drawFrame( g, 26, x, y );
				sheet.drawFrame( g, 33, x - 11, y + 6 );
				break;
			case 21:
				sheet.drawFrame( g, 22, x, y );
				sheet.drawFrame( g, 33, x - 4, y - 2 );
				break;
			case 22:
				sheet.drawFrame( g, 24, x, y );
				sheet.drawFrame( g, 33, x - 9, y - 1 );
				break;
			case 24:
				sheet.drawFrame( g, 23, x, y );
				sheet.drawFrame( g, 31, x - 6, y );
				break;
			case 25:
				sheet.drawFrame( g, 20, x, y );
				break;
			case 26:
				sheet.drawFrame( g, 21, x, y );
				break;
			case 12:
				sheet.drawFrame( g, 8, x, y );
				sheet.drawFrame( g, 11, x, y );
				break;
			case 30:
				sheet.drawFrame( g, 0, x, y );
				sheet.drawFrame( g, 30, x, y );
				sheet.drawFrame( g, 42, x + 13, y );
				break;
			case 31:
				sheet.drawFrame( g, 17, x, y );
				sheet.drawFrame( g, 42, x + 12, y + 1 );
				sheet.drawFrame( g, 19, x, y );
				break;
			case 32:
				sheet.drawFrame( g, 12, x, y );
				break;
			case 33:
				sheet.drawFrame( g, 13, x, y );
				break;
			case 34:
				sheet.drawFrame( g, 14, x, y );
				break;
			case 35:
				sheet.drawFrame( g, 15, x, y );
				break;
			case 36:
				sheet.drawFrame( g, 16, x, y );
				break;
		}
	}
}
