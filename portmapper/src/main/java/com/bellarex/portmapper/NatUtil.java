/*
 * Runs one NAT gateway operation at a time and reports the outcome to weakly held listeners. Each
 * asynchronous method is accepted only while currentState is IDLE. It then records a busy state,
 * starts a thread that holds objectLock, calls the NatDevice methods and sets IDLE again before
 * notifying listeners. The caller gets back only whether the operation was accepted, and results
 * or errors arrive later through NatListener callbacks on that worker thread. discoverNatDevices
 * is the one blocking call, and it returns its devices directly without notifying anyone.
 */
package com.bellarex.portmapper;

import com.bellarex.portmapper.enumeration.ProtocolType;
import com.bellarex.portmapper.protocol.Mapping;
import com.bellarex.portmapper.protocol.upnp.UpnpSearcher;
import com.bellarex.portmapper.protocol.upnp.result.AddPortMappingResult;
import com.bellarex.portmapper.protocol.upnp.result.DeletePortMappingResult;
import com.bellarex.portmapper.protocol.upnp.result.ExternalIpResult;
import com.bellarex.portmapper.protocol.upnp.result.GetSpecificMappingResult;
import com.bellarex.portmapper.protocol.upnp.result.SearchNatDeviceResult;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;

public class NatUtil
{
    /**
     * Created lazily by whichever getInstance overload runs first. After that, getInstance(client)
     * returns the existing instance and ignores its argument.
     */
    private static NatUtil instance;

    /**
     * Held by every worker thread and by discoverNatDevices for the whole operation, so within one
     * NatUtil the device requests of two operations never interleave. A NatUtil made with the
     * public constructor has its own lock and state.
     */
    private final Object objectLock = new Object();
    /**
     * Holds listeners only weakly, so a listener that nothing else references can be collected.
     * Cleared references are pruned in notifyNatListeners and unregisterNatListener. Registering
     * the same listener twice adds two entries, and it is then notified twice.
     */
    private final List<WeakReference<NatListener>> discoveryListeners = new ArrayList<>();
    /**
     * Volatile so that the reset to IDLE done on a worker thread is seen by callers on other
     * threads. IDLE is the only value in which a new operation is accepted.
     */
    private volatile NatState currentState = NatState.IDLE;
    private final OkHttpClient client;

    /**
     * Builds a default OkHttpClient. This instance is separate from the shared one returned by
     * getInstance.
     */
    public NatUtil()
    {
        client = new OkHttpClient.Builder().build();
    }

    private NatUtil(OkHttpClient client)
    {
        this.client = client;
    }

    public static NatUtil getInstance()
    {
        if(instance == null)
        {
            instance = new NatUtil();
        }

        return instance;
    }

    /**
     * The client is used only if no shared instance exists yet.
     */
    public static NatUtil getInstance(OkHttpClient client)
    {
        if(instance == null)
        {
            instance = new NatUtil(client);
        }

        return instance;
    }

    /**
     * Any exception here is swallowed, so registration never reports failure.
     */
    public void registerNatListener(NatListener natListener)
    {
        try
        {
            this.discoveryListeners.add(new WeakReference<>(natListener));
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Walks a copy so entries can be collected for removal without disturbing the loop. Every
     * entry equal to the listener is removed, along with any already cleared reference.
     */
    public void unregisterNatListener(NatListener natListener)
    {
        try
        {
            List<WeakReference<NatListener>> shallowCopy = new ArrayList<>(this.discoveryListeners);
            List<WeakReference<NatListener>> toBeRemoved = new ArrayList<>();

            for (WeakReference<NatListener> weakReferenceListener : shallowCopy)
            {
                if(weakReferenceListener != null)
                {
                    if (weakReferenceListener.get() == null || Objects.equals(weakReferenceListener.get(), natListener))
                    {
                        toBeRemoved.add(weakReferenceListener);
                    }
                }
            }

            this.discoveryListeners.removeAll(toBeRemoved);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Returns true only when the search was accepted, and false while any other operation is
     * running. foundFollowingNatDevices receives the search result even when it reports failure,
     * so listeners must check it themselves.
     */
    public boolean startDiscovery()
    {
        boolean result = false;

        if (currentState == NatState.IDLE) {
            this.currentState = NatState.SEARCHING;

            new Thread(() ->
            {
                synchronized (this.objectLock)
                {
                    try
                    {
                        SearchNatDeviceResult searchResult = UpnpSearcher.getInstance(client).search();
                        // Set back to IDLE before notifying, so a listener can start a follow-up
                        // operation from its callback. That new worker waits on objectLock until
                        // this one finishes notifying.
                        this.currentState = NatState.IDLE;

                        notifyNatListeners(natListener -> natListener.foundFollowingNatDevices(searchResult));
                    }
                    catch (Exception ex)
                    {
                        this.currentState = NatState.IDLE;
                        notifyNatListeners(natListener -> natListener.onUnknownErrorOccurred(ex));
                    }
                }
            }).start();

            result = true;
        }

        return result;
    }

    /**
     * Blocks the calling thread and returns an empty set in three cases: another operation is
     * running, the search reports failure, or the search throws. The caller cannot tell these
     * apart.
     */
    public Set<NatDevice> discoverNatDevices()
    {
        Set<NatDevice> result = new HashSet<>();

        if (currentState == NatState.IDLE) {
            this.currentState = NatState.SEARCHING;

            // Waits here if a worker thread still holds the lock, for example one that has already
            // reset the state but is still notifying listeners.
            synchronized (this.objectLock)
            {
                try
                {
                    SearchNatDeviceResult searchNatDeviceResult = UpnpSearcher.getInstance(client).search();

                    if (searchNatDeviceResult.wasSuccessful())
                    {
                        result.addAll(searchNatDeviceResult.getNatDevices());
                    }
                }
                catch (Exception ignored) { }

                // Runs after both success and a swallowed exception, so the state cannot stay at
                // SEARCHING.
                this.currentState = NatState.IDLE;
            }
        }

        return result;
    }

    /**
     * Result goes to foundFollowingExternalIpAddress with the device that was asked.
     */
    public boolean getExternalIp(final NatDevice natDevice)
    {
        boolean result = false;

        if (currentState == NatState.IDLE)
        {
            this.currentState = NatState.EXTERNAL_IP_REQUEST;

            new Thread(() ->
            {
                synchronized (this.objectLock)
                {
                    try
                    {
                        ExternalIpResult externalIpResult = natDevice.getExternalIpAddress();
                        this.currentState = NatState.IDLE;

                        notifyNatListeners(natListener -> natListener.foundFollowingExternalIpAddress(natDevice, externalIpResult));
                    }
                    catch (Exception ex)
                    {
                        this.currentState = NatState.IDLE;
                        notifyNatListeners(natListener -> natListener.onUnknownErrorOccurred(ex));
                    }
                }
            }).start();

            result = true;
        }

        return result;
    }

    /**
     * Creates one mapping with no lookup beforehand and with the lease the device's two-argument
     * overload chooses.
     */
    public boolean createPortMapping(final NatDevice natDevice, final Mapping mapping, final InetAddress internalClientIp)
    {
        boolean result = false;

        if (currentState == NatState.IDLE)
        {
            this.currentState = NatState.CREATE_MAPPING_REQUEST;

            new Thread(() ->
            {
                synchronized (this.objectLock)
                {
                    try
                    {
                        AddPortMappingResult addPortMappingResult = natDevice.createPortMapping(mapping, internalClientIp);
                        this.currentState = NatState.IDLE;

                        notifyNatListeners(natListener -> natListener.onCreatePortMappingResult(natDevice, mapping, addPortMappingResult));
                    }
                    catch (Exception ex)
                    {
                        this.currentState = NatState.IDLE;
                        notifyNatListeners(natListener -> natListener.onUnknownErrorOccurred(ex));
                    }
                }
            }).start();

            result = true;
        }

        return result;
    }

    /**
     * Copies the list before the state check, so changes to the caller's list after this call do
     * not reach the worker, and listeners receive the copy.
     */
    public boolean createPortMappings(final NatDevice natDevice, final List<Mapping> mappings, final InetAddress internalClientIp)
    {
        boolean result = false;
        ArrayList<Mapping> cachedMappings = new ArrayList<>(mappings);

        if (currentState == NatState.IDLE)
        {
            this.currentState = NatState.CREATE_MAPPING_REQUEST;

            new Thread(() ->
            {
                synchronized (this.objectLock)
                {
                    try
                    {
                        // Fetched once, before any mapping, and handed to the listener with the
                        // results. A failed result does not stop the loop. Only a thrown exception
                        // aborts the whole operation.
                        ExternalIpResult externalIpResult = natDevice.getExternalIpAddress();

                        // A fixed 100 ms pause between consecutive requests to the device.
                        friendlySleep();

                        List<AddPortMappingResult> addPortMappingResults = new ArrayList<>();

                        for(Mapping mapping : cachedMappings)
                        {
                            // Checks whether the public port is already mapped for this protocol.
                            GetSpecificMappingResult specificMappingResult = natDevice.getSpecificMapping(mapping.getProtocolType(), mapping.getPublicPort());

                            if(specificMappingResult.wasSuccessful())
                            {
                                // mapping already points to this client, keep it
                                if(specificMappingResult.getResponseMessage() != null && specificMappingResult.getResponseMessage().getInternalClient().equals(internalClientIp.getHostAddress()))
                                {
                                    // Recorded with a result built from the mapping alone, without
                                    // asking the device to create anything.
                                    addPortMappingResults.add(new AddPortMappingResult(mapping));

                                    friendlySleep();

                                    continue;
                                }

                                // The existing mapping points elsewhere or came without a response
                                // message, so it is deleted before it is recreated. The delete
                                // result is not checked.
                                natDevice.deletePortMapping(mapping);
                            }

                            // Reached when the lookup failed or after the deletion. For example,
                            // with mappings TCP 8080 and UDP 9000, where 8080 already points to
                            // this client and 9000 is absent, 8080 is kept and 9000 is created.
                            // The result list always has one entry per mapping, in the same order.
                            AddPortMappingResult addPortMappingResult = natDevice.createPortMapping(mapping, internalClientIp);
                            addPortMappingResults.add(addPortMappingResult);

                            friendlySleep();
                        }

                        this.currentState = NatState.IDLE;

                        // Index i of the results belongs to index i of cachedMappings.
                        notifyNatListeners(natListener -> natListener.onCreatePortMappingResults(natDevice, cachedMappings, addPortMappingResults, externalIpResult));
                    }
                    catch (Exception ex)
                    {
                        this.currentState = NatState.IDLE;
                        notifyNatListeners(natListener -> natListener.onUnknownErrorOccurred(ex));
                    }
                }
            }).start();

            result = true;
        }

        return result;
    }

    /**
     * Applies the same mappings to each device in turn and collects one result list per device.
     */
    public boolean createPortMappings(final List<NatDevice> natDevices, final List<Mapping> mappings, final InetAddress internalClientIp)
    {
        boolean result = false;
        ArrayList<Mapping> cachedMappings = new ArrayList<>(mappings);
        ArrayList<NatDevice> cachedNatDevices = new ArrayList<>(natDevices);

        if (currentState == NatState.IDLE)
        {
            this.currentState = NatState.CREATE_MAPPING_REQUEST;

            new Thread(() ->
            {
                synchronized (this.objectLock)
                {
                    try
                    {
                        List<ExternalIpResult> externalIpResults = new ArrayList<>();
                        List<List<AddPortMappingResult>> addPortMappingResults = new ArrayList<>();
                        // Maps an endpoint to the result list of a device whose every mapping
                        // succeeded. A later device with the same endpoint reuses that list
                        // instead of sending any mapping requests.
                        Map<InetSocketAddress, List<AddPortMappingResult>> successfulNatDevices = new HashMap<>();

                        for(NatDevice natDevice : cachedNatDevices)
                        {
                            // Requested for every device, including ones whose endpoint repeats,
                            // so externalIpResults has exactly one entry per device.
                            externalIpResults.add(natDevice.getExternalIpAddress());

                            friendlySleep();

                            List<AddPortMappingResult> results = new ArrayList<>();
                            InetSocketAddress deviceEndpoint = natDevice.getDeviceEndpoint();

                            // reuse the results of an endpoint that was already mapped successfully
                            if(successfulNatDevices.containsKey(deviceEndpoint))
                            {
                                // Adds the very same list object. For devices D1, D2, D3 where D3
                                // shares D1's endpoint and all of D1's mappings succeeded, entries
                                // one and three are the same list. If any of D1's mappings failed,
                                // D3 is processed again.
                                addPortMappingResults.add(successfulNatDevices.get(deviceEndpoint));
                            }
                            else
                            {
                                for(Mapping mapping : cachedMappings)
                                {
                                    GetSpecificMappingResult specificMappingResult = natDevice.getSpecificMapping(mapping.getProtocolType(), mapping.getPublicPort());

                                    if(specificMappingResult.wasSuccessful())
                                    {
                                        if(specificMappingResult.getResponseMessage() != null && specificMappingResult.getResponseMessage().getInternalClient().equals(internalClientIp.getHostAddress()))
                                        {
                                            results.add(new AddPortMappingResult(mapping));

                                            friendlySleep();

                                            continue;
                                        }

                                        natDevice.deletePortMapping(mapping);
                                    }

                                    AddPortMappingResult addPortMappingResult = natDevice.createPortMapping(mapping, internalClientIp);
                                    results.add(addPortMappingResult);

                                    friendlySleep();
                                }

                                // An empty mapping list counts as all successful, so its endpoint
                                // is cached too.
                                if(wereAllPortMappingResultsSuccessful(results))
                                {
                                    successfulNatDevices.put(deviceEndpoint, results);
                                }

                                addPortMappingResults.add(results);
                            }
                        }

                        this.currentState = NatState.IDLE;

                        // For both lists, index i belongs to device i of cachedNatDevices.
                        notifyNatListeners(natListener -> natListener.onCreatePortMappingResults(cachedNatDevices, cachedMappings, addPortMappingResults, externalIpResults));
                    }
                    catch (Exception ex)
                    {
                        this.currentState = NatState.IDLE;
                        notifyNatListeners(natListener -> natListener.onUnknownErrorOccurred(ex));
                    }
                }
            }).start();

            result = true;
        }

        return result;
    }

    public boolean deleteSpecificPortMapping(final NatDevice natDevice, final Mapping mapping)
    {
        boolean result = false;

        if (currentState == NatState.IDLE)
        {
            this.currentState = NatState.DELETE_MAPPING_REQUEST;

            new Thread(() ->
            {
                synchronized (this.objectLock)
                {
                    try
                    {
                        // One delete request, with no lookup first. The device's result is passed
                        // on as it is.
                        DeletePortMappingResult deletePortMappingResult = natDevice.deletePortMapping(mapping);
                        this.currentState = NatState.IDLE;

                        notifyNatListeners(natListener -> natListener.onDeletePortMappingResult(natDevice, mapping, deletePortMappingResult));
                    }
                    catch (Exception ex)
                    {
                        this.currentState = NatState.IDLE;
                        notifyNatListeners(natListener -> natListener.onUnknownErrorOccurred(ex));
                    }
                }
            }).start();

            result = true;
        }

        return result;
    }

    /**
     * Deletes in list order with no lookup. Failed results are collected like successful ones.
     */
    public boolean deleteSpecificPortMappings(final NatDevice natDevice, final List<Mapping> mappings)
    {
        boolean result = false;
        ArrayList<Mapping> cachedMappings = new ArrayList<>(mappings);

        if (currentState == NatState.IDLE)
        {
            this.currentState = NatState.DELETE_MAPPING_REQUEST;

            new Thread(() ->
            {
                synchronized (this.objectLock)
                {
                    try
                    {
                        List<DeletePortMappingResult> deletePortMappingResults = new ArrayList<>();

                        for(Mapping mapping : cachedMappings)
                        {
                            // An exception here skips the remaining mappings, and listeners then
                            // get only onUnknownErrorOccurred.
                            DeletePortMappingResult deletePortMappingResult = natDevice.deletePortMapping(mapping);
                            deletePortMappingResults.add(deletePortMappingResult);
                            friendlySleep();
                        }

                        this.currentState = NatState.IDLE;


                        notifyNatListeners(natListener -> natListener.onDeletePortMappingResults(natDevice, cachedMappings, deletePortMappingResults));
                    }
                    catch (Exception ex)
                    {
                        this.currentState = NatState.IDLE;
                        notifyNatListeners(natListener -> natListener.onUnknownErrorOccurred(ex));
                    }
                }
            }).start();

            result = true;
        }

        return result;
    }

    public boolean getSpecificPortMapping(final NatDevice natDevice, final ProtocolType protocolType, final int publicPort)
    {
        boolean result = false;

        if (currentState == NatState.IDLE)
        {
            this.currentState = NatState.GET_SPECIFIC_MAPPING_REQUEST;

            new Thread(() ->
            {
                synchronized (this.objectLock)
                {
                    try
                    {
                        // Performs only the lookup and changes nothing on the device.
                        GetSpecificMappingResult specificMappingResult = natDevice.getSpecificMapping(protocolType, publicPort);
                        this.currentState = NatState.IDLE;

                        notifyNatListeners(natListener -> natListener.onSpecificMappingRequestResult(natDevice, specificMappingResult));
                    }
                    catch (Exception ex)
                    {
                        this.currentState = NatState.IDLE;
                        notifyNatListeners(natListener -> natListener.onUnknownErrorOccurred(ex));
                    }
                }
            }).start();

            result = true;
        }

        return result;
    }

    /**
     * Iterates a copy, so a listener may register or unregister during its callback. An exception
     * thrown by a listener leaves this method and is caught by the worker, which sets IDLE and
     * reports it to all listeners as onUnknownErrorOccurred.
     */
    private void notifyNatListeners(Consumer<NatListener> listenerConsumer)
    {
        List<WeakReference<NatListener>> removableListeners = new ArrayList<>();
        ArrayList<WeakReference<NatListener>> tmpDiscoveryListeners = new ArrayList<>(this.discoveryListeners);

        for (WeakReference<NatListener> discoveryListener : tmpDiscoveryListeners)
        {
            NatListener listener = discoveryListener.get();

            if (listener == null)
            {
                removableListeners.add(discoveryListener);
            }
            else
            {
                listenerConsumer.accept(listener);
            }
        }

        this.discoveryListeners.removeAll(removableListeners);
    }

    /**
     * True for an empty list. Otherwise it stops at the first failed result.
     */
    private boolean wereAllPortMappingResultsSuccessful(List<AddPortMappingResult> results)
    {
        boolean result = true;

        for(AddPortMappingResult addPortMappingResult : results)
        {
            if(!addPortMappingResult.wasSuccessful())
            {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * The interrupt is swallowed, which clears the thread's interrupted status, and the operation
     * goes on after a shorter pause.
     */
    private void friendlySleep()
    {
        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException ignored){ }
    }

    /**
     * Only comparisons with IDLE are ever made. The other values just record which kind of
     * operation currently holds the utility.
     */
    private enum NatState
    {
        IDLE,
        SEARCHING,
        EXTERNAL_IP_REQUEST,
        CREATE_MAPPING_REQUEST,
        DELETE_MAPPING_REQUEST,
        GET_SPECIFIC_MAPPING_REQUEST
    }

    /**
     * Every callback runs on a worker thread while objectLock is held, never on the thread that
     * started the operation.
     */
    public interface NatListener
    {
        void foundFollowingNatDevices(SearchNatDeviceResult searchResult);
        void foundFollowingExternalIpAddress(NatDevice natDevice, ExternalIpResult externalIpResult);
        void onCreatePortMappingResult(NatDevice natDevice, Mapping mapping, AddPortMappingResult portMappingResult);
        void onCreatePortMappingResults(NatDevice natDevice, List<Mapping> mapping, List<AddPortMappingResult> portMappingResult, ExternalIpResult externalIpResult);
        /**
         * Receives one inner list per device, index-aligned with natDevices and externalIpResults.
         * Devices sharing an endpoint may share the same inner list.
         */
        void onCreatePortMappingResults(List<NatDevice> natDevices, ArrayList<Mapping> mappings, List<List<AddPortMappingResult>> results, List<ExternalIpResult> externalIpResults);
        void onDeletePortMappingResult(NatDevice natDevice, Mapping mapping, DeletePortMappingResult portMappingResult);
        void onDeletePortMappingResults(NatDevice natDevice, ArrayList<Mapping> mapping, List<DeletePortMappingResult> portMappingResult);
        void onSpecificMappingRequestResult(NatDevice natDevice, GetSpecificMappingResult specificMappingResult);
        void onUnknownErrorOccurred(Exception ex);
    }
}
