package com.bellarex.psplay.gamepad.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.tinylog.Logger;

/**
 * The arbiter between physical controllers and console seats.
 *
 * <p>SDL controller indices renumber themselves whenever a pad appears or disappears, so the
 * index is never trusted for identity. Every seat is keyed by the controller's stable instance
 * id instead. The seat index (0-3) is fixed for the whole session and is what the console's
 * join and leave calls are keyed on.
 *
 * <p>Seat 0 is joined as soon as a controller takes it. Every other controller is queued and
 * joins no player until its player presses Options on it. A refused join goes back to waiting
 * and is asked again on the next Options press.
 *
 * <p>Controllers beyond the available seats stay plugged in but unseated, and a notice says
 * so. All join dialogue with the console goes through {@link PadJoinTransport}.
 */
public final class PadRoster
{
    /** The console has four player seats. */
    public static final int MAX_PADS = 4;

    /** Index of the seat that is joined as soon as a controller takes it. */
    public static final int PRIMARY_PAD = 0;

    /** Passcodes refused before the join is given up on. */
    private static final int MAX_PASSCODE_ATTEMPTS = 3;

    private static final int PASSCODE_LENGTH = 4;

    private static final int RESULT_OK = 0;

    private static final int PS5_STATUS_PASSCODE_REQUIRED = 3;

    /** How long the console has to answer a join request before it is given up on. */
    private static final long JOIN_ANSWER_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(10);

    /** No device is known by this instance id. */
    private static final int NO_DEVICE = 0;

    private final boolean ps5;
    private final PadJoinTransport transport;

    /** Supplies the accounts a player may join with. */
    private final Supplier<List<Long>> joinableAccountIds;

    /** Receives every new snapshot. May be null. */
    private final Consumer<PadRosterSnapshot> onChanged;

    /** Receives notices. May be null. */
    private final BiConsumer<PadNotice, String> onNotice;

    /**
     * Puts PS5 join dialogue on screen. Null means none can be offered; a join is then
     * requested with the first offerable account straight away.
     */
    private final PadJoinPrompt joinPrompt;

    private final PadSlot[] slots = new PadSlot[MAX_PADS];

    /**
     * Accounts the console has refused to join because it has no user for them. They are not
     * offered again.
     */
    private final Set<Long> accountsTheConsoleHasNoUserFor = new HashSet<>();

    /** Guards changes to the seats and the account lists. */
    private final Object lock = new Object();

    private final LongSupplier nanoClock;

    /**
     * The pass currently being served, counting from 1.
     *
     * <p>A seated pad whose {@link PadSlot#seenTick} is not the pass just served was not
     * reported on it.
     */
    private long currentTick = 1;

    /**
     * The tick on which a controller was last turned away for lack of a seat, or -1 if none
     * has been. Keeps the session-full notice from repeating on consecutive passes.
     */
    private long turnedAwayTick = -1;

    /** The seat that is choosing an account, or -1. */
    private int padChoosingAccount = -1;

    /** The seat whose player is entering a passcode, or -1. */
    private int padEnteringPasscode = -1;

    /** One past the highest seat index taken this session. Feeds {@link #snapshot()}. */
    private volatile int seatsUsed;

    public PadRoster(boolean ps5,
                     PadJoinTransport transport,
                     Supplier<List<Long>> joinableAccountIds,
                     Consumer<PadRosterSnapshot> onChanged,
                     BiConsumer<PadNotice, String> onNotice,
                     PadJoinPrompt joinPrompt)
    {
        this(ps5, transport, joinableAccountIds, onChanged, onNotice, joinPrompt, System::nanoTime);
    }

    /** Constructor with an injectable timeout clock. */
    PadRoster(boolean ps5,
              PadJoinTransport transport,
              Supplier<List<Long>> joinableAccountIds,
              Consumer<PadRosterSnapshot> onChanged,
              BiConsumer<PadNotice, String> onNotice,
              PadJoinPrompt joinPrompt,
              LongSupplier nanoClock)
    {
        this.ps5 = ps5;
        this.transport = transport;
        this.joinableAccountIds = joinableAccountIds;
        this.onChanged = onChanged;
        this.onNotice = onNotice;
        this.joinPrompt = joinPrompt;
        this.nanoClock = nanoClock;

        for (int i = 0; i < MAX_PADS; i++) {
            slots[i] = new PadSlot(i);
        }
    }

    /**
     * @return true when the console should receive this pad's button and axis updates.
     *         Queued and unseated controllers stay plugged in but send nothing.
     */
    public boolean isInputAllowed(int padIndex)
    {
        return padIndex >= 0 && padIndex < MAX_PADS && slots[padIndex].inputAllowed;
    }

    /**
     * @return true while this pad is queued and joins no player until its player asks it to.
     */
    public boolean isWaitingForItsPlayer(int padIndex)
    {
        return padIndex >= 0 && padIndex < MAX_PADS
                && slots[padIndex].state == PadJoinState.PENDING_JOIN;
    }

    /**
     * @return true while this seat's player is being asked which account to join with.
     */
    public boolean isChoosingAccount(int padIndex)
    {
        return padIndex >= 0 && padIndex < MAX_PADS
                && slots[padIndex].state == PadJoinState.CHOOSING_ACCOUNT;
    }

    /**
     * @return true while this seat's player is being asked for a passcode and has not sent it.
     */
    public boolean isEnteringPasscode(int padIndex)
    {
        return padIndex >= 0 && padIndex < MAX_PADS
                && slots[padIndex].state == PadJoinState.ENTERING_PASSCODE;
    }

    /** @return true when some pad is queued and waiting for its player. */
    public boolean anyPadWaitingForItsPlayer()
    {
        for (PadSlot slot : slots) {
            if (slot.state == PadJoinState.PENDING_JOIN) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when this seat is occupied and its controller's name has not been set for
     *         the current device yet.
     */
    public boolean needsDeviceName(int padIndex)
    {
        if (padIndex < 0 || padIndex >= MAX_PADS) {
            return false;
        }

        PadSlot slot = slots[padIndex];
        return slot.deviceInstanceId != NO_DEVICE && slot.namedDevice != slot.deviceInstanceId;
    }

    /** @return the SDL index currently feeding this seat, or -1 if nothing is plugged in. */
    public int sdlIndexFor(int padIndex)
    {
        if (padIndex < 0 || padIndex >= MAX_PADS) {
            return -1;
        }

        return slots[padIndex].sdlIndex;
    }

    /**
     * Attaches a controller to its seat.
     *
     * <p>A pad that is already seated gets the same seat back even if SDL renumbered it. An
     * SDL index that still feeds another device's seat is refused. Any other pad takes the
     * lowest seat nobody is using.
     *
     * @return the seat index it was given, or -1 when it could not be given one.
     */
    public int bind(int sdlIndex, int deviceInstanceId)
    {
        // Being reported again is what marks a seated pad as still present this pass.
        PadSlot seated = slotHolding(deviceInstanceId);
        // This first lookup runs without the lock so the common case of an already seated pad
        // costs nothing; the same lookup is repeated under the lock before a seat is handed out.
        if (seated != null) {
            seated.seenTick = currentTick;

            if (seated.sdlIndex != sdlIndex) {
                Logger.info("Multiplayer: player {} moved to controller slot {}", seated.padIndex + 1, sdlIndex);
                seated.sdlIndex = sdlIndex;
            }

            return seated.padIndex;
        }

        PadSlot target;

        // Decided under the lock, reported after it.
        boolean noSeatLeft = false;

        synchronized (lock) {
            // Read again under the lock, in case the pad was seated in the meantime.
            seated = slotHolding(deviceInstanceId);
            if (seated != null) {
                seated.seenTick = currentTick;
                seated.sdlIndex = sdlIndex;
                return seated.padIndex;
            }

            // Refusing a shared SDL index keeps a newly plugged pad from taking over the input
            // path of a controller that is still seated; it will be bound once its index no longer
            // clashes.
            if (isClaimedByAnotherSeat(sdlIndex, deviceInstanceId)) {
                return -1;
            }

            target = lowestFreeSlot();

            if (target == null) {
                // The decision is made under the lock so turnedAwayTick is read and written
                // together; the notice itself is sent after the lock is released.
                if (isNewFullHouseUnderLock()) {
                    noSeatLeft = true;
                }
            } else {
                target.deviceInstanceId = deviceInstanceId;
                target.sdlIndex = sdlIndex;
                target.seenTick = currentTick;

                // Seat zero is live at once; every other pad waits, sending no input, until
                // its own Options press asks the console to seat it.
                if (target.padIndex == PRIMARY_PAD) {
                    target.state = PadJoinState.JOINED;
                    target.inputAllowed = true;
                } else {
                    target.state = PadJoinState.PENDING_JOIN;
                    target.inputAllowed = false;
                }

                // seatsUsed only ever grows, so a seat freed later still counts, e.g. after seats
                // 0 to 2 were used and seat 2 left, the snapshot still reports 3.
                if (target.padIndex >= seatsUsed) {
                    seatsUsed = target.padIndex + 1;
                }
            }
        }

        if (target == null) {
            if (noSeatLeft) {
                reportNotice(PadNotice.SESSION_FULL, "");
            }
            return -1;
        }

        Logger.info("Multiplayer: controller {} became player {}", sdlIndex, target.padIndex + 1);
        publish();
        return target.padIndex;
    }

    /**
     * @return whether turning a controller away is worth announcing: not when one was already
     * turned away on this tick or the one before.
     */
    private boolean isNewFullHouseUnderLock()
    {
        // Counting the previous tick as well keeps one notice per burst: a pad turned away on pass
        // 5 and again on pass 6 is announced only on pass 5. Because the tick is moved along on
        // every call, a controller re-reported every pass stays silent for as long as it is
        // refused.
        boolean worthSaying = turnedAwayTick != currentTick && turnedAwayTick != currentTick - 1;
        turnedAwayTick = currentTick;
        return worthSaying;
    }

    /**
     * Records the friendly name of the controller now occupying a seat, once per device
     * instance.
     */
    public void setDeviceName(int padIndex, String deviceName)
    {
        if (padIndex < 0 || padIndex >= MAX_PADS) {
            return;
        }

        PadSlot slot = slots[padIndex];

        synchronized (lock) {
            int namedDevice = slot.deviceInstanceId;
            // Naming is once per device instance: a different controller taking the seat gets a
            // new name, while the same one reporting again is left alone.
            if (namedDevice == NO_DEVICE || slot.namedDevice == namedDevice) {
                return;
            }
            slot.deviceName = deviceName != null ? deviceName : "";
            slot.namedDevice = namedDevice;
        }

        publish();
    }

    /**
     * Ends a pass, releases any seat whose controller the pass did not report and gives up on
     * joins the console never answered.
     */
    public void reconcile()
    {
        // The tick is moved on before the slots are checked, so any bind that arrives during this
        // call stamps the new tick and counts for the next pass, not the one being closed.
        long servedTick = currentTick;
        currentTick = servedTick + 1;

        long now = nanoClock.getAsLong();
        boolean anythingToDo = false;

        // Checked first without the lock, since an ordinary pass has nothing to do.
        for (PadSlot slot : slots) {
            // This scan is only a shortcut: the locked loop below repeats both tests and is what
            // decides, so a slot that changes between the two scans is handled correctly either
            // way.
            if (wasNotPolled(slot, servedTick) || isPastItsAnswer(slot, now)) {
                anythingToDo = true;
                break;
            }
        }

        if (!anythingToDo) {
            return;
        }

        boolean changed = false;
        boolean gaveUpOnAJoin = false;
        int withdrawnChoice = -1;
        int withdrawnPasscode = -1;

        synchronized (lock) {
            // Remembered before anything can forget them, so the right prompt is withdrawn below.
            int wasChoosing = padChoosingAccount;
            int wasTypingPasscode = padEnteringPasscode;

            for (PadSlot slot : slots) {
                // A pad that vanished is released even if its join has also timed out; releasing
                // already clears the deadline, so the join timeout is not reported for it.
                if (wasNotPolled(slot, servedTick)) {
                    releaseUnderLock(slot);
                    changed = true;
                } else if (expireJoinUnderLock(slot, now)) {
                    changed = true;
                    gaveUpOnAJoin = true;
                }
            }

            if (wasChoosing >= 0 && padChoosingAccount != wasChoosing) {
                withdrawnChoice = wasChoosing;
            }

            if (wasTypingPasscode >= 0 && padEnteringPasscode != wasTypingPasscode) {
                withdrawnPasscode = wasTypingPasscode;
            }
        }

        if (changed) {
            publish();
        }

        // Prompts are withdrawn and notices sent only after the lock is let go, so prompt and
        // notice callbacks never run while the seats are locked.
        if (withdrawnChoice >= 0) {
            withdrawChoice(withdrawnChoice);
        }

        if (withdrawnPasscode >= 0) {
            withdrawPasscode(withdrawnPasscode);
        }

        if (gaveUpOnAJoin) {
            reportJoinFailed();
        }
    }

    /** @return true when the backend did not report this seated pad on the pass just served. */
    private static boolean wasNotPolled(PadSlot slot, long servedTick)
    {
        return slot.deviceInstanceId != NO_DEVICE && slot.seenTick != servedTick;
    }

    /** @return true when a join deadline is set and has passed. */
    private static boolean isPastItsAnswer(PadSlot slot, long now)
    {
        long deadline = slot.joinDeadlineNanos;
        // The subtraction rather than now >= deadline keeps the comparison right across a wrap of
        // the nanosecond clock, as System.nanoTime values may only be compared by difference. A
        // deadline of 0 means none, so a real deadline landing exactly on 0 would be missed.
        return deadline != 0 && now - deadline >= 0;
    }

    /**
     * Gives up on a join the console was asked for and never answered.
     *
     * @return true when the join was given up on
     */
    private boolean expireJoinUnderLock(PadSlot slot, long now)
    {
        if (!isPastItsAnswer(slot, now)) {
            return false;
        }

        if (slot.state != PadJoinState.JOIN_REQUESTED) {
            // No answer is awaited any more, so the deadline is just cleared.
            slot.joinDeadlineNanos = 0;
            return false;
        }

        Logger.warn("Multiplayer: the console never answered whether player {} could join. "
                + "Press Options to ask again", slot.padIndex + 1);

        abandonRequestedJoinUnderLock(slot);
        return true;
    }

    /**
     * Handles the Options button of a pad before it has joined. A fresh press on a queued pad
     * starts its join.
     */
    public void handlePreJoinInput(int padIndex, boolean optionsDown)
    {
        if (padIndex < 0 || padIndex >= MAX_PADS) {
            return;
        }

        PadSlot slot = slots[padIndex];

        // Only the moment Options goes down counts as a press.
        boolean pressed = optionsDown && !slot.optionsWasDown;
        slot.optionsWasDown = optionsDown;
        if (!pressed) {
            return;
        }

        int somebodyElseIsChoosing = -1;
        List<Long> offerToPresent;

        synchronized (lock) {
            if (slot.state != PadJoinState.PENDING_JOIN) {
                return;
            }

            // PS4 joins by controller only, with no account, passcode or answer deadline.
            if (!ps5) {
                requestPs4SeatUnderLock(slot);
                offerToPresent = null;
            } else if (joinPrompt == null) {
                requestPs5SeatUnderLock(slot, pickAccountIdUnderLock());
                offerToPresent = null;
            } else if (padChoosingAccount >= 0 || padEnteringPasscode >= 0) {
                // Only one prompt is up at a time; the one already up is not disturbed.
                somebodyElseIsChoosing = padChoosingAccount >= 0 ? padChoosingAccount : padEnteringPasscode;
                offerToPresent = null;
            } else {
                offerToPresent = beginAccountChoiceUnderLock(slot);
            }
        }

        if (somebodyElseIsChoosing >= 0) {
            Logger.info("Multiplayer: player {} pressed Options while player {} is still "
                            + "answering a card of their own",
                    padIndex + 1, somebodyElseIsChoosing + 1);
            reportNotice(PadNotice.JOIN_BUSY, "");
            return;
        }

        publish();

        if (offerToPresent != null) {
            joinPrompt.onChoiceNeeded(padIndex, offerToPresent);
        }
    }

    /**
     * The player chose the account to join with.
     */
    public void joinWithAccount(int padIndex, long accountId)
    {
        // Seat 0 never goes through the account choice, so a choice reported for it is ignored.
        if (padIndex < 0 || padIndex >= MAX_PADS || padIndex == PRIMARY_PAD) {
            return;
        }

        PadSlot slot = slots[padIndex];
        boolean refused;

        synchronized (lock) {
            if (slot.state != PadJoinState.CHOOSING_ACCOUNT) {
                return;
            }
            // The prompt marker is cleared before either branch, so both a refused and a granted
            // choice free the single prompt for the next seat.
            padChoosingAccount = -1;

            // The account is checked again because the list was built when the card opened;
            // another seat may have taken it or the console refused it since. An id of 0 is the
            // value used for no account, so it is never accepted.
            refused = accountId == 0 || !isOfferableUnderLock(accountId);
            if (refused) {
                // The offered list went stale while the card was up: the account was taken by
                // another seat or refused by the console.
                Logger.warn("Multiplayer: account {} cannot be given to player {} any more",
                        accountId, padIndex + 1);
                resetToPendingUnderLock(slot);
            } else {
                requestPs5SeatUnderLock(slot, accountId);
            }
        }

        publish();
        withdrawChoice(padIndex);

        if (refused) {
            reportJoinFailed();
        }
    }

    /**
     * The player backed out of the card. Their pad returns to waiting, so another Options
     * press offers them the list again.
     */
    public void cancelAccountChoice(int padIndex)
    {
        if (padIndex < 0 || padIndex >= MAX_PADS) {
            return;
        }

        PadSlot slot = slots[padIndex];

        synchronized (lock) {
            if (slot.state != PadJoinState.CHOOSING_ACCOUNT) {
                return;
            }

            Logger.info("Multiplayer: player {} is no longer choosing an account", padIndex + 1);
            padChoosingAccount = -1;
            resetToPendingUnderLock(slot);
        }

        publish();
        withdrawChoice(padIndex);
    }

    private void requestPs4SeatUnderLock(PadSlot slot)
    {
        slot.state = PadJoinState.JOIN_REQUESTED;
        // Input flows even before the console confirms.
        slot.inputAllowed = true;

        Logger.info("Multiplayer: asking the console to seat player {}", slot.padIndex + 1);
        transport.sendControllerJoin(slot.padIndex);
    }

    /**
     * Puts the seat into choosing an account.
     *
     * @return the accounts to offer
     */
    private List<Long> beginAccountChoiceUnderLock(PadSlot slot)
    {
        // The list is built before the seat's own account is cleared, but a pending seat already
        // holds 0, so the offer is the same.
        List<Long> offerable = offerableAccountIdsUnderLock();

        slot.state = PadJoinState.CHOOSING_ACCOUNT;
        slot.inputAllowed = false;
        slot.accountId = 0;
        slot.passcodeAttempts = 0;
        slot.joinDeadlineNanos = 0;
        padChoosingAccount = slot.padIndex;

        Logger.info("Multiplayer: asking player {} which of {} account(s) to join with",
                slot.padIndex + 1, offerable.size());
        return offerable;
    }

    /** Puts the seat into entering a passcode. */
    private void beginPasscodeEntryUnderLock(PadSlot slot, boolean retry)
    {
        slot.state = PadJoinState.ENTERING_PASSCODE;
        slot.inputAllowed = false;
        slot.joinDeadlineNanos = 0;
        padEnteringPasscode = slot.padIndex;

        Logger.info("Multiplayer: the console wants the passcode of the account player {} is "
                        + "joining with{}",
                slot.padIndex + 1, retry ? ", the last one having been refused" : "");
    }

    /**
     * Asks the console to seat the player on an account and remembers which one.
     */
    private void requestPs5SeatUnderLock(PadSlot slot, Long accountId)
    {
        if (accountId == null) {
            // No account is left to offer; the seat stays pending.
            Logger.info("Multiplayer: no further PSN account is available for player {}",
                    slot.padIndex + 1);
            return;
        }

        slot.accountId = accountId;
        slot.passcodeAttempts = 0;
        slot.state = PadJoinState.JOIN_REQUESTED;
        slot.inputAllowed = false;
        // Adding the timeout may overflow a very large clock value; the difference test in
        // isPastItsAnswer still handles that as long as a deadline is not exactly 0.
        slot.joinDeadlineNanos = nanoClock.getAsLong() + JOIN_ANSWER_TIMEOUT_NANOS;

        Logger.info("Multiplayer: asking the console to seat player {}", slot.padIndex + 1);
        transport.joinUser(accountId, slot.padIndex);
    }

    /**
     * Restarts the answer deadline of a join that is still waiting on the console.
     */
    private void restartTheWaitFor(int padIndex)
    {
        if (padIndex < 0 || padIndex >= MAX_PADS) {
            return;
        }

        PadSlot slot = slots[padIndex];

        synchronized (lock) {
            // Only a join that has a running deadline is extended; a PS4 join, which never sets
            // one, stays without a deadline.
            if (slot.state == PadJoinState.JOIN_REQUESTED && slot.joinDeadlineNanos != 0) {
                slot.joinDeadlineNanos = nanoClock.getAsLong() + JOIN_ANSWER_TIMEOUT_NANOS;
            }
        }
    }

    /**
     * @return the joinable accounts that are neither on a seat nor refused by the console.
     */
    private List<Long> offerableAccountIdsUnderLock()
    {
        List<Long> candidates = joinableAccountIds.get();
        if (candidates == null || candidates.isEmpty()) {
            return List.of();
        }

        List<Long> offerable = new ArrayList<>(candidates.size());
        for (Long candidate : candidates) {
            if (candidate != null && isOfferableUnderLock(candidate)) {
                offerable.add(candidate);
            }
        }
        return offerable;
    }

    /**
     * @return the first offerable account, or null when there is none.
     */
    private Long pickAccountIdUnderLock()
    {
        List<Long> offerable = offerableAccountIdsUnderLock();
        return offerable.isEmpty() ? null : offerable.getFirst();
    }

    /**
     * @return true when the account is neither refused by the console nor on a seat.
     */
    private boolean isOfferableUnderLock(long accountId)
    {
        if (accountsTheConsoleHasNoUserFor.contains(accountId)) {
            return false;
        }
        for (PadSlot slot : slots) {
            if (slot.accountId == accountId) {
                return false;
            }
        }
        return true;
    }

    private void withdrawChoice(int padIndex)
    {
        if (joinPrompt != null) {
            joinPrompt.onChoiceWithdrawn(padIndex);
        }
    }

    private void withdrawPasscode(int padIndex)
    {
        if (joinPrompt != null) {
            joinPrompt.onPasscodeWithdrawn(padIndex);
        }
    }

    /**
     * Records the console's answer to a controller join.
     */
    public void onPadJoinResult(int padIndex, int result)
    {
        settleJoin(padIndex, result == RESULT_OK, "pad join result " + result);
    }

    /**
     * Records the console's answer to a user join. A passcode request only restarts the wait.
     */
    public void onUserJoinResult(int padIndex, int status)
    {
        // A passcode request is not an answer to the join: the seat stays in JOIN_REQUESTED and
        // onUserJoinPasscodeRequired moves it to the prompt.
        if (status == PS5_STATUS_PASSCODE_REQUIRED) {
            // The console has answered, so the wait for its next answer starts over.
            restartTheWaitFor(padIndex);
            Logger.info("Multiplayer: player {} needs a passcode", padIndex + 1);
            return;
        }

        settleJoin(padIndex, status == RESULT_OK, "user join status " + status);
    }

    /**
     * The console asks for the passcode of the account this seat is joining with.
     */
    public void onUserJoinPasscodeRequired(int padIndex)
    {
        if (padIndex < 0 || padIndex >= MAX_PADS) {
            return;
        }

        PadSlot slot = slots[padIndex];

        boolean retry;
        boolean ask;

        synchronized (lock) {
            if (slot.state != PadJoinState.JOIN_REQUESTED) {
                return;
            }

            // retry is true from the second request on, so the prompt can say the last passcode
            // was refused.
            retry = slot.passcodeAttempts > 0;

            if (joinPrompt == null) {
                Logger.warn("Multiplayer: the console wants a passcode for player {} and there "
                        + "is nothing on screen able to ask for one, so the join is given up on",
                        padIndex + 1);
                abandonRequestedJoinUnderLock(slot);
                ask = false;
            } else if (slot.passcodeAttempts >= MAX_PASSCODE_ATTEMPTS) {
                Logger.info("Multiplayer: player {} has had {} passcodes refused, giving up on "
                        + "the join", padIndex + 1, slot.passcodeAttempts);
                abandonRequestedJoinUnderLock(slot);
                ask = false;
            } else {
                beginPasscodeEntryUnderLock(slot, retry);
                ask = true;
            }
        }

        publish();

        // After the publish, off the lock.
        if (ask) {
            // joinPrompt is known to be non-null here, as ask is set only in the branch that
            // checked it.
            joinPrompt.onPasscodeNeeded(padIndex, retry);
        } else {
            reportJoinFailed();
        }
    }

    /**
     * The four-character passcode the player typed for the account this pad is joining with.
     */
    public void answerPasscode(int padIndex, String passcode)
    {
        // Passcodes of any other length are dropped silently and the prompt stays up for another
        // try.
        if (padIndex < 0 || padIndex >= MAX_PADS || passcode == null
                || passcode.length() != PASSCODE_LENGTH) {
            return;
        }

        PadSlot slot = slots[padIndex];

        synchronized (lock) {
            if (slot.state != PadJoinState.ENTERING_PASSCODE) {
                return;
            }
            padEnteringPasscode = -1;
            // attempts count passcodes sent for this join; they are reset only when the join
            // starts over or is given up.
            slot.passcodeAttempts++;

            // Waits for the console's answer like any other join request.
            slot.state = PadJoinState.JOIN_REQUESTED;
            slot.inputAllowed = false;
            slot.joinDeadlineNanos = nanoClock.getAsLong() + JOIN_ANSWER_TIMEOUT_NANOS;
        }

        Logger.info("Multiplayer: sending the passcode player {} typed, attempt {} of {}",
                padIndex + 1, slot.passcodeAttempts, MAX_PASSCODE_ATTEMPTS);
        publish();

        // The prompt is withdrawn before the passcode goes out, so a quick answer from the console
        // finds no stale prompt on screen.
        withdrawPasscode(padIndex);
        transport.answerUserPasscode(padIndex, passcode);
    }

    /**
     * The player gave up on the passcode, and so on the join.
     */
    public void cancelPasscodeEntry(int padIndex)
    {
        if (padIndex < 0 || padIndex >= MAX_PADS) {
            return;
        }

        PadSlot slot = slots[padIndex];

        synchronized (lock) {
            if (slot.state != PadJoinState.ENTERING_PASSCODE) {
                return;
            }

            Logger.info("Multiplayer: player {} gave up on the passcode, so the join is given up "
                            + "on too", padIndex + 1);
            abandonRequestedJoinUnderLock(slot);
        }

        publish();
        withdrawPasscode(padIndex);
    }

    /**
     * Cancels whichever prompt this seat has open.
     */
    public void cancelPrompt(int padIndex)
    {
        if (padIndex < 0 || padIndex >= MAX_PADS) {
            return;
        }

        // Any state other than entering a passcode falls through to cancelAccountChoice, which
        // ignores seats that are not choosing.
        if (slots[padIndex].state == PadJoinState.ENTERING_PASSCODE) {
            cancelPasscodeEntry(padIndex);
            return;
        }

        cancelAccountChoice(padIndex);
    }

    /**
     * The console has no user for the account this seat is joining with. The join is given up
     * on and the account is not offered again.
     *
     * @return the refused account, or 0 when nothing was refused
     */
    public long onUserJoinAccountUnknown(int padIndex)
    {
        if (padIndex < 0 || padIndex >= MAX_PADS || padIndex == PRIMARY_PAD) {
            return 0L;
        }

        PadSlot slot = slots[padIndex];

        long refusedAccountId;

        synchronized (lock) {
            // Account 0 means no account was asked for, which is the case for controller-only
            // joins, so nothing is remembered as refused.
            if (slot.state != PadJoinState.JOIN_REQUESTED || slot.accountId == 0) {
                return 0L;
            }

            // Remembered for the console rather than for the pad: any seat would be turned
            // away with this account.
            refusedAccountId = slot.accountId;
            accountsTheConsoleHasNoUserFor.add(refusedAccountId);
            abandonRequestedJoinUnderLock(slot);
        }

        Logger.warn("Multiplayer: player {} cannot join with account {}, because this console "
                        + "has no user signed in to PlayStation Network with it. Add that account "
                        + "as a user on the console and sign it in there, or press Options to be "
                        + "offered another account", padIndex + 1, refusedAccountId);

        publish();

        reportNotice(PadNotice.ACCOUNT_UNAVAILABLE, "");
        return refusedAccountId;
    }

    /**
     * The console dropped this seat's player. The seat returns to waiting. Seat 0 is not
     * handled here.
     */
    public void onPadDropped(int padIndex)
    {
        if (padIndex < 0 || padIndex >= MAX_PADS || padIndex == PRIMARY_PAD) {
            return;
        }

        String droppedController;
        boolean wasTypingPasscode;

        synchronized (lock) {
            PadSlot slot = slots[padIndex];
            // A seat still choosing an account has asked the console for nothing yet, so a drop
            // for it is ignored and the card stays up.
            if (slot.state == PadJoinState.EMPTY || slot.state == PadJoinState.CHOOSING_ACCOUNT) {
                return;
            }

            Logger.info("Multiplayer: the console dropped player {}", padIndex + 1);

            droppedController = slot.deviceName;
            wasTypingPasscode = slot.state == PadJoinState.ENTERING_PASSCODE;
            resetToPendingUnderLock(slot);
        }

        publish();

        if (wasTypingPasscode) {
            withdrawPasscode(padIndex);
        }

        reportNotice(PadNotice.PAD_DROPPED, droppedController);
    }

    /**
     * The console's answer to releasing a seat. A refusal is logged and not retried.
     */
    public void onPadLeaveResult(int padIndex, int result)
    {
        if (result != RESULT_OK) {
            Logger.warn("Multiplayer: the console refused to release player {}, result {}",
                    padIndex + 1, result);
        }
    }

    /** Point-in-time copy for display. */
    public PadRosterSnapshot snapshot()
    {
        List<PadRosterSnapshot.PadPresence> pads = new ArrayList<>(MAX_PADS);
        for (PadSlot slot : slots) {
            pads.add(new PadRosterSnapshot.PadPresence(
                    slot.padIndex, slot.sdlIndex >= 0, slot.state, slot.deviceName));
        }
        return new PadRosterSnapshot(pads, seatsUsed);
    }

    /**
     * Applies the console's answer to a join this seat requested. Answers for a seat that is
     * not waiting on one are ignored.
     */
    private void settleJoin(int padIndex, boolean accepted, String reason)
    {
        // Seat 0 is joined without asking the console, so answers for it are never applied here.
        if (padIndex < 0 || padIndex >= MAX_PADS || padIndex == PRIMARY_PAD) {
            return;
        }

        PadSlot slot = slots[padIndex];

        synchronized (lock) {
            if (slot.state != PadJoinState.JOIN_REQUESTED) {
                return;
            }

            if (accepted) {
                slot.state = PadJoinState.JOINED;
                slot.inputAllowed = true;
                slot.joinDeadlineNanos = 0;
                Logger.info("Multiplayer: player {} is in", padIndex + 1);
            } else {
                Logger.info("Multiplayer: player {} was refused, {}", padIndex + 1, reason);
                abandonRequestedJoinUnderLock(slot);
            }
        }

        publish();

        if (!accepted) {
            reportJoinFailed();
        }
    }

    /**
     * Gives up on a requested join, telling the console to release the seat.
     */
    private void abandonRequestedJoinUnderLock(PadSlot slot)
    {
        // The leave is sent while the lock is held, so the transport call must not come back into
        // this roster.
        transport.sendControllerLeave(slot.padIndex);
        resetToPendingUnderLock(slot);
    }

    /**
     * Returns the seat to waiting for its player's Options press, without telling the console.
     */
    private void resetToPendingUnderLock(PadSlot slot)
    {
        // The controller stays plugged in, sends nothing and may try again.
        slot.state = PadJoinState.PENDING_JOIN;
        slot.inputAllowed = false;
        slot.accountId = 0;
        slot.passcodeAttempts = 0;
        slot.optionsWasDown = false;
        slot.joinDeadlineNanos = 0;
        forgetPromptsUnderLock(slot);
    }

    /**
     * Frees a seat whose controller is gone, asking the console to release it if a player was
     * seated or being seated there.
     */
    private void releaseUnderLock(PadSlot slot)
    {
        boolean wasSeated = slot.state == PadJoinState.JOINED
                || slot.state == PadJoinState.JOIN_REQUESTED
                || slot.state == PadJoinState.ENTERING_PASSCODE;

        // Seat 0 is never released on the console, matching it never being asked to join; other
        // seats are released only if the console may already have seated them.
        if (slot.padIndex == PRIMARY_PAD || !wasSeated) {
            Logger.info("Multiplayer: player {} unplugged", slot.padIndex + 1);
        } else {
            Logger.info("Multiplayer: player {} unplugged, releasing the seat", slot.padIndex + 1);
            transport.sendControllerLeave(slot.padIndex);
        }

        // Clearing the device id is what frees the seat for lowestFreeSlot; deviceName and
        // namedDevice are kept, and are replaced when another device takes the seat.
        slot.sdlIndex = -1;
        slot.deviceInstanceId = NO_DEVICE;
        slot.state = PadJoinState.EMPTY;
        slot.inputAllowed = false;
        slot.accountId = 0;
        slot.passcodeAttempts = 0;
        slot.optionsWasDown = false;
        slot.joinDeadlineNanos = 0;
        forgetPromptsUnderLock(slot);
    }

    /**
     * Clears any prompt this seat had open.
     */
    private void forgetPromptsUnderLock(PadSlot slot)
    {
        if (padChoosingAccount == slot.padIndex) {
            padChoosingAccount = -1;
        }
        if (padEnteringPasscode == slot.padIndex) {
            padEnteringPasscode = -1;
        }
    }

    private PadSlot slotHolding(int deviceInstanceId)
    {
        // NO_DEVICE is never matched, so an empty seat is not mistaken for the holder of device 0.
        if (deviceInstanceId == NO_DEVICE) {
            return null;
        }

        for (PadSlot slot : slots) {
            if (slot.deviceInstanceId == deviceInstanceId) {
                return slot;
            }
        }

        return null;
    }

    /**
     * @return true when this SDL index is already feeding a seat held by a different device.
     *
     * <p>An index moves whenever anything is plugged in or out, so a newly connected pad can
     * be handed an index belonging to a controller still sitting in another seat.
     */
    private boolean isClaimedByAnotherSeat(int sdlIndex, int deviceInstanceId)
    {
        for (PadSlot slot : slots) {
            if (slot.sdlIndex == sdlIndex
                    && slot.deviceInstanceId != NO_DEVICE
                    && slot.deviceInstanceId != deviceInstanceId) {
                return true;
            }
        }

        return false;
    }

    private PadSlot lowestFreeSlot()
    {
        for (PadSlot slot : slots) {
            if (slot.deviceInstanceId == NO_DEVICE) {
                return slot;
            }
        }

        return null;
    }

    private void publish()
    {
        if (onChanged == null) {
            return;
        }
        // Called after the lock is let go in every path, so the listener may read the roster again
        // without blocking.
        onChanged.accept(snapshot());
    }

    private void reportJoinFailed()
    {
        reportNotice(PadNotice.JOIN_FAILED, "");
    }

    private void reportNotice(PadNotice notice, String controllerName)
    {
        if (onNotice == null) {
            return;
        }
        // A null controller name is passed on as "", so listeners never receive null.
        onNotice.accept(notice, controllerName != null ? controllerName : "");
    }

    /**
     * Mutable per-seat record.
     */
    private static final class PadSlot
    {
        private final int padIndex;

        /** SDL index currently backing this seat, or -1 when unplugged. Can change at runtime. */
        private volatile int sdlIndex = -1;

        private volatile PadJoinState state = PadJoinState.EMPTY;

        /** Whether samples from this controller may reach the console. */
        private volatile boolean inputAllowed;

        /** Stable identity of the occupying controller, or NO_DEVICE when unplugged. */
        private volatile int deviceInstanceId = NO_DEVICE;

        /** Friendly name of the occupying controller, "" when not yet known. */
        private volatile String deviceName = "";

        /** The device instance {@link #deviceName} was set for. */
        private volatile int namedDevice = NO_DEVICE;

        /** The pass on which the backend last reported this pad. */
        private long seenTick;

        /** When the console's answer to a join is due, or 0 when none is awaited. */
        private volatile long joinDeadlineNanos;

        /** Whether Options was down on the previous input, so a press is counted only once. */
        private volatile boolean optionsWasDown;

        /** PS5 only: the account this seat is joining or has joined with, or 0. */
        private long accountId;

        /** PS5 only: how many passcodes have been sent for this join. */
        private int passcodeAttempts;

        private PadSlot(int padIndex)
        {
            this.padIndex = padIndex;
        }
    }
}
