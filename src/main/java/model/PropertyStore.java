package model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * The player's records: named values with the date each was set, in the order first set. Each is
 * stored in the preferences as one string (toStoredString) and read back with loadValue. A temp
 * entry belongs to the game in progress or just played rather than to the lasting records.
 */
public class PropertyStore {

	public static class PropertyEntry {
		private final String key;
		private String value;
		private Date date;
		private boolean temp;

		PropertyEntry(String key, String value, Date date, boolean temp) {
			this.key = key;
			this.value = value;
			this.date = date;
			this.temp = temp;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

		public Date getDate() {
			return date;
		}

		public boolean isTemp() {
			return temp;
		}

		/** Date in milliseconds, "t" for temp or "p", then the value: "1718000000000|p|1500". */
		public String toStoredString() {
			return date.getTime() + "|" + (temp ? "t" : "p") + "|" + value;
		}
	}

	private final List<PropertyEntry> entries = new ArrayList<PropertyEntry>();

	public void reset() {
		entries.clear();
	}

	/** Reads a stored string back; one in another form is kept whole as the value, dated now. */
	public void loadValue(String key, String stored) {
		if (stored == null) return;
		String[] parts = stored.split("\\|", 3);
		try {
			if (parts.length == 3 && (parts[1].equals("t") || parts[1].equals("p"))) {
				put(key, parts[2], new Date(Long.parseLong(parts[0])), parts[1].equals("t"));
				return;
			}
		} catch (NumberFormatException ex) {
			// not a stored entry: kept whole below
		}
		put(key, stored, new Date(), false);
	}

	public Properties toProperties() {
		Properties props = new Properties();
		for (PropertyEntry entry : entries) {
			props.setProperty(entry.getKey(), entry.getValue());
		}
		return props;
	}

	public PropertyEntry getEntry(String key) {
		for (PropertyEntry entry : entries) {
			if (entry.getKey().equals(key)) return entry;
		}
		return null;
	}

	public PropertyEntry getEntryAt(int index) {
		return entries.get(index);
	}

	public String getValue(String key) {
		PropertyEntry entry = getEntry(key);
		return entry == null ? null : entry.getValue();
	}

	public boolean contains(String key) {
		return getEntry(key) != null;
	}

	public int size() {
		return entries.size();
	}

	/** The value as a number, or def when missing or not a number. */
	public int getInt(String key, int def) {
		String value = getValue(key);
		if (value == null) return def;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	/** True when the key holds a non-empty value other than "false". */
	public boolean getBoolean(String key) {
		String value = getValue(key);
		return value != null && value.length() > 0 && !value.equalsIgnoreCase("false");
	}

	public void put(String key, String value, Date date, boolean temp) {
		if (value == null) {
			remove(key);
			return;
		}
		PropertyEntry entry = getEntry(key);
		if (entry == null) {
			entries.add(new PropertyEntry(key, value, date, temp));
		} else {
			entry.value = value;
			entry.date = date;
			entry.temp = temp;
		}
	}

	/** Sets a value now, keeping an existing entry's temp mark. */
	public void setValue(String key, String value) {
		PropertyEntry entry = getEntry(key);
		put(key, value, new Date(), entry != null && entry.isTemp());
	}

	public void remove(String key) {
		PropertyEntry entry = getEntry(key);
		if (entry != null) entries.remove(entry);
	}

	public void clearAll() {
		entries.clear();
	}
}
