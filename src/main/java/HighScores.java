/**
 * Keeps five names and scores per row, highest first, seeded from the default tables and then
 * replaced by whatever the "DPHS" record holds. insertScore places a new entry, shifts the lower
 * ones down and writes the whole table back through save. save uses the same name~digits~ layout
 * that the constructor parses.
 */
public class HighScores
{
	public static final int defaultScores[][] =
	{
		{
			298700, 298600, 298500, 298400, 298300
		},
		{
			800, 700, 600, 500, 400
		},
		{
			200, 190, 180, 170, 160
		},
		{
			200, 190, 180, 170, 160
		},
		{
			295500, 295000, 294500, 294000, 293500
		},
		{
			298700, 298500, 298300, 298100, 297900
		},
		{
			720, 680, 640, 600, 560
		},
		{
			550, 500, 450, 400, 350
		},
		{
			900, 800, 700, 600, 500
		},
		{
			278000, 276000, 273000, 270000, 267000
		},
		{
			8000, 7500, 7000, 6000, 5000
		},
		{
			8000, 7500, 7000, 6000, 5000
		}
	};
	public static final String defaultNames[] =
	{
		"dan", "rhino", "ferry", "ryu", "r2d2"
	};
	public static final String defaultNameTags[] =
	{
		"dan  1", "rhino1", "ferry1", "ryu  1", "r2d2 1"
	};
	public static final int categoryOfRow[] =
	{
		0, 2, 1, 2, 0, 0, 1, 2, 1, 0, 3, 3
	};
	public int scores[][];
	public String names[][];
	/**
	 * Shared by all instances; the constructor sets it to 11, so only the first 11 default rows
	 * are used and save writes 11 rows.
	 */
	public static int rowCount = 12;

	public HighScores()
	{
		rowCount = 11;
		scores = new int[rowCount][5];
		names = new String[rowCount][5];
		for( int i = 0; i < rowCount; ++i )
		{
			for( int j = 0; j < 5; ++j )
			{
				names[i][j] = defaultNames[j];
			}

			for( int j = 0; j < 5; ++j )
			{
				scores[i][j] = defaultScores[i][j];
			}
		}
		for( int i = 0; i < 5; ++i )
		{
			// Row 10 uses the tagged names in place of the plain ones.
			names[10][i] = defaultNameTags[i];
		}
		// A missing record (null) leaves the defaults in place.
		byte b[] = GameCanvas.loadRecord( "DPHS" );
		if( b != null )
		{
			int row = 0;
			int i = 0;
			int col = 0;
			// each entry is "name~digits~", digits stored least significant first
			while( i < b.length )
			{
				for( names[row][col] = ""; i < b.length && b[i] != 126; ++i )
				{
					names[row][col] = new StringBuffer().append( names[row][col] ).append( (char)b[i] ).toString();
				}
				++i;
				scores[row][col] = 0;
				int place = 1;
				// Digits come least significant first, so "0072" reads 0*1 + 0*10 + 7*100 + 2*1000
				// = 2700, and an empty digit field reads 0.
				while( i < b.length && b[i] != 126 )
				{
					scores[row][col] += ( b[i++] - 48 ) * place;
					place *= 10;
				}
				++i;
				// Five entries fill a row, and then parsing moves on to the next row.
				if( ++col > 4 )
				{
					++row;
					col = 0;
				}
			}
		}
	}

	/**
	 * True when the score is strictly higher than at least one entry; equalling the lowest score
	 * is not enough.
	 */
	public final boolean qualifies( int row, int score )
	{
		int col = 0;
		int keepAt = 0;
		for( col = 0; col < scores[row].length; ++col )
		{
			if( score > scores[row][col] )
			{
				keepAt = 1;
				break;
			}
		}
		return keepAt != 0;
	}

	public final int insertScore( int row, String name, int score )
	{
		int i = 0;
		int n = 0;
		// n becomes the first slot whose score is lower than the new one.
		for( i = 0; i < scores[row].length; ++i )
		{
			if( score > scores[row][i] )
			{
				n = i;
				break;
			}
		}
		// Shifts slots n to 3 down one place and drops the last entry; row 800,700,600,500,400
		// with 650 gives n = 2 and then 800,700,650,600,500.
		for( i = scores[row].length - 1; i >= n + 1; --i )
		{
			names[row][i] = names[row][i - 1];
			scores[row][i] = scores[row][i - 1];
		}
		scores[row][n] = score;
		names[row][n] = name;
		save();
		return n;
	}

	public final void save()
	{
		int recordSize = 0;
		String scoreStr = "DPHS";
		String scoreStrs[] = new String[scores[0].length * rowCount];
		int i;
		for( i = 0; i < scores[0].length * rowCount; ++i )
		{
			scoreStrs[i] = new String( "" );
			// Writes digits least significant first, so 2700 becomes "0072"; a zero or negative
			// score gives an empty string.
			for( int n = scores[i / 5][i % 5]; n > 0; n /= 10 )
			{
				scoreStrs[i] = new StringBuffer().append( scoreStrs[i] ).append( (char)( 48 + n % 10 ) ).toString();
			}
			// The extra 1 counts each '~' separator.
			recordSize += scoreStrs[i].length() + 1;
		}
		for( i = 0; i < names[0].length * rowCount; ++i )
		{
			recordSize += names[i / 5][i % 5].length() + 1;
		}
		byte record[] = new byte[recordSize];
		int b = 0;
		// Entry i maps to row i / 5 and column i % 5, the same order the constructor reads back.
		for( i = 0; i < names[0].length * rowCount; ++i )
		{
			for( int k = 0; k < names[i / 5][i % 5].length(); ++k )
			{
				record[b++] = (byte)names[i / 5][i % 5].charAt( k );
			}
			record[b++] = 126;
			for( int k = 0; k < scoreStrs[i].length(); ++k )
			{
				record[b++] = (byte)scoreStrs[i].charAt( k );
			}
			record[b++] = 126;
		}
		GameCanvas.saveRecord( scoreStr, record );
	}
}
