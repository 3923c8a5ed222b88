/*
 * Owns the UDP sockets of a discovery round: a map from each sending socket to its gateway
 * addresses and a separate list of receiver sockets, all held as passed in. sendAsync pushes one
 * buffer to defaultPort, either to each socket's own gateways or to a single given address.
 * receiveAsync starts one listening task per receiver socket that collects datagrams until
 * timeouts stop it. Both return an AsyncResult that bundles the completion service, the number of
 * tasks to await and the executor, which the caller must shut down through closeExecutor.
 */
package com.bellarex.portmapper.protocol;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketGroup {
    /**
     * When sendAsync gets no address, each key socket sends to the addresses in its own list.
     */
    private final Map<DatagramSocket, List<InetAddress>> sockets;
    private final List<DatagramSocket> receiverSockets;
    private final int defaultPort;
    /**
     * Receive buffer size; DatagramPacket truncates any longer datagram to this length.
     */
    private static final int MAX_UDP_DATAGRAM_LEN = 65000;

    public SocketGroup(final Map<DatagramSocket, List<InetAddress>> sockets,
                final List<DatagramSocket> receiverSockets,
                final int defaultPort) {
        this.sockets = sockets;
        this.receiverSockets = receiverSockets;
        this.defaultPort = defaultPort;
    }

    /**
     * Pool size and awaited count follow the receiver-socket count; at least one thread is
     * always made.
     */
    AsyncResult<List<ReceivedData>> receiveAsync() {
        final int awaitingResults = receiverSockets.size();
        final ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, awaitingResults));
        final CompletionService<List<ReceivedData>> completionService = new ExecutorCompletionService<>(executorService);

        for (DatagramSocket receiverSocket : receiverSockets) {
            // timeoutCounter is never reset after a successful receive, so the loop ends after the
            // third 1-second timeout in total, not three in a row. Only SocketTimeoutException is
            // caught: any other I/O error ends the task with an exception, and the datagrams it
            // had collected are lost.
            completionService.submit(() -> {
                final List<ReceivedData> receivedData = new ArrayList<>();

                boolean listen = true;
                int timeoutCounter = 0;
                final int maxTimeoutCounter = 3;
                final int socketTimeoutInMs = 1000;

                while (listen) {
                    try {
                        final byte[] receivedMsg = new byte[MAX_UDP_DATAGRAM_LEN];
                        final DatagramPacket dp = new DatagramPacket(receivedMsg, receivedMsg.length);
                        // Applied on every pass, so a single receive never blocks longer than one
                        // second.
                        receiverSocket.setSoTimeout(socketTimeoutInMs);
                        receiverSocket.receive(dp);
                        final InetAddress address = dp.getAddress();
                        final byte[] messageBuffer = new byte[dp.getLength()];
                        // Copies exactly the received bytes from the packet's offset, so the
                        // ReceivedData holds no trailing buffer space.
                        System.arraycopy(dp.getData(), dp.getOffset(), messageBuffer, 0, dp.getLength());

                        receivedData.add(new ReceivedData(address, messageBuffer));
                    } catch (SocketTimeoutException ss) {
                        if (++timeoutCounter >= maxTimeoutCounter) {
                            listen = false;
                        }
                    }
                }

                return receivedData;
            });
        }
        // With no receiver sockets, zero results are awaited and no task runs, but the one-thread
        // pool still needs shutting down.
        return new AsyncResult<>(completionService, awaitingResults, executorService);
    }

    public AsyncResult<Void> sendAsync(byte[] buffer, final InetAddress gatewayAddress) {
        // Awaited count is the socket count, since one task is submitted per socket in either
        // case.
        final int awaitingResults = sockets.size();
        // With a null address the pool is sized by the total gateway count, so two sockets with 3
        // and 2 gateways get 5 threads, although only one task per socket is submitted. With an
        // address it is sized by socket count. The minimum is always 1.
        final ExecutorService executorService = Executors.newFixedThreadPool(gatewayAddress == null ? getThreadPoolSizeForGateways() : getThreadPoolSizeForSockets());
        CompletionService<Void> completionService = new ExecutorCompletionService<>(executorService);

        for (Map.Entry<DatagramSocket, List<InetAddress>> entry : sockets.entrySet()) {
            final DatagramSocket socket = entry.getKey();
            // Null means each task sends to its socket's whole gateway list one after another.
            if (gatewayAddress == null) {
                final List<InetAddress> gateways = entry.getValue();
                completionService.submit(() -> {
                    // The first exception stops the remaining gateways for this socket and is
                    // swallowed, so the task still completes normally with null.
                    try {
                        for (InetAddress gateway : gateways) {
                            // All tasks read the caller's buffer array directly, so it must stay
                            // unchanged until the sends finish.
                            final DatagramPacket dp = new DatagramPacket(buffer, 0, buffer.length, gateway, defaultPort);
                            socket.send(dp);
                        }
                    } catch (Exception ignored) {
                    }

                    return null;
                });
            } else {
                completionService.submit(() -> {
                    try {
                        final DatagramPacket dp = new DatagramPacket(buffer, 0, buffer.length, gatewayAddress, defaultPort);
                        socket.send(dp);
                    } catch (Exception ignored) {
                    }

                    return null;
                });
            }
        }

        return new AsyncResult<>(completionService, awaitingResults, executorService);
    }

    /**
     * Never returns zero, because a fixed thread pool rejects a size below one.
     */
    private int getThreadPoolSizeForSockets() {
        final int result = sockets.size();
        return result == 0 ? 1 : result;
    }

    private int getThreadPoolSizeForGateways() {
        int result = 0;
        for (List<InetAddress> value : sockets.values()) {
            result += value.size();
        }
        return result == 0 ? 1 : result;
    }

    /**
     * Bundles a completion service with the number of completions a consumer should poll for, plus
     * the executor to release afterwards.
     */
    public static class AsyncResult<T> {
        private final CompletionService<T> completionService;
        private final int awaitingResults;
        private final ExecutorService executor;

        AsyncResult(CompletionService<T> completionService, int awaitingResults, ExecutorService executor) {

            this.completionService = completionService;
            this.awaitingResults = awaitingResults;
            this.executor = executor;
        }

        CompletionService<T> getCompletionService() {
            return completionService;
        }

        int getAwaitingResults() {
            return awaitingResults;
        }

        /**
         * Refuses new tasks but lets running ones finish; listener loops stop through their own
         * timeouts, not through this call.
         */
        public void closeExecutor() {
            executor.shutdown();
        }
    }
}
