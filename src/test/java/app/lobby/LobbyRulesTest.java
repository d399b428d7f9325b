/*
 * Exercises OnlinePlayer, LobbyMessage and LobbyClient with no server. The fixed players anna and
 * bob feed the parsing, ordering and seed checks. The reject test builds a LobbyClient around an
 * XMPPTCPConnection that is never connected, sets its private fields by reflection, feeds it one
 * control message from bob through ChatMessageHandler and compares the listener calls recorded by
 * Calls.
 */
package app.lobby;

import static app.lobby.LobbyClient.ConnectionState.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.Test;

/**
 * The lobby's rules without a server: who plays whom, what the nickname and messages carry, and
 * how a negotiation ends on the opponent's REJECT.
 */
public class LobbyRulesTest {

    /**
     * anna's name holds a space and a '|', so the round trip shows the nickname encoding keeps
     * both; her fifth argument is null where bob's is set.
     */
    private final OnlinePlayer anna = new OnlinePlayer(7, "Anna Lee|x", 3, 1520, null, "1.14");
    private final OnlinePlayer bob = new OnlinePlayer(9, "Bob", 1, 1480, "s1", "1.18");

    @Test
    public void nicknameParsesBackToTheSamePlayerAndOthersAreNoPlayers() {
        OnlinePlayer back = OnlinePlayer.parse(
                util.JidUtils.parseResource("quiz@conference.localhost/" + anna.getNickname()));
        assertEquals(anna, back);
        assertEquals("Anna Lee|x", back.getName());
        assertEquals(7, back.getUserId());
        assertEquals(3, back.getStars());
        assertEquals(1520, back.getRating());
        // A null, an empty string, a bare word and a seven-field pipe string must all give null
        // rather than a player.
        assertNull(OnlinePlayer.parse(null));
        assertNull(OnlinePlayer.parse(""));
        assertNull(OnlinePlayer.parse("quiz"));
        assertNull(OnlinePlayer.parse("P|x|1|2|1.0|s|n"));
        // another session of the same user is another player
        assertNotEquals(anna, new OnlinePlayer(7, "Anna Lee|x", 3, 1520, null, "1.14"));
    }

    @Test
    public void orderAcceptsSeedAndGameToken() {
        OnlinePlayer carl = new OnlinePlayer(8, "Carl", 0, 1500, "s", "2.0");
        List<OnlinePlayer> players = new ArrayList<OnlinePlayer>(Arrays.asList(bob, carl, anna));
        // The expected order anna, carl, bob is what OnlinePlayer's natural order must give, and
        // compareWith agrees with it in sign for anna and bob.
        java.util.Collections.sort(players);
        assertEquals(Arrays.asList(anna, carl, bob), players);
        assertTrue(anna.compareWith(bob) < 0 && bob.compareWith(anna) > 0);

        // accepts holds for bob and fails for null, for a player with anna's own id 7 and for
        // carl; createSeed below follows the same split and gives null for carl.
        assertTrue(anna.accepts(bob));
        assertFalse(anna.accepts(null));
        assertFalse(anna.accepts(new OnlinePlayer(7, "Anna", 0, 0, "other", "1.14")));
        assertFalse(anna.accepts(carl));

        assertNotNull(anna.createSeed(bob));
        // Both sides must derive the same seed on their own, so createSeed is symmetric in its two
        // players.
        assertEquals(anna.createSeed(bob), bob.createSeed(anna));
        assertFalse(anna.createSeed(bob).contains(" "));
        assertNull(anna.createSeed(carl));
        assertNull(anna.createSeed(null));

        // the lower version as labels compare: "1.14" drops the 1.17 and 1.18 categories
        assertEquals("1.14", OnlinePlayer.gameToken(new OnlinePlayer[] { bob, anna }));
        // Swapping the array order gives the same token.
        assertEquals("1.14", OnlinePlayer.gameToken(new OnlinePlayer[] { anna, bob }));
    }

    @Test
    public void lobbyMessageRoundTrip() {
        // Each kind must survive toString and parse, including an empty chat text and a game text
        // holding tabs.
        for (LobbyMessage m : new LobbyMessage[] {
                new LobbyMessage(LobbyMessage.Kind.CONTROL, "QUERY 12ab"),
                new LobbyMessage(LobbyMessage.Kind.GAME, "COMMIT_ANSWER\t1\t2\t300"),
                new LobbyMessage(LobbyMessage.Kind.CHAT, "") }) {
            LobbyMessage back = LobbyMessage.parse(m.toString());
            assertEquals(m.getKind(), back.getKind());
            assertEquals(m.getText(), back.getText());
        }
        // Text not in message form, and null, both read as CHAT, with the raw text kept.
        assertEquals(LobbyMessage.Kind.CHAT, LobbyMessage.parse("hello there").getKind());
        assertEquals("hello there", LobbyMessage.parse("hello there").getText());
        assertEquals(LobbyMessage.Kind.CHAT, LobbyMessage.parse(null).getKind());
    }

    /** Records the listener calls LobbyClient makes. */
    static class Calls implements GameListener {
        /**
         * Each call is recorded as one string, so a whole case is checked by comparing the list's
         * toString.
         */
        final List<String> calls = new ArrayList<String>();
        public void onStateChanged(LobbyClient.ConnectionState s) { calls.add("state " + s); }
        public void onOpponentLeft() { calls.add("left"); }
        public void onGameMessage(String m) { calls.add("game " + m); }
        public void onChatMessage(String m) { calls.add("chat " + m); }
        public void onNegotiationFailed(LobbyClient.ConnectionState s, boolean r) { calls.add("failed " + s + " " + r); }
        public void onGameStarted(OnlinePlayer[] p, String seed) { calls.add("started"); }
        public void onError(Exception e) { calls.add("error " + e); }
    }

    /**
     * Writes a private LobbyClient field through getDeclaredField and setAccessible; the names
     * passed in must match LobbyClient's fields or a NoSuchFieldException ends the test.
     */
    private static void set(LobbyClient client, String field, Object value) throws Exception {
        Field f = LobbyClient.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(client, value);
    }

    /** A client in the given state of a negotiation with bob, its lobby not joined. */
    private LobbyClient negotiating(Calls calls, LobbyClient.ConnectionState state) throws Exception {
        LobbyClient client = new LobbyClient(calls, "localhost", 5222, "localhost", "conference.localhost");
        // Built only so the lobby room can be made from it; it is never connected.
        XMPPTCPConnection connection = new XMPPTCPConnection(
                XMPPTCPConnectionConfiguration.builder().setServiceName("localhost").build());
        set(client, "connection", connection);
        set(client, "lobbyRoom", MultiUserChatManager.getInstanceFor(connection)
                .getMultiUserChat("quiz@conference.localhost"));
        set(client, "localParticipant", anna);
        set(client, "chosenParticipant", bob);
        set(client, "state", state);
        // Drops any listener calls made during setup, so only the reaction to the received message
        // is compared.
        calls.calls.clear();
        return client;
    }

    private void receive(LobbyClient client, String control) {
        // A private room message addressed to anna's nickname and coming from bob's, with a
        // CONTROL LobbyMessage as its body.
        Message m = new Message("quiz@conference.localhost/" + anna.getNickname(), Message.Type.chat);
        m.setFrom("quiz@conference.localhost/" + bob.getNickname());
        m.setBody(new LobbyMessage(LobbyMessage.Kind.CONTROL, control).toString());
        // Drives the inner handler directly with a null chat, as if the message had arrived.
        client.new ChatMessageHandler().processMessage(null, m);
    }

    @Test
    public void rejectEndsTheNegotiationAndTellsTheListenerOnlyOnceTheUserWasInvolved() throws Exception {
        // Each case is a start state, bob's control word and the expected calls. For example,
        // WAITING_FOR_AVAILABLE with REJECT gives only "state CONNECTED", because the user had not
        // been asked yet.
        Object[][] cases = {
                { WAITING_FOR_ACCEPT, "REJECT", "[failed WAITING_FOR_ACCEPT true, state CONNECTED]" },
                { WAITING_FOR_USER_ACCEPT, "REJECT", "[failed WAITING_FOR_USER_ACCEPT true, state CONNECTED]" },
                { WAITING_FOR_AVAILABLE, "REJECT", "[state CONNECTED]" },
                { WAITING_FOR_PROPOSE, "BUSY", "[state CONNECTED]" },
                // the steps in between move to the states that wait for the user
                { WAITING_FOR_AVAILABLE, "AVAILABLE", "[state WAITING_FOR_USER_PROPOSE]" },
                { WAITING_FOR_PROPOSE, "PROPOSE", "[state WAITING_FOR_USER_ACCEPT]" },
                { WAITING_FOR_ACCEPT, "ACCEPT", "[state WAITING_FOR_USER_CONFIRM]" } };
        for (Object[] c : cases) {
            Calls calls = new Calls();
            LobbyClient client = negotiating(calls, (LobbyClient.ConnectionState) c[0]);
            receive(client, (String) c[1]);
            // The assertion message names the state and word, so a failure shows which case broke.
            assertEquals(c[0] + " " + c[1], c[2], calls.calls.toString());
            // REJECT and BUSY must clear the chosen participant, while the steps that advance the
            // negotiation keep bob.
            assertEquals(c[1].equals("REJECT") || c[1].equals("BUSY"), client.getChosenParticipant() == null);
        }
    }
}
