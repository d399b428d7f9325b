package model;

/**
 * The player on this device: a registered user id (with e-mail) or the device id, and the name the
 * player entered. Until a name is entered, a default name made from the id stands in for it.
 */
public class PlayerProfile {
	private final long userId;
	private String username;

	/** A registered user; nothing here uses the e-mail. */
	public PlayerProfile(long userId, String username, String email) {
		this(userId, username);
	}

	/** A player known by the device id. */
	public PlayerProfile(long deviceId, String username) {
		this.userId = deviceId;
		this.username = username;
	}

	public long getUserId() {
		return userId;
	}

	/** Same id as getUserId: the one the player is known by in games, hi-scores and rankings. */
	public long getId() {
		return userId;
	}

	/** The entered name, or the default name while none was entered; never null. */
	public String getUsername() {
		return hasName() ? username : getDefaultName();
	}

	/** The name shown for the player. */
	public String getName() {
		return getUsername();
	}

	/** False until the player entered a name (the stored default name does not count). */
	public boolean hasName() {
		return username != null && username.trim().length() > 0 && !username.equals(getDefaultName());
	}

	public void setUsername(String username) {
		this.username = username;
	}

	private String getDefaultName() {
		return "Player" + (Math.abs(userId % 10000));
	}
}
