package app.lobby;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stable text hashes: lower-case hex SHA-256 of the UTF-8 bytes. The result uses only 0-9a-f, so
 * it also serves as an XMPP password and as the local part of a game room's address.
 * scripts/start-prosody.sh registers the lobby account with the same hash of the login.
 */
public class PasswordHasher {

    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16));
                hex.append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The hash of salt, ':' and text; for example hash("quiz", "quiz") hashes "quiz:quiz". */
    public static String hash(String text, String salt) {
        return hash(salt + ":" + text);
    }
}
