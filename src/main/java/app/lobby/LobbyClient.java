/*
 * Connects to an XMPP server over TCP with the security mode set to required, joins a lobby
 * multi-user chat room, and pairs the local player with one other occupant by exchanging CONTROL
 * commands over a direct chat. runSession runs a polling loop, normally on a worker thread, that
 * moves through the ConnectionState values. Smack listener callbacks on other threads change the
 * same volatile state, chosen participant and chat fields. The user steps sendPropose, accept and
 * joinGameRoom advance the handshake only from their matching WAITING_FOR_USER state. When both
 * players are in the game room and a seed is known, the loop sets PLAYING and hands control to
 * GameListener; resetNegotiation sends the client back to lobby waiting after a rejection, timeout
 * or failure.
 */
package app.lobby;

import static app.lobby.LobbyClient.ConnectionState.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;

import util.JidUtils;

/**
 * Two player negotiation state machine. Joins a lobby multi user chat room, chooses an opponent,
 * negotiates with that opponent over a direct chat and then moves both players into a new
 * multi user chat game room.
 */
public class LobbyClient {

    private static final Logger LOG = Logger.getLogger(LobbyClient.class.getSimpleName());


    /**
     * On the initiating side the states run CONNECTED, WAITING_FOR_OPPONENT,
     * WAITING_FOR_AVAILABLE, WAITING_FOR_USER_PROPOSE, WAITING_FOR_ACCEPT,
     * WAITING_FOR_USER_CONFIRM, WAITING_FOR_START, PLAYING. On the answering side they run
     * WAITING_FOR_OPPONENT, WAITING_FOR_PROPOSE, WAITING_FOR_USER_ACCEPT, WAITING_FOR_CONFIRM,
     * WAITING_FOR_START, PLAYING.
     */
    static public enum ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED,
        WAITING_FOR_OPPONENT, WAITING_FOR_AVAILABLE,
        WAITING_FOR_PROPOSE, WAITING_FOR_USER_PROPOSE,
        WAITING_FOR_ACCEPT, WAITING_FOR_USER_ACCEPT,
        WAITING_FOR_CONFIRM, WAITING_FOR_USER_CONFIRM,
        WAITING_FOR_START, PLAYING
    };

    // Control messages exchanged over the direct chat during negotiation
    static public enum Command {
        QUERY, // opens the negotiation with the chosen opponent, followed by the seed
        AVAILABLE, // answer to QUERY
        BUSY, // sent when a chat cannot be accepted
        PROPOSE, // proposes a game
        ACCEPT, // accepts the proposed game
        CONFIRM, // confirms the game, followed by the game room name
        REJECT // ends the negotiation
    };


    private GameListener listener;
    private XMPPTCPConnection connection;
    private String host;
    private int port;
    private String serviceName;
    private MultiUserChat lobbyRoom;
    private MultiUserChat gameRoom;
    /**
     * Written by the session loop when this client opens the chat, and by ChatCreatedHandler on a
     * Smack thread when the other player opens it; volatile so each thread sees the latest value.
     */
    private volatile Chat chat;
    private String roomPrefix;
    private volatile OnlinePlayer chosenParticipant; // opponent chosen for negotiation
    /**
     * Taken from the QUERY text on the answering side and from createSeed on the initiating side;
     * the loop does not enter PLAYING while it is null.
     */
    private String seed;
    private String mucDomain;
    /**
     * Read by the polling loop and by the listener callbacks, and written by both, so it is
     * volatile; change it only through setState so the listener is told.
     */
    private volatile ConnectionState state;
    /**
     * Refreshed on every send attempt and on every accepted control message from the opponent; if
     * 20000 ms pass without either, the loop abandons the negotiation.
     */
    private long controlSentTime;
    /**
     * Reset by markJoined on each lobby join and each reset; the loop waits until 6000 ms have
     * passed since this time before choosing an opponent, and reports whole minutes since it in
     * KEEP_ALIVE.
     */
    private long lobbyJoinTime;
    private long keepAliveTime;
    private OnlinePlayer localParticipant;
    /**
     * The session loop exits as soon as it finds that it is not running on this thread, so
     * assigning a new thread here stops an older loop.
     */
    private volatile Thread workerThread;

    /**
     * Together with roomNumberRange this gives the game room suffix range [base, base + range);
     * with the defaults it is 1000 to 1999.
     */
    private int roomNumberBase = 1000;
    private int roomNumberRange = 1000;

    /**
     * Players added here are skipped by chooseOpponent. Nothing in this class removes entries, so
     * a player stays excluded for as long as this client object is used.
     */
    private List rejectedParticipants = new ArrayList();


    /**
     * The constructor does not connect. setState fires onStateChanged(DISCONNECTED) at once
     * because the state starts as null, so the listener must already be usable here.
     */
    public LobbyClient(GameListener listener,
                       String host,
                       int port,
                       String serviceName,
                       String mucDomain) {
        this.listener = listener;
        this.host = host;
        this.port = port;
        this.serviceName = serviceName;
        this.mucDomain = mucDomain;
        setState(DISCONNECTED);
    }

    /**
     * Only builds the connection object; runSession calls connect and then login on it.
     */
    private XMPPTCPConnection createConnection(String userName, String password) {

        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();

        builder.setHost(this.host)
                .setPort(this.port)
                .setUsernameAndPassword(userName, password)
                .setServiceName(this.serviceName)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required);

        XMPPTCPConnectionConfiguration config = builder.build();

        return new XMPPTCPConnection(config);
    }

    /**
     * Registered as the participant listener of the game room; it only logs the presence type and
     * sender.
     */
    public class PresenceHandler implements PresenceListener {
        public void processPresence(Presence presence) {
            LOG.info(localParticipant + ": got presence " + presence.getType() + " from " + presence.getFrom());
        }
    }


    /**
     * Of all the callbacks, only left does anything; the rest are empty so that the interface is
     * satisfied.
     */
    public class ParticipantStatusHandler implements ParticipantStatusListener {
        @Override
        public void adminGranted(String participant) {
        }

        @Override
        public void adminRevoked(String participant) {
        }

        @Override
        public void banned(String participant, String actor, String reason) {
        }

        @Override
        public void joined(String participant) {
            LOG.info("status change: " + participant + " joined");
        }

        @Override
        public void kicked(String participant, String actor, String reason) {
        }

        @Override
        public void left(String participant) {
            // The MUC participant address carries the nickname as its resource. The opponent-left
            // callback fires only when that parses to the chosen opponent; any other departure, or
            // a name that cannot be parsed, is only logged.
            OnlinePlayer opponent = OnlinePlayer.parse(JidUtils.parseResource(participant));
            if (opponent != null && opponent.equals(chosenParticipant)) {
                LOG.info(localParticipant + ": got status left from : " + participant);
                listener.onOpponentLeft();
            } else {
                LOG.info(localParticipant + ": ignored status left from " + participant);
            }
        }

        @Override
        public void membershipGranted(String participant) {
        }

        @Override
        public void membershipRevoked(String participant) {
        }

        @Override
        public void moderatorGranted(String participant) {
        }

        @Override
        public void moderatorRevoked(String participant) {
        }

        @Override
        public void nicknameChanged(String participant, String newNickname) {
        }

        @Override
        public void ownershipGranted(String participant) {
        }

        @Override
        public void ownershipRevoked(String participant) {
        }

        @Override
        public void voiceGranted(String participant) {
        }

        @Override
        public void voiceRevoked(String participant) {
        }
    }

    /**
     * Attached to the game room in both join paths, so it carries game and chat traffic between
     * the two players after negotiation.
     */
    public class LobbyMessageListener implements MessageListener {
        public void processMessage(Message message) {

            // Messages that arrive before this client reaches PLAYING are dropped and not queued.
            if (state != PLAYING) {
                return;
            }
            OnlinePlayer player = OnlinePlayer.parse(JidUtils.parseResource(message.getFrom()));
            if (player == null) {
                LOG.info(localParticipant + ": ignored message " + message.getType() +
                        " from " + message.getFrom() + ": " + message.getBody());
                return;
            }
            // Only GAME and CHAT kinds are forwarded; any other kind coming from the opponent in
            // the room is dropped without a log entry.
            if (player.equals(chosenParticipant)) {
                LOG.info(localParticipant + ": got message " + message.getType() +
                        " from " + message.getFrom() + ": " + message.getBody());
                LobbyMessage lMessage = LobbyMessage.parse(message.getBody());
                if (lMessage.getKind() == LobbyMessage.Kind.GAME) {
                    listener.onGameMessage(lMessage.getText());
                } else if (lMessage.getKind() == LobbyMessage.Kind.CHAT) {
                    listener.onChatMessage(lMessage.getText());
                }

            } else {
                // The room echoes this client's own messages back to it.
                if (player.equals(localParticipant)) {
                    // ignore my own messages
                } else {
                    LOG.info(localParticipant + ": ignored message " + message.getType() +
                            " from " + message.getFrom() + ": " + message.getBody());
                }

            }
        }
    }

    /**
     * Handles the negotiation commands that arrive on the direct chat. Each accepted command sets
     * the next state, and some also reply or reset.
     */
    public class ChatMessageHandler implements ChatMessageListener {
        @Override
        public void processMessage(Chat chat, Message message) {
            // Error stanzas stop here, before their body would be parsed.
            if (message.getType() == Message.Type.error) {
                LOG.warning(localParticipant + ": got error message " + message.getError());
                return;
            }
            LobbyMessage lobbyMessage = LobbyMessage.parse(message.getBody());
            if (lobbyMessage.getKind() != LobbyMessage.Kind.CONTROL) {
                LOG.warning(localParticipant + ": got unexpected " + message.getType() + " message " + lobbyMessage);
                return;
            }

            OnlinePlayer sender = OnlinePlayer.parse(JidUtils.parseResource(message.getFrom()));

            // A message from anyone other than the chosen opponent gets a BUSY reply on a separate
            // chat to its sender, and the current negotiation is left as it was.
            if (!chosenParticipant.equals(sender)) {
                LOG.info(localParticipant + ": got " + message.getType() + " message from wrong participant " + sender.getNickname() + " - send BUSY message");
                Chat oChat = ChatManager.getInstanceFor(connection).createChat(message.getFrom(), null);
                sendBusy(oChat);
                return;
            }

            // Any valid control message from the opponent restarts the 20-second negotiation
            // timeout.
            controlSentTime = System.currentTimeMillis();

            LOG.info(localParticipant + ": got " + message.getType() +
                    " message from " + message.getFrom() + ": " + lobbyMessage);

            if (lobbyMessage.getKind() == LobbyMessage.Kind.CONTROL) {
                // Commands are matched by prefix, so a QUERY text is split on spaces and its
                // second token is the seed. For example, "QUERY abc" gives the seed "abc".
                if (lobbyMessage.getText().startsWith(Command.QUERY.name())) {
                    String tokens[] = lobbyMessage.getText().split(" ");
                    if (tokens.length > 1) {
                        seed = tokens[1];
                    } else {
                        // Without a seed token, the seed is computed here with the two players in
                        // the reverse roles from the initiator's createSeed call.
                        seed = chosenParticipant.createSeed(localParticipant);
                    }
                    setState(ConnectionState.WAITING_FOR_PROPOSE);
                    try {
                        // This is sent in WAITING_FOR_PROPOSE, which is a negotiating state, so
                        // sendControlMessage does not drop it. An XMPPException is ignored and the
                        // timeout handles a lost reply.
                        sendControlMessage(Command.AVAILABLE.name());
                    } catch (XMPPException e) {
                    }
                } else if (lobbyMessage.getText().startsWith(Command.BUSY.name())) {
                    // BUSY resets the negotiation without adding the player to the rejected list,
                    // so that player can be chosen again later.
                    resetNegotiation("busy " + chosenParticipant);
                } else if (lobbyMessage.getText().startsWith(Command.REJECT.name())) {
                    rejectedParticipants.add(chosenParticipant);
                    // The listener hears nothing if the rejection comes before any user step. Here
                    // it receives true as the second argument; the timeout path passes false.
                    if (state != ConnectionState.WAITING_FOR_AVAILABLE && state != ConnectionState.WAITING_FOR_PROPOSE) {
                        listener.onNegotiationFailed(state, true);
                    }
                    resetNegotiation("rejected " + chosenParticipant);
                } else if (lobbyMessage.getText().startsWith(Command.AVAILABLE.name())) {
                    // The opponent answered the QUERY, so the local user must now call
                    // sendPropose.
                    setState(ConnectionState.WAITING_FOR_USER_PROPOSE);
                } else if (lobbyMessage.getText().startsWith(Command.PROPOSE.name())) {
                    // The local user must now call accept.
                    setState(ConnectionState.WAITING_FOR_USER_ACCEPT);
                } else if (lobbyMessage.getText().startsWith(Command.ACCEPT.name())) {
                    // The local user must now call joinGameRoom.
                    setState(ConnectionState.WAITING_FOR_USER_CONFIRM);
                } else if (lobbyMessage.getText().startsWith(Command.CONFIRM.name())) {
                    // The room name is appended with "@" and the MUC domain, so a token that is
                    // missing or empty, or that contains '@' or '/', is refused. For example,
                    // "CONFIRM r1432" joins "r1432@" plus the domain.
                    String tokens[] = lobbyMessage.getText().split(" ");
                    if (tokens.length < 2 || tokens[1].isEmpty()
                            || tokens[1].indexOf('@') >= 0 || tokens[1].indexOf('/') >= 0) {
                        LOG.warning(localParticipant + ": got invalid game room in [" + lobbyMessage.getText() + "] - reset state");
                        rejectedParticipants.add(chosenParticipant);
                        resetNegotiation("invalid game room");
                        return;
                    }
                    String roomName = tokens[1];
                    LOG.info("joining game room " + roomName);
                    // The answering side joins the room that the initiator created, with the same
                    // three listeners the initiator attaches.
                    gameRoom = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomName + "@" + mucDomain);
                    gameRoom.addParticipantListener(new PresenceHandler());
                    gameRoom.addParticipantStatusListener(new ParticipantStatusHandler());
                    gameRoom.addMessageListener(new LobbyMessageListener());
                    try {
                        String nickName = localParticipant.getNickname();
                        // Any exception here counts as a failed negotiation, and the opponent is
                        // excluded from future choices.
                        gameRoom.join(nickName);
                    } catch (Exception xe) {
                        LOG.warning("XMPPException " + xe.getMessage() + " - reset state");
                        rejectedParticipants.add(chosenParticipant);
                        resetNegotiation("xmpp " + xe.getMessage());
                        return;
                    }
                    // A join that returns without an exception but not joined resets the
                    // negotiation, which sends the client back to waiting in the lobby.
                    if (!gameRoom.isJoined()) {
                        LOG.warning("Error failed to join room " + roomName + " - reset state");
                        resetNegotiation("failed to join room " + roomName);
                        return;
                    }
                    // This announces the pairing in the lobby as "GAME room opponent seed" before
                    // leaving the lobby.
                    sendLobbyMessage("GAME " + roomName + " " + chosenParticipant.getNickname() + " " + seed);
                    try {
                        LOG.info("leaving lobby");
                        lobbyRoom.leave();
                    } catch (SmackException.NotConnectedException e) {
                    }

                    // The session loop now polls the game room until both players are present.
                    setState(WAITING_FOR_START);
                } else {
                    LOG.warning(localParticipant + ": got unknown message [" + lobbyMessage.getText() + "]");
                }
                return;
            }
        }
    }

    /**
     * Only chats opened by the other side are handled here. Chats this client opens already have
     * their handler attached when they are created.
     */
    public class ChatCreatedHandler implements ChatManagerListener {
        @Override
        public void chatCreated(Chat chat, boolean createdLocally) {
            if (!createdLocally) {
                // A remote chat is accepted only while waiting for an opponent, and only if the
                // local player's accepts filter allows the sender. Every other case falls through
                // to the BUSY reply.
                if (state == WAITING_FOR_OPPONENT) {
                    OnlinePlayer player = OnlinePlayer.parse(JidUtils.parseResource(chat.getParticipant()));
                    if (localParticipant.accepts(player)) {
                        chosenParticipant = player;
                        LOG.info(localParticipant + ": Accepted chat from " + chat.getParticipant());
                        // This adopts the incoming chat as the negotiation channel; the opponent's
                        // QUERY then arrives through the handler attached here.
                        LobbyClient.this.chat = chat;
                        LobbyClient.this.chat.addMessageListener(new ChatMessageHandler());
                        return;
                    } else {
                        LOG.info(localParticipant + ": ParticipantFilter rejected chat from " + chat.getParticipant());
                    }
                } else {
                    LOG.info(localParticipant + ": Busy, rejected chat from " + chat.getParticipant());
                }
                sendBusy(chat);
            }
        }
    }

    /**
     * Covers every state from WAITING_FOR_AVAILABLE through WAITING_FOR_START. It excludes
     * WAITING_FOR_OPPONENT, PLAYING and the connection states.
     */
    private boolean isNegotiating() {
        return state == WAITING_FOR_AVAILABLE || state == WAITING_FOR_PROPOSE
                || state == WAITING_FOR_USER_PROPOSE || state == WAITING_FOR_ACCEPT
                || state == WAITING_FOR_USER_ACCEPT
                || state == WAITING_FOR_CONFIRM || state == WAITING_FOR_USER_CONFIRM
                || state == WAITING_FOR_START;
    }

    /**
     * Counts only the local player and the chosen opponent among the game room occupants, and
     * sorts them by OnlinePlayer's natural ordering. It returns an empty array when there is no
     * game room, so the loop's player-count check cannot pass before a room exists.
     */
    private OnlinePlayer[] getPlayers() {
        List names = new ArrayList();
        if (gameRoom != null) {
            for (String occupant : gameRoom.getOccupants()) {
                OnlinePlayer player = OnlinePlayer.parse(JidUtils.parseResource(occupant));
                if (player != null && (player.equals(localParticipant) || player.equals(chosenParticipant))) {
                    names.add(player);
                }
            }
            Collections.sort(names);
        }
        OnlinePlayer[] playersArray = new OnlinePlayer[names.size()];
        return (OnlinePlayer[]) names.toArray(playersArray);
    }

    /**
     * A non-null reason is announced in the lobby as "RESET reason". The method then clears the
     * opponent, seed, game room and chat, and picks the state that the loop resumes from.
     */
    private void resetNegotiation(String reason) {
        LOG.info("reset negotiation to initial state: " + reason);
        if (reason != null) {
            sendLobbyMessage("RESET " + reason);
        }

        chosenParticipant = null;
        seed = null;
        if (gameRoom != null) {
            try {
                // Leaving a room that was never joined fails only with NotConnectedException,
                // which is ignored because the room is dropped either way.
                gameRoom.leave();
            } catch (SmackException.NotConnectedException nce) {
            }
        }
        gameRoom = null;

        if (chat != null) {
            chat.close();
            chat = null;
        }

        // This restarts the 6-second grace period, so the loop waits again before choosing a new
        // opponent.
        markJoined();

        // DISCONNECTED is kept as it is, so a reset during shutdown does not restart the loop.
        // After the lobby has been left, CONNECTED makes the loop join it again on its next pass.
        if (state != DISCONNECTED) {
            setState(lobbyRoom.isJoined() ? WAITING_FOR_OPPONENT : CONNECTED);
        }
    }

    private void markJoined() {
        lobbyJoinTime = System.currentTimeMillis();
        markKeepAlive();
    }

    private void markKeepAlive() {
        keepAliveTime = System.currentTimeMillis();
    }

    /**
     * The timestamp is set even when the send is refused below. The send is allowed in
     * WAITING_FOR_OPPONENT because the QUERY goes out before the state moves to
     * WAITING_FOR_AVAILABLE. NotConnectedException is ignored, so a message lost this way is
     * recovered only through the timeout.
     */
    private void sendControlMessage(String message) throws XMPPException {
        LOG.info(localParticipant + ": sending control message: " + message);
        controlSentTime = System.currentTimeMillis();
        if (state != ConnectionState.WAITING_FOR_OPPONENT && !isNegotiating()) {
            LOG.warning(localParticipant + ": unable to send control message, not connected");
            return;
        }
        LobbyMessage lobbyMessage = new LobbyMessage(LobbyMessage.Kind.CONTROL, message);
        try {
            chat.sendMessage(lobbyMessage.toString());
        } catch (SmackException.NotConnectedException e) {
        }
    }

    /**
     * Does nothing without a lobby room or text. A NotConnectedException is only logged.
     */
    private void sendLobbyMessage(String text) {
        if (lobbyRoom != null && text != null) {
            try {
                lobbyRoom.sendMessage(text);
            } catch (SmackException.NotConnectedException nce) {
                LOG.warning("failed to send lobby message: " + text);
            }
        }
    }

    /**
     * The state is always logged, but the listener is called only on a real change, and on the
     * thread that made it, which may be the worker thread or a Smack callback thread.
     */
    private void setState(ConnectionState state) {
        LOG.info("State = " + state);
        if (this.state != state) {
            this.state = state;
            listener.onStateChanged(state);
        }
    }

    /**
     * Candidates must be parseable and must not have the local id. They also need compareWith(me)
     * >= 0, must not be rejected, must give a non-null seed and must pass accepts. Each occupant
     * is logged with a mark: '?' unparseable, '=' self, '-' lower, '!' rejected, '%' no seed, '*'
     * candidate, '#' filtered out. The result is the full occupant address of one candidate chosen
     * at random, or null if there are none.
     */
    private String chooseOpponent(OnlinePlayer me) {
        List<String> possibleOpponents = new ArrayList<String>();
        StringBuffer occupantStat = new StringBuffer("" + me + ": Occupant list: [ ");
        String chosenOpponent = null;
        for (String occupant : lobbyRoom.getOccupants()) {
            String name = JidUtils.parseResource(occupant);
            OnlinePlayer player = OnlinePlayer.parse(name);
            if (player == null) {
                occupantStat.append('?');
            } else if (player.getId() == me.getId()) {
                occupantStat.append('=');
            } else if (player.compareWith(me) < 0) {
                occupantStat.append('-');
            } else if (rejectedParticipants.contains(player)) {
                occupantStat.append('!');
            } else if (me.createSeed(player) == null) {
                occupantStat.append('%');
            } else {
                if (me.accepts(player)) {
                    chosenOpponent = occupant;
                    possibleOpponents.add(chosenOpponent);
                    occupantStat.append('*');
                } else {
                    occupantStat.append('#');
                }
            }
            occupantStat.append(name);
            occupantStat.append(' ');
        }
        occupantStat.append(']');
        LOG.info(occupantStat.toString());
        if (possibleOpponents.size() > 0) {
            // Math.random() is in [0, 1), so the index is in 0 to size-1. With 3 candidates, 0.7
            // gives index 2.
            chosenOpponent = possibleOpponents.get((int) (Math.random() * possibleOpponents.size()));
            LOG.info("Chose partner: " + chosenOpponent);
        } else {
            chosenOpponent = null;
        }

        return chosenOpponent;
    }

    /**
     * Replacing workerThread also makes a running session loop stop itself at its next ownership
     * check.
     */
    public void disconnectInBackground() {
        workerThread = new Thread(
                new Runnable() {
                    public void run() {
                        disconnect();
                    }
                });
        workerThread.start();
    }

    /**
     * While the client is negotiating and still in the lobby, this sends REJECT first so the
     * opponent is not left waiting. The state becomes DISCONNECTED even when no connection was
     * open.
     */
    public void disconnect() {
        if (connection != null && connection.isConnected()) {
            if (chosenParticipant != null) {
                if (lobbyRoom != null && lobbyRoom.isJoined()) {
                    rejectSession();
                }
            }
            if (lobbyRoom != null) {
                try {
                    lobbyRoom.leave();
                } catch (SmackException.NotConnectedException nce) {
                }
            }
            if (gameRoom != null) {
                try {
                    gameRoom.leave();
                } catch (SmackException.NotConnectedException nce) {
                }
            }

            LOG.info(connection.getUser() + ": disconnect");
            connection.disconnect();
        }
        setState(DISCONNECTED);
    }

    public OnlinePlayer getChosenParticipant() {
        return chosenParticipant;
    }

    /**
     * All three conditions are checked on every call, so a dropped connection or a lost room makes
     * game sends fail.
     */
    public boolean isPlaying() {
        return state == PLAYING && gameRoom.isJoined() && connection.isConnected();
    }

    /**
     * Acts only in WAITING_FOR_USER_ACCEPT, and calls in other states are ignored. A missing
     * opponent resets the negotiation in any state.
     */
    public void accept() {
        if (chosenParticipant == null) {
            resetNegotiation("missing chosenParticipant");
            return;
        }
        if (state == WAITING_FOR_USER_ACCEPT) {
            try {
                sendControlMessage(Command.ACCEPT.name());
                setState(WAITING_FOR_CONFIRM);
            } catch (XMPPException xe) {
                LOG.warning("XMPPException " + xe.getMessage() + " - reset state");
                if (chosenParticipant != null) {
                    rejectedParticipants.add(chosenParticipant);
                }
                resetNegotiation("xmpp " + xe.getMessage());
            }
        }
    }

    /**
     * Replies BUSY without changing any state. It is used both to refuse chats and to answer
     * senders that are not the chosen opponent.
     */
    public void sendBusy(Chat chat) {
        LobbyMessage lobbyMessage = new LobbyMessage(LobbyMessage.Kind.CONTROL, Command.BUSY.name());
        try {
            chat.sendMessage(lobbyMessage.toString());
        } catch (SmackException.NotConnectedException e) {
            LOG.warning("XMPPException " + e.getMessage());
        }

    }

    /**
     * Initiator side: creates the game room and tells the opponent its name. The room id is the
     * hashed lobby name followed by base plus floor(random times range). With the defaults and a
     * random value of 0.4321, the suffix is 1000 + 432 = 1432.
     */
    public void joinGameRoom() {
        if (chosenParticipant == null) {
            resetNegotiation("missing chosenParticipant");
            return;
        }
        if (state == WAITING_FOR_USER_CONFIRM) {
            String gameRoomId = PasswordHasher.hash(roomPrefix) +
                    "" + (roomNumberBase + (int) (Math.random() * roomNumberRange));
            LOG.info("joining game room " + gameRoomId);
            gameRoom = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(gameRoomId + "@" + mucDomain);
            int occupants = gameRoom.getOccupantsCount();
            // An occupied room is never taken over. The state stays WAITING_FOR_USER_CONFIRM, so
            // another call tries a new random number, but the 20-second timeout keeps running.
            if (occupants > 0) {
                LOG.warning("not joining room " + gameRoomId + ", already has " + occupants + " occupants");
                gameRoom = null;
                return;
            }
            gameRoom.addParticipantListener(new PresenceHandler());
            gameRoom.addParticipantStatusListener(new ParticipantStatusHandler());
            gameRoom.addMessageListener(new LobbyMessageListener());
            try {
                String nickName = localParticipant.getNickname();
                gameRoom.join(nickName);
            } catch (Exception xe) {
                LOG.warning("XMPPException " + xe.getMessage() + " - reset state");
                resetNegotiation("xmpp " + xe.getMessage());
                return;
            }
            if (!gameRoom.isJoined()) {
                LOG.warning("Error failed to join room " + gameRoomId + " - reset state");
                resetNegotiation("failed to join game room");
                return;
            }
            try {
                // CONFIRM goes out only after this client has joined, so the room exists by the
                // time the opponent joins it.
                sendControlMessage(Command.CONFIRM.name() +
                        " " + gameRoomId);
            } catch (XMPPException xe) {
                LOG.warning("XMPPException " + xe.getMessage() + " - reset state");
                resetNegotiation("xmpp " + xe.getMessage());
                return;
            }
            sendLobbyMessage("GAME " + gameRoomId + " " + chosenParticipant.getNickname() + " " + seed);
            try {
                LOG.info("leaving lobby");
                // The lobby is left, so a later reset sets CONNECTED and the loop joins the lobby
                // again.
                lobbyRoom.leave();
            } catch (SmackException.NotConnectedException e) {
            }
            setState(WAITING_FOR_START);
        }
    }

    /**
     * Sends are allowed only while isPlaying holds. Text is wrapped as a GAME message, and a
     * NotConnectedException becomes a GameException.
     */
    public void sendGameMessage(String messageText) throws GameException {
        if (isPlaying()) {
            LobbyMessage message = new LobbyMessage(LobbyMessage.Kind.GAME, messageText);
            try {
                gameRoom.sendMessage(message.toString());
            } catch (SmackException.NotConnectedException nce) {
                throw new GameException(nce);
            }
        } else {
            throw new GameException(localParticipant + ": unable to send game message, not in game");
        }
    }

    /**
     * Acts only in WAITING_FOR_USER_PROPOSE, and calls in other states are ignored; a failure
     * excludes the opponent and resets.
     */
    public void sendPropose() {
        if (chosenParticipant == null) {
            resetNegotiation("missing chosenParticipant");
            return;
        }
        if (state == WAITING_FOR_USER_PROPOSE) {
            try {
                sendControlMessage(Command.PROPOSE.name());
                setState(WAITING_FOR_ACCEPT);
            } catch (XMPPException xe) {
                LOG.warning("XMPPException " + xe.getMessage() + " - reset state");
                if (chosenParticipant != null) {
                    rejectedParticipants.add(chosenParticipant);
                }
                resetNegotiation("xmpp " + xe.getMessage());
            }
        }
    }

    /**
     * Outside negotiation this does nothing. Otherwise it excludes the opponent, tells it REJECT
     * even if that send fails, and resets.
     */
    public void rejectSession() {
        if (isNegotiating()) {
            rejectedParticipants.add(chosenParticipant);
            try {
                sendControlMessage(Command.REJECT.name());
            } catch (XMPPException xe) {
                LOG.warning("XMPPException " + xe.getMessage());
            }
            resetNegotiation("reject");
        }
    }

    /**
     * Used on the next joinGameRoom call. With a range of 0 the suffix is always the base.
     */
    public void setRoomNumberRange(int range) {
        roomNumberRange = range;
    }

    public void setRoomNumberBase(int base) {
        roomNumberBase = base;
    }

    /**
     * workerThread is assigned before the new thread starts, so any older session loop sees that
     * it no longer owns the session.
     */
    public void connectInBackground(final String userName,
                                    final String password,
                                    final OnlinePlayer me,
                                    final String lobby,
                                    final int playerCount) {
        workerThread = new Thread(
                new Runnable() {
                    public void run() {
                        runSession(userName, password, me, lobby, playerCount);
                    }
                });
        workerThread.start();
    }

    /**
     * Runs on the calling thread until the game starts or the session ends. It closes any earlier
     * connection, connects, logs in and then polls once per second, plus 4 seconds on each pass
     * spent waiting for an opponent.
     */
    public void runSession(String userName, String password, OnlinePlayer me, String lobby, int playerCount) {
        localParticipant = me;
        roomPrefix = lobby;
        try {
            disconnect();
            setState(CONNECTING);
            LOG.info(me + ": connect");
            connection = createConnection(userName, password);

            connection.connect();

            try {
                // The nickname is used as the login resource; peers parse OnlinePlayer from that
                // resource in chat and room addresses.
                connection.login(userName, password, me.getNickname());
                LOG.info(me + "[" + userName + "] : login User=" + connection.getUser());
                setState(CONNECTED);
                // The chat listener is registered before the lobby join, so chats opened by others
                // as soon as this client appears are not missed.
                ChatManager.getInstanceFor(connection).addChatListener(new ChatCreatedHandler());
                // Starting at -1 means a single empty occupant count never triggers the disconnect
                // below.
                int previousOccupants = -1;
                while (true) {
                    // Reached on the first pass and again after any reset that found the lobby
                    // already left.
                    if (state == CONNECTED) {
                        LOG.info(me + ": join room " + lobby);
                        lobbyRoom = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(lobby + "@" + mucDomain);
                        lobbyRoom.join(me.getNickname());
                        // If the join returns without joining, the session ends with an error
                        // instead of retrying.
                        if (!lobbyRoom.isJoined()) {
                            disconnect();
                            listener.onError(new Exception("failed to join room " + lobby));
                            return;
                        }
                        markJoined();
                        setState(WAITING_FOR_OPPONENT);
                    }
                    if (state == WAITING_FOR_OPPONENT) {
                        int lobbyOccupants = lobbyRoom.getOccupantsCount();
                        LOG.info(me + ": waiting for an opponent: lobby_occupants=" + lobbyOccupants);
                        long now = System.currentTimeMillis();
                        long dt = now - lobbyJoinTime;
                        long keepAliveDt = now - keepAliveTime;
                        // Every 60 s a "KEEP_ALIVE minutes occupants" line goes to the lobby. For
                        // example, 150000 ms since joining gives 2.
                        if (keepAliveDt > 60L * 1000L) {
                            sendLobbyMessage("KEEP_ALIVE " + (dt / 60000L) + " " + lobbyOccupants);
                            markKeepAlive();
                        }
                        // the lobby was reported empty twice in a row
                        if (previousOccupants == 0 && lobbyOccupants == 0) {
                            disconnect();
                            listener.onError(new Exception("Unexpected occupants count, please wait a short time before re-connect"));
                            return;
                        }
                        String chosenOpponent = null;
                        // This waits 6 seconds after joining, or after a reset, before choosing.
                        // Only a player chosen here gets a new chat and the QUERY below. A player
                        // who opened a chat keeps it, and that player's own QUERY follows on it.
                        if (dt > 6000L) { // wait a short time for others to join before choosing opponent
                            // list possible opposing players
                            chosenOpponent = chooseOpponent(me);
                            // The choice is announced in the lobby as "CHOSEN player"; with no
                            // candidate, any earlier choice is cleared.
                            if (chosenOpponent != null) {
                                chosenParticipant = OnlinePlayer.parse(JidUtils.parseResource(chosenOpponent));
                                sendLobbyMessage("CHOSEN " + chosenParticipant);
                            } else {
                                chosenParticipant = null;
                            }
                        }
                        if (chosenOpponent != null) {
                            seed = me.createSeed(chosenParticipant);
                            LOG.info(me + ": create lobby chat with " + chosenOpponent + " [" + seed + "]");
                            chat = ChatManager.getInstanceFor(connection).createChat(chosenOpponent, new ChatMessageHandler());
                            // Sent while the state is still WAITING_FOR_OPPONENT, which
                            // sendControlMessage permits. Only after that does the state move to
                            // WAITING_FOR_AVAILABLE.
                            sendControlMessage(Command.QUERY.name() + " " + seed);
                            setState(WAITING_FOR_AVAILABLE);
                        }
                        Thread.sleep(4000L); // wait for opponents to join
                        // Remembers this count so that two empty readings in a row end the
                        // session.
                        previousOccupants = lobbyOccupants;
                    }
                    if (isNegotiating()) {
                        // Time since the last control message was sent or received. For example,
                        // 21000 ms is over the 20000 ms limit and abandons this opponent.
                        long dt = System.currentTimeMillis() - controlSentTime;
                        OnlinePlayer[] players = getPlayers();
                        LOG.info(me + ": waiting for start: players=" + players.length + ", time=" + dt);
                        if (dt > 20000L) {
                            LOG.warning(me + ": unable to complete negotiation with " + chosenParticipant + " - will restart");
                            if (chosenParticipant != null) {
                                rejectedParticipants.add(chosenParticipant);
                            }
                            // The listener hears about a timeout only after a user step could have
                            // happened, and receives false as the second argument.
                            if (state != WAITING_FOR_AVAILABLE && state != WAITING_FOR_PROPOSE) {
                                listener.onNegotiationFailed(state, false);
                            }
                            resetNegotiation("TIMEOUT " + chosenParticipant);
                        } else if (players.length == playerCount && seed != null) {
                            // all players are in the game room, hand over to the listener
                            setState(ConnectionState.PLAYING);
                            // Returning ends the loop but keeps the connection and game room open;
                            // game traffic then runs through the listeners and sendGameMessage.
                            listener.onGameStarted(players, seed);
                            return;
                        }
                    }

                    // After each pass the loop checks, in order, the connection, a requested
                    // shutdown and thread ownership; any of these ends the session.
                    Thread.sleep(1000L);
                    if (!connection.isConnected()) {
                        LOG.warning("We have been unexpectedly disconnected");
                        disconnect();
                        return;
                    }
                    if (state == DISCONNECTED) {
                        return; // main thread asks us to quit
                    }
                    // This thread no longer owns the session because connectInBackground or
                    // disconnectInBackground started a new worker.
                    if (Thread.currentThread() != workerThread) {
                        // another thread has decided to take over ...
                        disconnect();
                        return;
                    }
                }
            } catch (InterruptedException ie) {
                // Raised by the sleeps in the loop; the session is torn down and the listener
                // receives the interruption.
                disconnect();
                listener.onError(ie);

            }
        } catch (IOException ioe) {
            // Connection, login, join and send failures each close the session first and then
            // reach the listener as an error.
            disconnect();
            listener.onError(ioe);
        } catch (SmackException smackEx) {
            disconnect();
            listener.onError(smackEx);
        } catch (XMPPException xmppEx) {
            disconnect();
            listener.onError(xmppEx);
        }
    }

}
