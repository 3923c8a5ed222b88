// Replacement for the connection library, written for this build from its callers in 004_psplay; not the original library.
package com.bellarex.remoteplay.connection;

import com.bellarex.remoteplay.data.PsIpAddress;
import com.bellarex.remoteplay.data.PsRemoteAccessInformation;
import com.bellarex.remoteplay.message.audio.AudioMessage;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.remoteplay.setting.StreamSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The stream session, one per process (see ConnectionServiceBuilder). Listener callbacks are raised on the
 * library's own event thread. The session protocol itself is not part of this build yet: a connect or a
 * remote registration fails through onPSConnectionError, and while no session is open the send methods
 * have nothing to send to.
 */
public class PSConnectionHandler {
    private static final String NOT_YET = "The stream session is not available in this build yet";

    private final List<PSConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "remoteplay-session-events");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean sessionActive;

    public void registerListener(PSConnectionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(PSConnectionListener listener) {
        listeners.remove(listener);
    }

    public void connectRemotePlay(PsIpAddress address, PSRegistrationModel registration, StreamSettings settings) {
        failConnect("local connect to " + address.getIpAddress());
    }

    public void connectRemotePlay(PsRemoteAccessInformation access, PSRegistrationModel registration, StreamSettings settings) {
        failConnect("internet connect");
    }

    public void remoteRegisterRemotePlay(PsRemoteAccessInformation access, long accountId, boolean isPS5, boolean verboseLogging) {
        failConnect("internet registration");
    }

    public boolean isRemotePlaySessionActive() {
        return sessionActive;
    }

    public void disconnectRemotePlay() {
        sessionActive = false;
    }

    public void sendRestModeAndDisconnectFromConsole() {
        disconnectRemotePlay();
    }

    /**
     * Process-exit teardown; true when everything shut down cleanly.
     */
    public boolean dispose() {
        disconnectRemotePlay();
        listeners.clear();
        events.shutdown();
        return true;
    }

    public void requestIdrFrame() {
    }

    public void sendControllerConnection() {
    }

    public void sendPin(String pin) {
    }

    public void sendMicrophoneRequest() {
    }

    public void sendMicrophoneStatus(boolean on) {
    }

    public void sendAudioFrame(AudioMessage audioMessage) {
    }

    public void sendControllerJoin(int pad) {
    }

    public void sendControllerLeave(int pad) {
    }

    public void joinUser(long accountId, int pad) {
    }

    public void answerUserPasscode(int pad, String passcode) {
    }

    private void failConnect(String what) {
        PSConnectionErrorInfo info = new PSConnectionErrorInfo(ErrorType.NOT_SUPPORTED, -1, NOT_YET + " (" + what + ")", null);
        notifyListeners(listener -> listener.onPSConnectionError(info));
    }

    protected void notifyListeners(Consumer<PSConnectionListener> event) {
        if (events.isShutdown()) {
            return;
        }
        events.execute(() -> {
            for (PSConnectionListener listener : listeners) {
                event.accept(listener);
            }
        });
    }
}
