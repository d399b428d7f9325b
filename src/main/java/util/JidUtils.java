package util;

import org.jxmpp.util.XmppStringUtils;

/**
 * Address helpers for the lobby.
 */
public class JidUtils {

    /**
     * The resource of a full address, which in a chat room is the occupant's nickname: "room@host/nick"
     * gives "nick", an address without one gives "". Null stays null.
     */
    public static String parseResource(String jid) {
        return jid == null ? null : XmppStringUtils.parseResource(jid);
    }
}
