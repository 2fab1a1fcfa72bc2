/*
 * Runs the screens shown between events of a multi-player competition as a small state machine.
 * The constructor picks the first state from GameController.eventDone, records the finished result
 * in HighScores, turns it into competition points and ranks the players by total. update reads one
 * key each frame and changes the state and shared GameController fields. It returns 5 once it has
 * set nextScreen and 4 otherwise. paint draws whatever the current state shows, over a drifting
 * tiled background. Most of the data read and written lives in static GameController fields shared
 * with other code.
 */
import javax.microedition.lcdui.Graphics;

public class HighScoreScreen implements Screen {

	private static final int S_NEXT_EVENT = 0;

	private static final int S_QUIT_PROMPT   = 1;

	private static final int S_SCORES = 2;

	private static final int S_FINISH_RANKINGS = 3;

	private static final int S_FINISH_TOTALS   = 4;

	private GameCanvas game;

	private CommandBar menu;

	private SpriteSheet iconSheet;

	private SpriteSheet tileSheet;

	/**
	 * One of the S_ values; update changes it and paint switches on it, so both must handle the
	 * same set.
	 */
	private int state;

	private HighScores highscores;

	/**
	 * Set to 1 when the finished score entered this level's table.
	 */
	private int newRecord;

	/**
	 * Set to 1 when the running total entered table row 10 after level 9.
	 */
	private int extraRecord;

	/**
	 * Event number minus 2; selects the LEVEL_PARAMS row and the high-score table row.
	 */
	private int level;

	// per level: { result for top points, top points, result for base points, base points }
	public static final int[][] LEVEL_PARAMS = {
		{ 299050,  1223, 298217,  1, },
		{    899,  1323,    225,  1, },
		{   2238,  1249,    153,  1, },
		{    249,  1285,     77,  2, },
		{ 295851,  1249, 291819,  1, },
		{ 298800,  1249, 297191,  1, },
		{   7841,  1500,    410,  1, },
		{    599,  1229,    103,  1, },
		{  10285,  1400,    712,  1, },
		{ 279765,  1249, 252589,  1, },
	};

	/**
	 * Player indexes ordered by total score, highest first; ranks beyond the players in play stay
	 * -1.
	 */
	private int[] rankOrder;

	/**
	 * Static, so the background scroll position carries on across new instances of this screen.
	 */
	private static int frame = 0;

	public HighScoreScreen(GameCanvas game) {
		this.game = game;

		if( GameController.eventDone == 0 )
			state = S_NEXT_EVENT;
		else
			state = S_SCORES;

		menu      = new CommandBar(game);
		menu.setState(1);
		menu.setBgVisible(true);

		iconSheet = SpriteSheet.load( "/icons.bin", 0, null );
		tileSheet = SpriteSheet.load( "/backtile.bin", 4, null );

		game.scheduleNextFrame();
		menu.setLabel( GameController.texts[1] );
		game.scheduleNextFrame();


		rankOrder = new int[4];

		highscores = new HighScores();
		level = GameController.event - 2;

		// Scoring runs only for a just-finished event and while newCompetition is 0.
		if( GameController.newCompetition == 0 && GameController.eventDone == 1 ) {
			if( highscores.qualifies(level, GameController.score) ) {
				newRecord = 1;
				highscores.insertScore(
					level,
					GameController.playerNames[GameController.currentPlayer],
					GameController.score );
			}

			// Maps the result linearly between base and top points. Example, level 1 with result
			// 562: (562-225)*(1323-1)/(899-225)+1 = 337*1322/674+1 = 662. Results past the top
			// result give more than 1323.
			int score = (GameController.score - HighScoreScreen.LEVEL_PARAMS[level][2])
			          * (HighScoreScreen.LEVEL_PARAMS[level][1] - HighScoreScreen.LEVEL_PARAMS[level][3])
			          / (HighScoreScreen.LEVEL_PARAMS[level][0] - HighScoreScreen.LEVEL_PARAMS[level][2])
			          + HighScoreScreen.LEVEL_PARAMS[level][3];
			// Results below the base result would give zero or less, so at least 1 point is always
			// awarded.
			if( score < 1 ) score = 1;

			GameController.scores[GameController.currentPlayer] += score;

			// After level 9 the running total may enter table row 10, stored under the player name
			// with "2" appended.
			if( level == 9 && highscores.qualifies( 10, GameController.scores[GameController.currentPlayer] ) ) {
				extraRecord = 1;
				String name = GameController.playerNames[GameController.currentPlayer]; name = name + "2";
				highscores.insertScore( 10, name, GameController.scores[GameController.currentPlayer] );
			}
		}

		// Cleared here, so only the first construction after it is set skips the scoring block.
		GameController.newCompetition = 0;

		// Works on a copy, so picked players can be marked -1 without touching the real totals.
		int[] sortScores = {0,0,0,0};
		for( int i=0; i<4; i++)
			sortScores[i] = GameController.scores[i];

		for( int i=0; i<4; i++) rankOrder[i] = -1;
		// Selection by repeated maximum: each pass takes the largest remaining total, and the
		// strict > keeps the lower index on ties.
		for( int rank=0; rank < GameController.lastPlayer+1; ++rank) {
			int max   = -1;
			int index = 0;
			for( int i=0; i < GameController.lastPlayer+1; ++i) {
				if( sortScores[i] > max ) {
					max = sortScores[i];
					index = i;
				}
			}
			// max stays -1 only when no remaining total is above -1, and that rank is then left at
			// -1.
			if( max != -1 ) {
				rankOrder[rank] = index;
				sortScores[index] = -1;
			}
		}
	}

	public final int update() {
		int buttons = game.pollKey();

		// The background advances once per update, not per paint.
		advanceFrame();

		// each check needs bit 0x4000 together with one key bit
		switch( state ) {

		case S_NEXT_EVENT:
			// A poll result of -1 skips every key check for this frame.
			if( buttons != -1 ) {
				menu.setLabel( GameController.texts[1] );

					// Keys 0x200 and 0x20 both leave for screen 3 with the event icon shown; 0x100
					// opens the quit prompt instead.
					if( (buttons & (0x4000 | 0x200)) == (0x4000 | 0x200) ) {
						GameController.nextScreen = 3;
						GameCanvas.playSound( GameController.soundMenuSelect, 1 );
						GameController.showEventIcon = 1;
						return 5;
					}
					else
					if( (buttons & (0x4000 | 0x20)) == (0x4000 | 0x20) ) {
						GameController.nextScreen = 3;
						GameCanvas.playSound( GameController.soundMenuSelect, 1 );
						GameController.showEventIcon = 1;
						return 5;
					}
					else
					if( (buttons & (0x4000 | 0x100)) == (0x4000 | 0x100) ) {
						state = S_QUIT_PROMPT;
						buttons = 0;
						GameCanvas.playSound( GameController.soundMenuCancel, 1 );
					}
			}
			break;

		case S_QUIT_PROMPT:
			menu.setLabel( GameController.texts[4] );
			if( buttons != -1 ) {
					// 0x200 confirms and leaves for screen 2 without the event icon; 0x100 returns
					// to the next-event view.
					if( (buttons & (0x4000 | 0x200)) == (0x4000 | 0x200) ) {
						GameController.nextScreen = 2;
						GameCanvas.playSound( GameController.soundMenuSelect, 1 );
						GameController.showEventIcon = 0;
						return 5;
					}
					else
					if( (buttons & (0x4000 | 0x100)) == (0x4000 | 0x100) ) {
						state = S_NEXT_EVENT;
						buttons = 0;
						GameCanvas.playSound( GameController.soundMenuCancel, 1 );
					}
			}
			break;

		case S_SCORES:
			menu.setLabel( GameController.texts[5] );

			if( buttons != -1 ) {
					if( (buttons & (0x4000 | 0x200)) == (0x4000 | 0x200) ) {
						// After the last player of level 9, the totals are shown next. Otherwise
						// play passes to the next player. Example: with lastPlayer 1 and
						// currentPlayer 1, the player becomes 2, which is past 1, so event
						// increments and the player wraps to 0.
						if( level == 9 && GameController.currentPlayer == GameController.lastPlayer ) {
							state = S_FINISH_TOTALS;
							buttons = 0;
						} else {
							GameController.currentPlayer++;
							if( GameController.currentPlayer > GameController.lastPlayer ) {
								GameController.event++;
								GameController.currentPlayer = 0;
							}
							state = S_NEXT_EVENT;
							buttons = 0;
						}
						GameCanvas.playSound( GameController.soundMenuSelect, 1 );
					}
						else
						if( (buttons & (0x4000 | 0x20)) == (0x4000 | 0x20) ) {
							if( level == 9 && GameController.currentPlayer == GameController.lastPlayer ) {
								state = S_FINISH_TOTALS;
								buttons = 0;
							} else {
								GameController.currentPlayer++;
								if( GameController.currentPlayer > GameController.lastPlayer ) {
									GameController.event++;
									GameController.currentPlayer = 0;
								}
								state = S_NEXT_EVENT;
								buttons = 0;
							}
							GameCanvas.playSound( GameController.soundMenuSelect, 1 );
						}
							else
							if( (buttons & (0x4000 | 0x100)) == (0x4000 | 0x100) ) {
								// This key advances the turn the same way but then opens the quit
								// prompt; the early break on the final turn skips the cancel
								// sound.
								if( level == 9 && GameController.currentPlayer == GameController.lastPlayer ) {
									state = S_FINISH_TOTALS;
									buttons = 0;
									break;
								}
								GameController.currentPlayer++;
								if( GameController.currentPlayer > GameController.lastPlayer ) {
									GameController.event++;
									GameController.currentPlayer = 0;
								}
								state = S_QUIT_PROMPT;
								buttons = 0;
								GameCanvas.playSound( GameController.soundMenuCancel, 1 );
						}
			}
			break;

		case S_FINISH_RANKINGS:
			menu.setLabel( GameController.texts[6] );
			// The command bar's background is hidden and its back element shown on each frame for
			// both final states.
			menu.setBgVisible(false);
			menu.setBackVisible(true);
			if( buttons != -1 ) {
					// Only 0x200 or 0x20 leave, for screen 2.
					if( (buttons & (0x4000 | 0x200)) == (0x4000 | 0x200) ) {
						GameController.nextScreen = 2;
						GameCanvas.playSound( GameController.soundMenuSelect, 1 );
						GameController.showEventIcon = 0;
						return 5;
					}
					else
					if( (buttons & (0x4000 | 0x20)) == (0x4000 | 0x20) ) {
						GameController.nextScreen = 2;
						GameCanvas.playSound( GameController.soundMenuSelect, 1 );
						GameController.showEventIcon = 0;
						return 5;
					}
			}
			break;

		case S_FINISH_TOTALS:
			menu.setLabel( GameController.texts[7] );
			menu.setBgVisible(false);
			menu.setBackVisible(true);
			if( buttons != -1 ) {
					// Only 0x200 moves on, to the rankings table.
					if( (buttons & (0x4000 | 0x200)) == (0x4000 | 0x200) ) {
						state = S_FINISH_RANKINGS;
						buttons = 0;
						GameCanvas.playSound( GameController.soundMenuSelect, 1 );
					}
			}
			break;

		}

		return 4;
	}

	public final void paint(Graphics g) {

		drawBackground(g);

		switch( state ) {

		case S_NEXT_EVENT:
			GameController.font.drawText(
				g, GameController.texts[8] + GameController.playerNames[GameController.currentPlayer],
				game.screenWidth / 2,
				game.screenHeight / 2 - 44,
				true );
			GameController.font.drawText(
				g, GameController.texts[9],
				game.screenWidth / 2,
				game.screenHeight / 2 - 30,
				true );
			GameController.font.drawText(
				g, GameController.eventNames[GameController.event - 2],
				game.screenWidth / 2,
				game.screenHeight / 2 + 20,
				true );

			// drawText leaves its own clip set, so the full-screen clip is restored before the
			// icon and command bar are drawn.
			g.setClip( 0, 0, game.screenWidth, game.screenHeight );
			iconSheet.drawFrame(
				g,
				GameController.eventIcons[GameController.event - 2],
				game.screenWidth / 2 - iconSheet.width / 2,
				game.screenHeight / 2 - 13 );
			menu.setFaceVisible(true);
			menu.draw(g);
			break;

		case S_QUIT_PROMPT:
			GameController.font.drawText(
				g, GameController.texts[10],
				game.screenWidth / 2,
				game.screenHeight / 2 - 30,
				true );

			g.setClip( 0, 0, game.screenWidth, game.screenHeight );
			menu.setFaceVisible(true);
			menu.draw(g);
			break;

		case S_SCORES: {
			int x=2, y=25;

			// Five rows per table; categoryOfRow picks the formatter, and category 0 shows 300000
			// minus the stored value as a time.
			for( int i=0; i<5;i++) {
				if( highscores.categoryOfRow[level] == 0 ) {
					String text =
						(HighScoreScreen.formatTime( 300000 - highscores.scores[level][i] ))
						+ " - " + highscores.names[level][i];
					GameController.font.drawText( g, text, x, y + i*16, false );
				}
				if( highscores.categoryOfRow[level] == 1 ) {
					String text = (HighScoreScreen.formatTenths( highscores.scores[level][i] ))
						+ " - " + highscores.names[level][i];
					GameController.font.drawText( g, text, x, y + i*16, false );
				}
				if( highscores.categoryOfRow[level] == 2 ) {
					String text = (HighScoreScreen.formatHundredths( highscores.scores[level][i] ))
						+ " - " + highscores.names[level][i];
					GameController.font.drawText( g, text, x, y + i*16, false );
				}
				if( highscores.categoryOfRow[level] == 3 ) {
					String text = (HighScoreScreen.formatInt( highscores.scores[level][i] ))
						+ " - " + highscores.names[level][i];
					GameController.font.drawText( g, text, x, y + i*16, false );
				}
			}

			g.setClip( 0, 0, game.screenWidth, game.screenHeight );
			menu.setFaceVisible(true);
			menu.draw(g);
			break;
		}

		case S_FINISH_RANKINGS: {
			int x=2, y=25;

			for( int i=0; i<5;i++) {
				// Row 10 names are shown only up to their first five characters.
				String name = highscores.names[10][i].substring(0, 5);
				if( highscores.categoryOfRow[10] == 0 ) {
					String text =
						(HighScoreScreen.formatTime( 300000 - highscores.scores[10][i] ))
						+ " - " + name;
					GameController.font.drawText( g, text, x, y + i*16, false );
				}
				if( highscores.categoryOfRow[10] == 1 ) {
					String text = (HighScoreScreen.formatTenths( highscores.scores[10][i] ))
						+ " - " + name;
					GameController.font.drawText( g, text, x, y + i*16, false );
				}
				if( highscores.categoryOfRow[10] == 2 ) {
					String text = (HighScoreScreen.formatHundredths( highscores.scores[10][i] ))
						+ " - " + name;
					GameController.font.drawText( g, text, x, y + i*16, false );
				}
				if( highscores.categoryOfRow[10] == 3 ) {
					String text = (HighScoreScreen.formatInt( highscores.scores[10][i] ))
						+ " - " + name;
					GameController.font.drawText( g, text, x, y + i*16, false );
				}
			}

			g.setClip( 0, 0, game.screenWidth, game.screenHeight );
			menu.setFaceVisible(true);
			menu.draw(g);
			break;
		}

		case S_FINISH_TOTALS:
			// Line i shows the player at rank i, for example "1>name - 42"; ranks left at -1 are
			// skipped.
			for( int i=0; i<GameController.lastPlayer+1;i++) {
				int index = rankOrder[i];
				if( index >= 0 && index < 4 )
					GameController.font.drawText(
						g,
						"" + (i+1) + ">" + GameController.playerNames[index] + " - " + GameController.scores[index],
						4, 40 + 14 * i,
						false );
			}

			g.setClip( 0, 0, game.screenWidth, game.screenHeight );
			menu.setFaceVisible(true);
			menu.draw(g);
			break;

		}
	}

 	/**
 	 * Splits centiseconds into minutes, seconds and hundredths; minutes are left out when zero,
 	 * and the other two are padded to two digits. Example: 12345 gives 2, 3 and 45, so "2:03.45"
 	 * followed by texts[14].
 	 */
 	public static final String formatTime( int csec ) { int minutes = (int)( csec / 6000 ); csec -= minutes * 6000; int seconds = (int)( csec / 100 ); csec %= 100; String text; if( minutes == 0 ) text = ""; else text = ""+minutes+":"; if( seconds < 10 ) text = text + "0" + seconds; else text = text + "" + seconds; if( csec < 10 ) text = text + ".0" + csec + GameController.texts[14]; else text = text + "." + csec + GameController.texts[14]; return( text );
	}

 	/**
 	 * Example: 1234 gives "12.34" and 1205 gives "12.05", each followed by texts[13].
 	 */
 	public static final String formatHundredths( int csec ) { int seconds = (int)( csec / 100 ); csec %= 100; if( csec<0 ) csec = -csec; String text = ""; if( csec < 10 ) text = text + seconds + ".0" + csec + GameController.texts[13]; else text = text + seconds + "." + csec + GameController.texts[13]; return( text );
	}

 	/**
 	 * Example: 57 gives "5.7" followed by texts[15].
 	 */
 	public static final String formatTenths( int dsec ) { int seconds = (int)( dsec / 10 ); dsec %= 10; if( dsec<0 ) dsec = -dsec; return( ""+seconds+"."+dsec+GameController.texts[15] );
	}

 	public static final String formatInt( int n ) { return( ""+n );
	}

	private final void drawBackground(Graphics g) {
		// sin and cos of frame are shifted down 10 bits, reduced modulo 24 and then lowered by 24.
		// This gives a start between -47 and -1, so the 24-pixel tiles always cover the top-left
		// edge while the pattern drifts.
		int sx = (int)( FixedMath.sin(frame) >> 10 );
		int sy = (int)( FixedMath.cos(frame) >> 10 );
		sx %= 24;
		sy %= 24;
		sx -= 24;
		sy -= 24;
		for( int y=sy; y < 0+game.screenHeight; y += 24 )
			for( int x=sx; x < 0+game.screenWidth; x += 24 )
				tileSheet.drawFrame(g, 0, x, y);
	}

	private final void advanceFrame() {
		frame++;
	}

}
