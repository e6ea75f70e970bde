package jp.co.solritec.MIDIClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * The interfaces that the MIDI drivers and their endpoints implement.
 */
public class MidiClientDevice {

    /**
     * One MIDI port; each endpoint class implements only the calls that it needs.
     */
    public interface EndpointApi {

        HashMap<String, Object> getProperties();

        void close();

        /**
         * These defaults do nothing, so an endpoint that never sends or receives need not
         * implement them.
         */
        default void open() {
        }

        default void send(byte[] message) {
        }

        default void onData(byte[] data) {
        }

        default void onIdle() {
        }
    }

    public interface DriverApi {

        EndpointApi findInputEndpoint(HashMap<String, Object> properties);

        EndpointApi findOutputEndpoint(HashMap<String, Object> properties);

        /**
         * One map for each endpoint; BleDeviceListManager looks for a Bluetooth address under
         * MIDIEndpointIndexKey.
         */
        ArrayList<HashMap<String, Object>> getInputEndpointInfos();

        ArrayList<HashMap<String, Object>> getOutputEndpointInfos();

        Set<EndpointApi> getInputEndpoints();

        Set<EndpointApi> getOutputEndpoints();

        /**
         * These hooks default to doing nothing, so a driver implements only those it needs.
         */
        default void reset() {
        }

        default void onRefresh() {
        }

        default void updateDevices() {
        }

        default void detachAll() {
        }
    }
}
