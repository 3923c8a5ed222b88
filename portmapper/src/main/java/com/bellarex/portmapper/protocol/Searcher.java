/*
 * Template for one discovery round. Each search starts the listeners on the receiver sockets
 * before the subclass sends its probes, waits for the listener tasks, then lets the subclass
 * interpret what arrived. Only the address-specific search also waits for the send tasks first.
 * Both forms shut down every executor in a finally block, whether or not interpretation throws.
 */
package com.bellarex.portmapper.protocol;

import com.bellarex.portmapper.protocol.SocketGroup.AsyncResult;
import com.bellarex.portmapper.protocol.upnp.result.SearchNatDeviceResult;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class Searcher implements SearchManager {

    /**
     * Starts as an empty group, where receiving awaits zero results and handleReceivedMessage gets
     * an empty list.
     */
    protected SocketGroup sockets = new SocketGroup(new HashMap<>(), new ArrayList<>(), 0);

    protected Searcher() {
    }

    @Override
    public SearchNatDeviceResult search() {
        // Listening begins before sending so that replies arriving while probes go out are not
        // lost.
        final AsyncResult<List<ReceivedData>> receivedAsyncResult = sockets.receiveAsync();
        // Here the send results are not awaited; sends finish on their own threads while the
        // receive wait runs.
        final List<AsyncResult<Void>> asyncResults = searchAsync(null);

        try {
            final List<List<ReceivedData>> receivedMessages = waitForReceiveResults(receivedAsyncResult);
            return handleReceivedMessage(receivedMessages);
        } finally {
            receivedAsyncResult.closeExecutor();
            for (AsyncResult<Void> asyncResult : asyncResults) {
                asyncResult.closeExecutor();
            }
        }
    }

    @Override
    public SearchNatDeviceResult search(final InetAddress inetAddress) {
        final AsyncResult<List<ReceivedData>> receivedAsyncResult = sockets.receiveAsync();
        final List<AsyncResult<Void>> sendAsyncResults = searchAsync(inetAddress);

        try {
            waitForSendResults(sendAsyncResults);
            final List<List<ReceivedData>> receivedMessages = waitForReceiveResults(receivedAsyncResult);
            return handleReceivedMessage(receivedMessages);
        } finally {
            receivedAsyncResult.closeExecutor();
            for (AsyncResult<Void> sendAsyncResult : sendAsyncResults) {
                sendAsyncResult.closeExecutor();
            }
        }
    }

    /**
     * Called with null from search() and with the caller's address from search(InetAddress); the
     * caller closes every returned executor.
     */
    protected abstract List<AsyncResult<Void>> searchAsync(InetAddress gateway);

    protected abstract List<InetAddress> getGateways();

    /**
     * Gets one inner list per listener task that finished in time; a list may be empty.
     */
    protected abstract SearchNatDeviceResult handleReceivedMessage(List<List<ReceivedData>> receivedMessages);

    /**
     * Polls each send result as many times as it has awaited tasks, allowing up to 5 s for a task
     * to complete and 5 s for its value. Timeouts and failures are swallowed, so a failed send
     * counts as handled. The worst case is 10 s per awaited task.
     */
    private void waitForSendResults(List<AsyncResult<Void>> sendAsyncResults) {
        for (AsyncResult<Void> sendAsyncResult : sendAsyncResults) {
            for (int i = 0; i < sendAsyncResult.getAwaitingResults(); i++) {
                try {
                    final Future<Void> result = sendAsyncResult.getCompletionService().poll(5000, TimeUnit.MILLISECONDS);
                    if (result != null) {
                        result.get(5000, TimeUnit.MILLISECONDS);
                    }
                } catch (InterruptedException | ExecutionException | TimeoutException ignored) {
                }
            }
        }
    }

    /**
     * A listener's list is added only when its future completes in time; listener tasks run at
     * least about 3 s, within the 5 s poll. A listener that failed or timed out contributes
     * nothing, so the outer list can be shorter than the socket count.
     */
    private List<List<ReceivedData>> waitForReceiveResults(AsyncResult<List<ReceivedData>> receivedAsyncResult) {
        List<List<ReceivedData>> receivedData = new ArrayList<>();
        for (int i = 0; i < receivedAsyncResult.getAwaitingResults(); i++) {
            try {
                final Future<List<ReceivedData>> result = receivedAsyncResult.getCompletionService().poll(5000, TimeUnit.MILLISECONDS);
                if (result != null) {
                    List<ReceivedData> data = result.get(5000, TimeUnit.MILLISECONDS);
                    receivedData.add(data);
                }
            } catch (InterruptedException | ExecutionException | TimeoutException ignored) {
            }
        }
        return receivedData;
    }
}
