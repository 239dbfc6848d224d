/*
 * Loads the game's text strings from a bundled resource, trying a Latin-1 file, then UTF-8, then
 * ISO10646. It decodes up to 2500 bytes of the first file found and splits them on newlines into
 * an array of max entries.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class LanguageLoader {
	public String[] ReadLangFile(int max) {
		
		String rd;
		String[] r = new String[max]; //array for strings return

		try {

			byte bytes[] = new byte[2500];			
			final Class cls = this.getClass();

			InputStream is = cls.getResourceAsStream("/iso-8859-1.txt");

			if (is != null) { // 8859-1 available
				DataInputStream d = new DataInputStream(is);
				try {
					d.read(bytes);
					d.close();
				} catch (Exception e) {
					System.err.println("Error reading latin file:" + e.toString());
				}
				rd = new String(bytes, "ISO8859_1");


			} else { // no 8859-1 available

				is = cls.getResourceAsStream("/utf8.txt"); // use UTF-8 if available
				if (is != null) {
					DataInputStream d = new DataInputStream(is);
					d.read(bytes);
					d.close();
					rd = new String(bytes, "UTF-8");
														
				} else {

					is = cls.getResourceAsStream("/iso10646.txt"); // fall back to ISO10646
																	// if available
					if (is == null) {

						System.err.println("Missing language file!");
						return null;
					}

					DataInputStream d = new DataInputStream(is);
					d.read(bytes);
					d.close();

					rd = new String(bytes, "ISO10646");
				}
			}

			int i = 0;
			int begin = 0;

			// Each entry runs from the previous newline to the next one, and trim drops the
			// leading '\n' and any '\r'. For example, "Play\nHelp" with max 2 gives "Play" and
			// "Help". With fewer than max-1 newlines, indexOf returns -1, substring throws, and
			// the method returns null.
			while (i < max - 1) {
				r[i] = rd.substring(begin, rd.indexOf("\n", begin + 1)).trim();
				begin = rd.indexOf("\n", begin + 1);
				i++;
			}
			r[i] = rd.substring(begin).trim();

			return r;
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Unable to load language file, returning null. " + e.toString());

			return null;
		}
	}
}
