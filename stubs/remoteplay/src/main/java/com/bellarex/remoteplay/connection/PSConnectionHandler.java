// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.connection;

import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.data.PsIpAddress;
import com.bellarex.remoteplay.data.PsRemoteAccessInformation;
import com.bellarex.remoteplay.message.audio.AudioMessage;
import com.bellarex.remoteplay.registration.PSRegistrationHandler;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.remoteplay.setting.StreamSettings;
import com.bellarex.remoteplay.util.PsnApiUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The stream session, one per process (see ConnectionServiceBuilder). Listener callbacks are raised on the
 * library's own event thread. A local connect runs a StreamSession with the console, an internet connect runs
 * it at the address the account web API names, where a remote registration registers too (remoteRegisterRemotePlay).
 * While no session is open the send methods have nothing to send to.
 */
public class PSConnectionHandler {
    private final List<PSConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "remoteplay-session-events");
        thread.setDaemon(true);
        return thread;
    });
    private volatile StreamSession session;

    public void registerListener(PSConnectionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(PSConnectionListener listener) {
        listeners.remove(listener);
    }

    public synchronized void connectRemotePlay(PsIpAddress address, PSRegistrationModel registration, StreamSettings settings) {
        if (session != null) {
            PSConnectionErrorInfo info = new PSConnectionErrorInfo(ErrorType.STILL_CONNECTED_EXCEPTION, -1, "0xSTILL_CONNECTED", null);
            notifyListeners(listener -> listener.onPSConnectionError(info));
            return;
        }
        session = new StreamSession(address.getIpAddress(), registration.getRegistrationKey(), settings, this);
        session.start();
    }

    /** Internet connect: the account web API tells where the console is reached, then the session runs there. */
    public void connectRemotePlay(PsRemoteAccessInformation access, PSRegistrationModel registration, StreamSettings settings) {
        notifyListeners(PSConnectionListener::onPSRemoteConnecting);
        Thread.ofPlatform().daemon().name("remoteplay-route").start(() -> {
            String address = PsnApiUtil.resolveConsoleAddress(access.getAccessToken(), registration.isPS5() ? "PS5" : "PS4",
                    access.getDuid(), registration.getNickname());
            if (address == null) {
                PSConnectionErrorInfo info = new PSConnectionErrorInfo(ErrorType.HOLE_PUNCH_NOT_SUCCESSFUL, -1,
                        "The online service did not tell where the console is reached", null);
                notifyListeners(listener -> listener.onPSConnectionError(info));
            } else {
                connectRemotePlay(new PsIpAddress(address), registration, settings);
            }
        });
    }

    /**
     * Internet registration: the account web API hands out a one-time grant for the console and says where it is
     * reached, and the grant takes the place of the PIN in the registration with the console (RegistrationProtocol).
     * Callbacks: onPSRemoteConnecting, onPSLinking, then onPSRemoteRegistration; onPSConnectionError when no grant
     * is handed out or the console refuses, onPSRemoteConnectionTimeout when the console does not answer. No session
     * is opened and there is no NAT test (the console is reached directly at that address).
     */
    public void remoteRegisterRemotePlay(PsRemoteAccessInformation access, long accountId, boolean isPS5, boolean verboseLogging) {
        notifyListeners(PSConnectionListener::onPSRemoteConnecting);
        DeviceType type = isPS5 ? DeviceType.PS5 : DeviceType.PS4;
        Thread.ofPlatform().daemon().name("remoteplay-remote-registration").start(() -> {
            PsnApiUtil.RegistrationGrant grant = PsnApiUtil.requestRegistrationGrant(access.getAccessToken(), type.name(), access.getDuid());
            if (grant == null) {
                failRegistration("The online service handed out no registration grant for the " + type, null);
                return;
            }
            notifyListeners(PSConnectionListener::onPSLinking);
            try {
                PSRegistrationModel model = PSRegistrationHandler.registerWithGrant(grant.address(), type, grant.grant(),
                        access.getOnlineId(), accountId);
                model.setPsnDuid(access.getDuid());
                notifyListeners(listener -> listener.onPSRemoteRegistration(model));
            } catch (ConnectException | SocketTimeoutException e) {
                notifyListeners(PSConnectionListener::onPSRemoteConnectionTimeout);
            } catch (IOException e) {
                failRegistration(e.toString(), e);
            }
        });
    }

    public boolean isRemotePlaySessionActive() {
        return session != null;
    }

    public void disconnectRemotePlay() {
        endSession(false);
    }

    public void sendRestModeAndDisconnectFromConsole() {
        endSession(true);
    }

    private synchronized void endSession(boolean standby) {
        if (session != null) {
            session.close(standby);
            session = null;
        }
    }

    synchronized void sessionEnded(StreamSession ended) {
        if (session == ended) {
            session = null;
        }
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
        send('I', new byte[0]);
    }

    public void sendControllerConnection() {
        send('C', new byte[0]);
    }

    public void sendPin(String pin) {
        send('P', pin.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public void sendMicrophoneRequest() {
        send('R', new byte[0]);
    }

    public void sendMicrophoneStatus(boolean on) {
        send('O', new byte[]{(byte) (on ? 1 : 0)});
    }

    public void sendAudioFrame(AudioMessage audioMessage) {
        send('M', audioMessage.toBytes());
    }

    public void sendControllerJoin(int pad) {
        send('J', new byte[]{(byte) pad});
    }

    public void sendControllerLeave(int pad) {
        send('L', new byte[]{(byte) pad});
    }

    public void joinUser(long accountId, int pad) {
        send('U', java.nio.ByteBuffer.allocate(9).put((byte) pad).putLong(accountId).array());
    }

    public void answerUserPasscode(int pad, String passcode) {
        byte[] text = passcode.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        send('K', java.nio.ByteBuffer.allocate(1 + text.length).put((byte) pad).put(text).array());
    }

    private void failRegistration(String reason, Throwable cause) {
        PSConnectionErrorInfo info = new PSConnectionErrorInfo(ErrorType.CONNECTION_FAILED, -1, reason, cause);
        notifyListeners(listener -> listener.onPSConnectionError(info));
    }

    protected void notifyListeners(Consumer<PSConnectionListener> event) {
        runOnEventThread(() -> {
            for (PSConnectionListener listener : listeners) {
                event.accept(listener);
            }
        });
    }

    /** Runs a task on the event thread, in order with the listener callbacks. */
    void runOnEventThread(Runnable task) {
        if (!events.isShutdown()) {
            events.execute(task);
        }
    }

    private void send(int type, byte[] payload) {
        StreamSession current = session;
        if (current != null) {
            current.send(type, payload);
        }
    }
}
