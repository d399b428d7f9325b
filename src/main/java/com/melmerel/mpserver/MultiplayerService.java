/*
 * Runs a bound Android service that owns at most one LobbyClient at a time and mirrors that
 * client's connection state in a status notification and in wake locks. Clients bind through
 * LocalBinder and call setGameParams, which supplies the host, port and domains that connect
 * reads, and optionally setRoomName, setNotificationSound and setEventHandler. connect replaces
 * any existing client and moves the service to the foreground. onStateChanged records each new
 * state, rebuilds the notification through NotificationController and posts an empty Message so
 * that the handler shows or cancels it. The user actions (acceptProposal, startGame, confirmGame,
 * cancelGame, sendGameMessage) forward to the current client and do nothing when no client exists.
 */
package com.melmerel.mpserver;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import dispatch.LobbyDispatcher;

import app.lobby.GameException;
import lobby.GameListener;
import app.lobby.LobbyClient;
import app.lobby.OnlinePlayer;
import app.lobby.PasswordHasher;

import app.quiz.render.Logger;

import com.melmerel.quiz.R;

import java.text.MessageFormat;

public class MultiplayerService extends Service {

    /**
     * Lets a client bound in the same process reach this service instance directly.
     */
    public class LocalBinder extends Binder {
        public MultiplayerService getService() {
            return MultiplayerService.this;
        }
    }
    /**
     * connect passes this room name to the client; it stays "quiz" unless setRoomName changes it.
     */
    private String roomName = "quiz";
    /**
     * Last state given to onStateChanged; disconnect resets it to DISCONNECTED.
     */
    private LobbyClient.ConnectionState connectionState
            = LobbyClient.ConnectionState.DISCONNECTED;
    private final IBinder binder = new LocalBinder();
    private String host;
    private int port;
    private String serviceName;
    private String mucDomain;

    private LobbyDispatcher roomListener;

    private LobbyClient game;

    private NotificationController notifier;
    private Uri notificationSound;

    /**
     * Holds only the partial lock. The full lock from acquireWakeLock is not stored and ends
     * through its own timeout.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * A lock is created only while the field is null, so repeated WAITING_FOR_OPPONENT states do
     * not stack locks; even if it is never released, the lock expires after 600000 ms.
     */
    private void acquirePartialWakeLock() {
        PowerManager pm = ((PowerManager)getSystemService(Context.POWER_SERVICE));
        if (wakeLock == null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "quiz:PartialWakeLock");
            // acquire 10 minutes
            wakeLock.acquire(600000);
        }
    }

    /**
     * ACQUIRE_CAUSES_WAKEUP turns the screen on when an opponent is found. No reference is kept,
     * so the lock ends only through its 20000 ms (20 s) timeout.
     */
    private void acquireWakeLock() {
        PowerManager pm = ((PowerManager)getSystemService(Context.POWER_SERVICE));
        PowerManager.WakeLock w = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "quiz:WakeLock");
        w.acquire(20000);
    }

    private void releaseWakeLock() {
        // The field is cleared even when the lock has timed out, so the next wait acquires again.
        if (wakeLock != null) {
            if (wakeLock.isHeld())
                wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Blocks the calling thread for 4 s before disconnecting; an interrupt ends the wait early and
     * execution continues. The message posted afterwards makes the auto-cancel notice visible.
     */
    public void reportIgnored(int ignores) {
        try {
            Thread.sleep(4000);
        } catch (InterruptedException e) {
            // Do nothing
        }
        disconnect();
        String msg = "Ignored " + ignores + " challenges, disconnected";
        notifier.show(msg, null, 0, Notification.FLAG_AUTO_CANCEL, null);
        notifier.sendMessage(Message.obtain());
    }

    public LobbyClient.ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * True only while a client exists and reports that it is playing.
     */
    public boolean isConnected() {
        return game != null && game.isPlaying();
    }

    /**
     * Synchronized, and it disconnects first, so overlapping calls still end with a single client.
     * If anything in the try block throws, disconnect undoes the foreground state and the client.
     */
    public synchronized void connect(String loginFmt, OnlinePlayer player) {
        disconnect();

        Logger.info("MultiplayerService", "Create multiplayerGame " + host
                + ':' + port + ':' + mucDomain);
        game = new LobbyClient(roomListener, host, port, serviceName, mucDomain);
        game.setRoomNumberBase(1000);
        game.setRoomNumberRange(1000);
        try {
            // loginFmt is a MessageFormat pattern whose {0} becomes "quiz"; for example "{0}_7"
            // gives "quiz_7". The password is then derived from that login and the same word.
            String login = MessageFormat.format(loginFmt, "quiz");
            String passwd = PasswordHasher.hash(login, "quiz");
            Logger.info("MultiplayerService", "Attempt login as " + login +
                    " room " + roomName);
            game.connectInBackground(login, passwd,
                    player, roomName, 2);
            String msg = getResources().getString(R.string.multiplayer_connecting);
            notifier.show(msg, null, 0,
                    Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, null);
            // Uses the same id as NotificationController.handleMessage, so later state
            // notifications replace this foreground notification.
            startForeground(R.string.multiplayer_service, notifier.getNotification());
        } catch (Exception e) {
            disconnect();
            Logger.errorWithThrowable("MultiplayerService",
                    "Unable to attempt login ", e);
        }
    }

    /**
     * Clearing the stored notification makes a later DISCONNECTED state skip its "Disconnected"
     * notice. The method can be called repeatedly or when no client exists.
     */
    public void disconnect() {
        notifier.clear();
        stopForeground(true);
        if (game != null) {
            game.disconnectInBackground();
            game = null;
        }
        connectionState = LobbyClient.ConnectionState.DISCONNECTED;
    }

    /**
     * Only the five listed states change the notification; any other state is only recorded. The
     * two "found opponent" states read the chosen participant from the current client, add the
     * notification sound and differ only in the action (.PROPOSE or .ACCEPT) that MainActivity
     * receives.
     */
    public void onStateChanged(LobbyClient.ConnectionState state) {
        connectionState = state;
        if (state == LobbyClient.ConnectionState.WAITING_FOR_OPPONENT) {
            String msg = getResources().getString(R.string.multiplayer_wait_available);
            notifier.show(msg, getPackageName() + ".CONNECTED", 0,
                    Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, null);
            notifier.sendMessage(Message.obtain());
            acquirePartialWakeLock();
        } else if (state == LobbyClient.ConnectionState.WAITING_FOR_USER_PROPOSE) {
            acquireWakeLock();
            String msg = "Found opponent " + game.getChosenParticipant().getName()
                    + ". Play?";
            notifier.show(msg, getPackageName() + ".PROPOSE", 6,
                    Notification.FLAG_AUTO_CANCEL, notificationSound);
            notifier.sendMessage(Message.obtain());
        } else if (state == LobbyClient.ConnectionState.WAITING_FOR_USER_ACCEPT) {
            acquireWakeLock();
            String msg = "Found opponent " + game.getChosenParticipant().getName()
                    + ". Play?";
            notifier.show(msg, getPackageName() + ".ACCEPT", 6,
                    Notification.FLAG_AUTO_CANCEL, notificationSound);
            notifier.sendMessage(Message.obtain());
        } else if (state == LobbyClient.ConnectionState.PLAYING) {
            notifier.show("Game in progress", null, 0,
                    Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, null);
            notifier.sendMessage(Message.obtain());
        } else if (state == LobbyClient.ConnectionState.DISCONNECTED) {
            // The notice is shown only if a notification is still stored, meaning disconnect() did
            // not start this transition. The partial lock is released in either case.
            if (notifier.getNotification() != null) {
                notifier.show("Disconnected", null, 0, Notification.FLAG_AUTO_CANCEL, null);
                notifier.sendMessage(Message.obtain());
            }
            releaseWakeLock();
        }
    }

    /**
     * hide() followed by the message cancels the status notification before the acceptance is
     * sent.
     */
    public void acceptProposal() {
        notifier.hide();
        notifier.sendMessage(Message.obtain());
        if (game != null) {
            game.accept();
        }
    }

    public void confirmGame() {
        notifier.hide();
        notifier.sendMessage(Message.obtain());
        if (game != null) {
            // Confirming opens the game room and sends CONFIRM to the opponent.
            game.joinGameRoom();
        }
    }

    /**
     * Returns true only if the client exists and the send raised no GameException; every failure
     * is logged and reported as false.
     */
    public boolean sendGameMessage(String json) {
        if (game != null) {
            try {
                game.sendGameMessage(json);
                return true;
            } catch (GameException e) {
                Logger.warn("MultiplayerService", "Unable to send game message: "
                        + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Same pattern as acceptProposal: the notification is removed, and then sendPropose is called
     * on the client.
     */
    public void startGame() {
        notifier.hide();
        notifier.sendMessage(Message.obtain());
        if (game != null) {
            game.sendPropose();
        }
    }

    /**
     * Leaves the notification untouched; the resulting state change, if any, updates it.
     */
    public void cancelGame() {
        if (game != null) {
            game.rejectSession();
        }
    }

    /**
     * Stores the values only; they take effect on the next connect.
     */
    public void setGameParams(String host, int port, String serviceName, String mucDomain) {
        this.host = host;
        this.port = port;
        this.serviceName = serviceName;
        this.mucDomain = mucDomain;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    /**
     * roomListener exists only between onCreate and onDestroy, so this must be called while the
     * service is alive.
     */
    public void setEventHandler(GameListener observer) {
        roomListener.setListener(observer);
    }

    public void setNotificationSound(Uri sound) {
        notificationSound = sound;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Logger.debug("MultiplayerService", "onCreate");
        // The dispatcher receives this service so it can call back into it; the controller's
        // handler is bound to the thread that runs onCreate.
        roomListener = new LobbyDispatcher(this);
        notifier = new NotificationController(this);
    }

    @Override
    public void onDestroy() {
        Logger.debug("MultiplayerService", "onDestroy");
        // The listener is dropped before the client is disconnected. The partial wake lock is then
        // released, because disconnect does not release it.
        roomListener = null;
        disconnect();
        releaseWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("MultiplayerService", "onStartCommand " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service after it is killed; in that case it
        // may be restarted with a null intent.
        return START_STICKY;
    }

}
