package l2;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads comma-separated rows from a Reader. A field in double quotes may hold commas, line breaks
 * and doubled quotes (""), and is read as one cell. Lines ending in \n, \r\n or \r are accepted,
 * and empty lines are skipped.
 */
public class CsvReader {

	private Reader reader;
	private int pushedBack = -2;

	public CsvReader(Reader reader) {
		this.reader = reader;
	}

	private int read() throws IOException {
		if (pushedBack != -2) {
			int c = pushedBack;
			pushedBack = -2;
			return c;
		}
		return reader.read();
	}

	/**
	 * Returns the cells of the next row, or null at the end of the input.
	 */
	public String[] readRow() throws IOException {
		List cells = new ArrayList();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		boolean any = false;
		int c;
		while (true) {
			c = read();
			if (c == -1) {
				if (!any)
					return null;
				break;
			}
			if (quoted) {
				if (c == '"') {
					int next = read();
					if (next == '"') {
						cell.append('"');
					} else {
						quoted = false;
						pushedBack = next;
					}
				} else {
					cell.append((char) c);
				}
				continue;
			}
			if (c == '\r' || c == '\n') {
				if (c == '\r') {
					int next = read();
					if (next != '\n')
						pushedBack = next;
				}
				if (!any)
					continue; // empty line
				break;
			}
			any = true;
			if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				cells.add(cell.toString());
				cell.setLength(0);
			} else {
				cell.append((char) c);
			}
		}
		cells.add(cell.toString());
		return (String[]) cells.toArray(new String[cells.size()]);
	}

	public void close() throws IOException {
		reader.close();
	}
}
