/*
 * Keeps a ten-entry high-score table ordered from highest to lowest and persists it through
 * SingleItemDB under the key "HighScores". The table is stored as ten ints followed by ten names,
 * each written as chars and ended by ';'. parse reads the same layout back, and loadHighScores
 * falls back to a table of zero scores and "-" names if parsing fails. setHighScore inserts a
 * qualifying score in rank order and saves the whole table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HighScores {
 
    public final static int NUM_SCORES = 10;
    private int[] scores = new int[NUM_SCORES];
    private String[] names = new String[NUM_SCORES];
    public static MenuScreen menuScreen;
 
    /**
     * Copies up to NUM_SCORES entries; null or short arrays fill the remaining ranks with score 0
     * and name "-".
     */
    private HighScores ( int a[], String b[] ) {
        for (int i = 0; i < NUM_SCORES; i++) {
            if (a == null || b == null || i >= a.length || i >= b.length) {
                scores[i] = 0;
                names[i] = "-";
            } else {
                scores[i] = a[i];
                names[i] = b[i];
            }
        }
    }
 
    // Restore high scores from a byte array
    private static HighScores parse(byte[] data)  {
        try
        	{
	            ByteArrayInputStream bin = new ByteArrayInputStream(data);
	            DataInputStream din = new DataInputStream(bin);
            
	            int[] scores = new int [NUM_SCORES];
	            String[] names = new String [NUM_SCORES];
 
	            StringBuffer tempString = new StringBuffer();
	            int tempChar;
	            
	            // Restore scores
	            for (int i = 0; i < NUM_SCORES; i++)
	                scores[i] = din.readInt();
	            
	            // Restore names
	            for (int i = 0; i < NUM_SCORES; i++) {
	                
	            	tempString.delete(0, tempString.length());
	                
	                // Reads two-byte chars until ';', matching writeChars in serialize.
	                while ((tempChar = din.readChar()) != ';') {
	                    tempString.append((char)tempChar);
	                }
	                
	                names[i] = tempString.toString();
	                
	                // Names longer than ten chars are cut to ten, the same limit as the name entry
	                // field.
	                if (names[i].length() > 10)
	                    names[i] = names[i].substring(0, 10);
	            }
            
	            // Close streams
	            din.close();
	            bin.close();
            
	            // Finished, return loaded highscores
	            return new HighScores(scores,  names);
        	} catch (Exception e) {}
        return null;
    }
 
    // Store high scores to a byte array
    private byte[] serialize() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
 
            // Store scores
            for (int i = 0; i < NUM_SCORES; i++)
                dout.writeInt(scores[i]);
            
            // Store names
            for (int i = 0; i < NUM_SCORES; i++)
                dout.writeChars(names[i].replace(';', ' ') + ';');
            
            // Close streams
            dout.close();
            byte[] data = bout.toByteArray();
            bout.close();
            
            // Return data
            return data;
        } catch (IOException e) {
            return null;
        }
    }
 
    public int getScore(int rank) {
        if (rank < 0 || rank >= NUM_SCORES)
            return -1;
        return scores[rank];
    }
 
    public String getName(int rank) {
        if (rank < 0 || rank >= NUM_SCORES)
            return "";
        return names[rank];
    }
 
    /**
     * The score must be strictly greater than the tenth entry, so in a fresh table of zeros a
     * score of 0 does not qualify, nor does a tie with the tenth score.
     */
    public boolean isHighScore(int s) {
        return s > scores[NUM_SCORES-1];
    }
 
    public boolean setHighScore(int s, String name) {
        if (!isHighScore(s))
            return false;
        int j;
        // Walks up from the last rank while the score above is less than or equal to s, so a new
        // score goes above existing equal ones. For example, with scores 100, 80, 60, 0 and so on
        // and s=70, the walk stops at j=2.
        for (j = NUM_SCORES-1; j > 0 && scores[j-1] <= s; j--)
            ;
        // Shifts ranks j to 8 down one place, dropping the old tenth entry. For s=70, the 60 moves
        // to rank 3 and 70 is written at rank 2.
        for (int i = NUM_SCORES-1; i > j; i--) {
            scores[i] = scores[i-1];
            names[i] = names[i-1];
        }
        scores[j] = s;
        names[j] = name;
        
        // Save scores
        if (HighScores.saveHighScores(this)) {
        }
        // The save result is ignored; the in-memory table is updated and true is returned either
        // way.
        return true;
    }
 
    /**
     * Clear high scores
     */
    public static void resetHighScores() {
        // Removes only the stored record; a HighScores object already loaded keeps its entries.
        SingleItemDB.delete("HighScores");
    }
 
    /**
     * Load/Save high score methods
     */
    public static HighScores loadHighScores() {
        HighScores hs = parse(SingleItemDB.load("HighScores"));
        if (hs == null)
            hs = new HighScores(null, null);
        return hs;
    }
 
    public static boolean saveHighScores(HighScores hs) {
        byte data[] = hs.serialize();
        if (data == null)
            return false;
        return SingleItemDB.save("HighScores", data);
    }
}
