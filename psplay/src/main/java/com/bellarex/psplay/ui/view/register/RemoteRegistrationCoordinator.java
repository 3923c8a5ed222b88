/*
 * Drives one registration of a console over the internet with a PSN token and reports the outcome
 * to a RemoteRegistrationListener, keeping the loading overlay's text and cancel action current.
 * start goes straight to registration for a PS4, but first fetches the account's PS5 consoles for
 * a PS5. With one console it continues at once; with several, the listener chooses and is expected
 * to call continueWithClient. startRegistration subscribes to the PSConnectionHandler, whose
 * progress, result and error callbacks are moved onto the JavaFX thread with Platform.runLater
 * before they touch the shared flags. Success and user cancel both wait on a timer before the
 * listener is told, and every ending goes through detachSession.
 */
package com.bellarex.psplay.ui.view.register;

import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.view.loading.LoadingDataTrampoline;
import com.bellarex.psplay.util.PsnUtil;
import com.bellarex.remoteplay.ConnectionServiceBuilder;
import com.bellarex.remoteplay.connection.ErrorType;
import com.bellarex.remoteplay.connection.PSConnectionErrorInfo;
import com.bellarex.remoteplay.connection.PSConnectionHandler;
import com.bellarex.remoteplay.connection.PSConnectionListener;
import com.bellarex.remoteplay.data.Client;
import com.bellarex.remoteplay.data.ClientsPayload;
import com.bellarex.remoteplay.data.ClientsPayloadWrapper;
import com.bellarex.remoteplay.data.PsRemoteAccessInformation;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.util.Duration;

import org.tinylog.Logger;

public class RemoteRegistrationCoordinator implements PSConnectionListener
{
    public interface RemoteRegistrationListener
    {
        void onRemoteRegistrationSuccessful(PSRegistrationModel psRegistrationModel, boolean savedAsNewProfile);

        void onRemoteRegistrationFailed();

        void onRemoteRegistrationCancelRequested();

        void onRemoteRegistrationCancelled();

        void onRemoteRegistrationNoConsoleFound();

        void onRemoteRegistrationTokenExpired();

        void onRemoteRegistrationMultipleConsolesFound(List<Client> consoles);
    }

    /**
     * The success report waits 30 seconds after a result and the cancel report 15 seconds after a
     * cancel, with the overlay kept up meanwhile.
     */
    private static final Duration COMPLETION_HOLD = Duration.seconds(30);
    private static final Duration USER_CANCEL_DISCONNECT_GRACE = Duration.seconds(15);

    private final RemoteRegistrationListener listener;
    private final PreferenceManager preferenceManager;
    private final PSConnectionHandler connectionHandler;
    private final boolean useVerboseLogging;

    private TokenModel.TokenInfo tokenInfo;
    private boolean isPS5;

    /**
     * cleanedUp marks that the current run has ended so late callbacks are dropped. ownsSession
     * says whether detachSession may disconnect, and listenerRegistered limits unsubscribing to
     * once. completionHold and cancelGrace are non-null only while their timer runs, which also
     * makes the run non-cancelable.
     */
    private boolean registrationInProgress;
    private boolean userCancelled;
    private boolean cleanedUp;
    private boolean ownsSession;
    private boolean listenerRegistered;
    private PauseTransition completionHold;
    private PauseTransition cancelGrace;

    public RemoteRegistrationCoordinator(RemoteRegistrationListener listener)
    {

        this.listener = listener;

        preferenceManager = PreferenceManager.getInstance();
        connectionHandler = ConnectionServiceBuilder.buildConnectionService();

        useVerboseLogging = preferenceManager.getRemotePreferenceModel().isVerboseLoggingEnabled();
    }

    /**
     * A call during a run is ignored; otherwise the flags of a finished run are reset so the
     * coordinator can be started again.
     */
    public void start(TokenModel.TokenInfo tokenInfo, boolean isPS5)
    {
        if(registrationInProgress)
            return;

        this.tokenInfo = tokenInfo;
        this.isPS5 = isPS5;
        registrationInProgress = true;
        userCancelled = false;
        cleanedUp = false;

        showLoading("registeringViaTheInternet");

        if(isPS5)
        {
            PsnUtil.asyncGetPs5Consoles(tokenInfo, this::handlePs5Consoles);
        }
        else
        {
            startRegistration(new PsRemoteAccessInformation(
                    tokenInfo.getAccessToken(),
                    tokenInfo.getOnlineId()));
        }
    }

    /**
     * Ignored once the run has ended or was cancelled, so a late choice from the console picker
     * does nothing. A missing duid ends the run as no console found. The overlay is shown again
     * because handlePs5Consoles hid it before the choice.
     */
    public void continueWithClient(Client client)
    {
        if(!registrationInProgress || userCancelled)
            return;

        if(client == null || client.getDuid() == null || client.getDuid().isEmpty())
        {
            Logger.warn("[REMOTE REGISTRATION] The duid of the selected PS5 was null or empty");
            cleanUp();
            listener.onRemoteRegistrationNoConsoleFound();
            return;
        }

        showLoading("registeringViaTheInternet");

        startRegistration(new PsRemoteAccessInformation(
                tokenInfo.getAccessToken(),
                client.getDuid(),
                tokenInfo.getOnlineId()));
    }

    public boolean isRegistrationInProgress()
    {
        return registrationInProgress;
    }

    /**
     * False while either timer runs, so the cancel action from updateLoadingText goes away once a
     * result is being finished or a cancel is under way.
     */
    public boolean isCancelable()
    {
        return registrationInProgress && completionHold == null && cancelGrace == null;
    }

    /**
     * Unsubscribes and disconnects at once, but reports only after the grace period. From here on,
     * userCancelled makes the result and error handlers drop late callbacks.
     */
    public void cancel()
    {
        if(!isCancelable())
            return;

        userCancelled = true;

        detachSession();

        //the cancellation is reported after a grace period, the loading overlay stays until then
        cancelGrace = new PauseTransition(USER_CANCEL_DISCONNECT_GRACE);
        cancelGrace.setOnFinished(event ->
        {
            cancelGrace = null;
            registrationInProgress = false;
            cleanedUp = true;
            hideLoading();
            listener.onRemoteRegistrationCancelled();
        });
        // cancelGrace is already set, so isCancelable is false and this text is published without
        // a cancel action.
        updateLoadingText("remoteRegistrationDisconnecting");
        cancelGrace.play();
    }

    /**
     * Stops any pending timer, so a held success is neither saved nor reported and no cancel is
     * reported; the listener gets no callback from here.
     */
    public void dispose()
    {
        stopTransitions();
        detachSession();

        registrationInProgress = false;
        cleanedUp = true;
        hideLoading();
    }

    @Override
    public void onPSNatTesting()
    {
        updateLoadingTextLater("natTesting");
    }

    @Override
    public void onPSDemoTimeOver()
    {
        //not expected during remote registration
    }

    @Override
    public void onPSRemoteConnecting()
    {
        updateLoadingTextLater("preparingRemoteRegistration");
    }

    @Override
    public void onPSLinking()
    {
        updateLoadingTextLater("linkingYourConsole");
    }

    @Override
    public void onPSTestingConnection()
    {
        updateLoadingTextLater("testingConnection");
    }

    @Override
    public void onPSConnecting()
    {
        updateLoadingTextLater("connecting");
    }

    @Override
    public void onPSRemoteRegistration(PSRegistrationModel psRegistrationModel)
    {
        // Handled on the JavaFX thread, where the flags and the PauseTransition timers are also
        // used.
        Platform.runLater(() -> handleRegistrationResult(psRegistrationModel));
    }

    @Override
    public void onPSConnectionError(PSConnectionErrorInfo psConnectionErrorInfo)
    {
        //STILL_CONNECTED_EXCEPTION means the open session did not belong to this flow
        boolean foreignSession = ErrorType.STILL_CONNECTED_EXCEPTION.equals(psConnectionErrorInfo.getErrorType());
        // Clearing ownsSession before the error is handled keeps cleanUp from disconnecting a
        // session another operation opened.
        Platform.runLater(() ->
        {
            if(foreignSession)
                ownsSession = false;
            handleRegistrationError("Connection error type=" + psConnectionErrorInfo.getErrorType());
        });
    }

    @Override
    public void onPSRemoteConnectionTimeout()
    {
        Platform.runLater(() -> handleRegistrationError("Remote registration timed out"));
    }

    /**
     * The stream, input, controller and PIN callbacks from here on take no part in remote
     * registration and stay empty.
     */
    @Override
    public void onPSConnect()
    {

    }

    @Override
    public void onPSPinRequest()
    {

    }

    @Override
    public void onPSPinInvalid()
    {

    }

    @Override
    public void onPSLoginNotPossible()
    {

    }

    @Override
    public void onPSDisconnect()
    {

    }

    @Override
    public void onPSStreamCannotBeDisplayed()
    {

    }

    @Override
    public void onPSStreamCanBeDisplayed()
    {

    }

    @Override
    public void onPSRuntimeStreamError(PSConnectionErrorInfo psConnectionErrorInfo)
    {

    }

    @Override
    public void onPSRumbleEvent(byte left, byte right)
    {

    }

    @Override
    public void onPSAdaptiveTriggerFeedbackEvent(byte leftType, byte rightType, byte[] left, byte[] right)
    {

    }

    @Override
    public void onResetSensorHandling(boolean resetSensor)
    {

    }

    @Override
    public void onPSControllerLedColor(byte red, byte green, byte blue)
    {

    }

    @Override
    public void onPSHapticIntensityChanged(byte intensity)
    {

    }

    @Override
    public void onPSAdaptiveTriggerIntensityChanged(byte intensity)
    {

    }

    @Override
    public void onPSHapticFeedbackEvent(byte[] hapticFeedback)
    {

    }

    @Override
    public void onPSTakionVersionUsed(int takionVersion)
    {

    }

    /**
     * Checks run in order: expired token, then no payload or an empty list, then no console with a
     * duid. Each bail-out calls cleanUp before the listener, so the overlay is hidden and the run
     * has ended first. Entries without a duid are dropped: three consoles of which two have a duid
     * reach the chooser as two.
     */
    private void handlePs5Consoles(ClientsPayloadWrapper clientsWrapper)
    {
        if(!registrationInProgress || userCancelled)
            return;

        if(clientsWrapper != null && clientsWrapper.isPsnTokenInvalid())
        {
            Logger.warn("[REMOTE REGISTRATION] The PS5 clients request failed because the PSN token expired");
            cleanUp();
            listener.onRemoteRegistrationTokenExpired();
            return;
        }

        ClientsPayload clients = clientsWrapper == null ? null : clientsWrapper.getClientsPayload();
        if(clients == null || clients.getClients() == null || clients.getClients().isEmpty())
        {
            Logger.warn("[REMOTE REGISTRATION] The PS5 clients returned by the PSN request were {}",
                    clients == null ? "null" : "empty");
            cleanUp();
            listener.onRemoteRegistrationNoConsoleFound();
            return;
        }

        List<Client> consoles = clients.getClients().stream()
                .filter(client -> client.getDuid() != null && !client.getDuid().isEmpty())
                .toList();

        if(consoles.isEmpty())
        {
            Logger.warn("[REMOTE REGISTRATION] None of the PS5 consoles reported a duid");
            cleanUp();
            listener.onRemoteRegistrationNoConsoleFound();
            return;
        }

        if(consoles.size() == 1)
        {
            continueWithClient(consoles.getFirst());
            return;
        }

        // registrationInProgress stays true, so the run waits for continueWithClient or cancel
        // while the chooser is shown.
        hideLoading();
        listener.onRemoteRegistrationMultipleConsolesFound(consoles);
    }

    private void startRegistration(PsRemoteAccessInformation psRemoteAccessInformation)
    {
        //a pre-existing session belongs to another operation and is left untouched, also for cleanup
        ownsSession = !connectionHandler.isRemotePlaySessionActive();
        // The flag is set right after subscribing so every ending, including the catch below,
        // unsubscribes again.
        connectionHandler.registerListener(this);
        listenerRegistered = true;
        try
        {
            connectionHandler.remoteRegisterRemotePlay(
                    psRemoteAccessInformation,
                    tokenInfo.getAccountId(),
                    isPS5,
                    useVerboseLogging);
        }
        catch(Exception e)
        {
            Logger.error(e, "[REMOTE REGISTRATION] The registration could not be started");
            handleRegistrationError("Registration start failed");
        }
    }

    /**
     * Drops results after a cancel, after the run ended, or while a hold already runs, so a
     * repeated result cannot restart the timer or save twice.
     */
    private void handleRegistrationResult(PSRegistrationModel psRegistrationModel)
    {
        if(userCancelled || cleanedUp || completionHold != null)
            return;

        detachSession();

        //the result is saved and reported after a hold period, the loading overlay stays until then
        completionHold = new PauseTransition(COMPLETION_HOLD);
        completionHold.setOnFinished(event ->
        {
            completionHold = null;
            registrationInProgress = false;
            cleanedUp = true;
            // Profile and token are saved only here, when the hold runs out; the flag returned by
            // the profile save is what the listener receives as savedAsNewProfile.
            boolean savedAsNewProfile = preferenceManager.saveRemotePlayProfilePreferenceIfAbsent(psRegistrationModel);
            preferenceManager.saveOrUpdateTokenInfo(tokenInfo);
            hideLoading();
            listener.onRemoteRegistrationSuccessful(psRegistrationModel, savedAsNewProfile);
        });
        updateLoadingText("remoteRegistrationFinishing");
        completionHold.play();
    }

    /**
     * Errors after a user cancel or after the run ended are dropped without logging, so a
     * cancelled or finished run does not also report a failure.
     */
    private void handleRegistrationError(String logMessage)
    {
        if(userCancelled || cleanedUp)
            return;

        Logger.error("[REMOTE REGISTRATION] {}", logMessage);
        cleanUp();
        listener.onRemoteRegistrationFailed();
    }

    /**
     * cleanedUp is set first so a repeated call returns at once. Stopping the timers keeps a
     * pending success or cancel report from firing after the failure.
     */
    private void cleanUp()
    {
        if(cleanedUp)
            return;

        cleanedUp = true;
        stopTransitions();
        detachSession();
        registrationInProgress = false;
        hideLoading();
    }

    /**
     * Each flag is cleared before its call, so a throwing call is logged, never retried, and later
     * calls do nothing. A session already active when the run started is never disconnected here.
     */
    private void detachSession()
    {
        if(listenerRegistered)
        {
            listenerRegistered = false;
            try
            {
                connectionHandler.unregisterListener(this);
            }
            catch(Exception e)
            {
                Logger.warn("[REMOTE REGISTRATION] The connection listener could not be unregistered. Error: {}",
                        e.getMessage());
            }
        }

        if(ownsSession)
        {
            ownsSession = false;
            try
            {
                connectionHandler.disconnectRemotePlay();
            }
            catch(Exception e)
            {
                Logger.warn("[REMOTE REGISTRATION] The remote session could not be closed. Error: {}",
                        e.getMessage());
            }
        }
    }

    private void stopTransitions()
    {
        if(completionHold != null)
        {
            completionHold.stop();
            completionHold = null;
        }
        if(cancelGrace != null)
        {
            cancelGrace.stop();
            cancelGrace = null;
        }
    }

    private void showLoading(String localizationKey)
    {
        updateLoadingText(localizationKey);
        OverlayManager.getInstance().showOverlay(OverlayType.LOADING);
    }

    private void hideLoading()
    {
        OverlayManager.getInstance().hideOverlay(OverlayType.LOADING);
    }

    /**
     * The cancel action does not cancel directly; it calls onRemoteRegistrationCancelRequested so
     * the listener decides whether to call cancel.
     */
    private void updateLoadingText(String localizationKey)
    {
        LoadingDataTrampoline.LoadingData loadingData = isCancelable()
                ? new LoadingDataTrampoline.LoadingData(localizationKey, listener::onRemoteRegistrationCancelRequested)
                : new LoadingDataTrampoline.LoadingData(localizationKey);
        LoadingDataTrampoline.getInstance().publishData(loadingData);
    }

    /**
     * Re-checks state on the JavaFX thread, because a progress callback queued before a cancel or
     * the end of the run must not replace the disconnecting text or update an overlay already
     * hidden.
     */
    private void updateLoadingTextLater(String localizationKey)
    {
        Platform.runLater(() ->
        {
            if(registrationInProgress && !userCancelled)
                updateLoadingText(localizationKey);
        });
    }
}
