/*
 * Runs as a bound Android service that tries to open each MIDI device the system MidiManager
 * reports, both at creation and as devices are added later. Each opened device is wrapped in a
 * DeviceEntry, whose constructor registers one endpoint per input and output port in two maps
 * keyed by that entry. Callers reach the endpoints through the DriverApi methods, which look them
 * up by the UID string in each endpoint's property map. Bytes the device sends are split into
 * whole MIDI messages by the receiver in OutputEndpoint and sent as local broadcasts. Removing a
 * device closes its endpoints and the device, drops them from the maps and set, and broadcasts the
 * UIDs that went away.
 */
package jp.co.solritec.MIDIClient;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@TargetApi(Build.VERSION_CODES.M)
public class MIDIDriver extends Service implements MidiClientDevice.DriverApi {
	/**
	 * Set in onCreate, like devices and both endpoint maps; every other method assumes onCreate
	 * has run, since these are null until then.
	 */
	private MidiManager         midiManager   = null;
	/**
	 * One entry per opened device; onDeviceOpened keeps out entries whose MidiDeviceInfo equals
	 * one already present.
	 */
	private Set<DeviceEntry>    devices       = null;
	/**
	 * Returned from onBind so a client in the same process can call getService and use the driver
	 * object directly.
	 */
	public class LocalBinder extends Binder {
		public MIDIDriver getService() {
			return MIDIDriver.this;
		}
	}
	private final IBinder binder = new LocalBinder();

	/**
	 * Owns one open MidiDevice. No equals or hashCode is overridden, so the set and both maps hold
	 * each entry by identity.
	 */
	public class DeviceEntry
	{
		private MidiDevice	device;

		public DeviceEntry(final MidiDevice inDevice) {
			this.device	= inDevice;
			Set<MidiClientDevice.EndpointApi> oEndpoints = new HashSet<MidiClientDevice.EndpointApi>();
			Set<MidiClientDevice.EndpointApi> iEndpoints = new HashSet<MidiClientDevice.EndpointApi>();
			for (int i = 0 ; i < getInfo().getOutputPortCount() ; i++) {
				oEndpoints.add(new OutputEndpoint(i));
			}
			for (int i = 0 ; i < getInfo().getInputPortCount() ; i++) {
				iEndpoints.add(new InputEndpoint(i));
			}
			// Registering here makes the endpoints reachable through the DriverApi lookups as soon
			// as the entry is constructed, before it is added to devices.
			outputEndpointsByDevice.put(this, oEndpoints);
			inputEndpointsByDevice.put(this, iEndpoints);
		}

		/**
		 * Errors on closing are dropped; callers close the endpoints separately before this.
		 */
		public void close() {
			try {
				device.close();
			}
			catch (IOException ignored) {
			}
		}

		public MidiDeviceInfo getInfo() {
			return device.getInfo();
		}

		/**
		 * Appends a 1-based suffix only when the device has more than one output port: port 0 of a
		 * two-output device named Keys gives Keys #1, while a single-output device gives plain
		 * Keys. The output port count decides this for both endpoint kinds.
		 */
		public String getPortName(int port) {
			String result = getDeviceName();
			if (getInfo().getOutputPortCount() > 1) {
				result	= result + " #" + String.valueOf(port+1);
			}
			return result;
		}

		/**
		 * For Bluetooth this is the remote device's address, the same for every port;
		 * closeBluetoothDevice compares it against port 0's value. Other devices return the port
		 * name.
		 */
		public String getEndpointIdentifier(int port) {
			MidiDeviceInfo info = getInfo();
			if (info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) {
				BluetoothDevice bd = (BluetoothDevice)info.getProperties().get("bluetooth_device");
				return bd.getAddress();
			}
			else {
				return getPortName(port);
			}
		}

		/**
		 * Bluetooth devices store their name under name and others under product; Bundle.getString
		 * gives null when that key is absent.
		 */
		public String getDeviceName() {
			MidiDeviceInfo info = getInfo();
			return getInfo().getProperties().getString((info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH)? "name" : "product");
		}

		/**
		 * Builds the base of an endpoint UID. For Bluetooth it is the address plus :BLE, ignoring
		 * port. Otherwise it is port:name:type; for example, port 1 of a device named Keys with
		 * type value 1 gives 1:Keys:1.
		 */
		public String getDeviceUid(int port) {
			MidiDeviceInfo info = getInfo();
			if (info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) {
				BluetoothDevice bd = (BluetoothDevice)info.getProperties().get("bluetooth_device");
				return bd.getAddress() + ":BLE";
			}
			else {
				return String.valueOf(port) + ':' + getDeviceName() + ':' + String.valueOf(info.getType());
			}
		}

		/**
		 * Sends bytes from the app to the device through a MidiInputPort opened by open(); send
		 * and close do nothing until then.
		 */
		class InputEndpoint implements MidiClientDevice.EndpointApi {
			private MidiInputPort	inputPort	= null;
			private int				portIndex	= 0;
			private String			uid			= null;

			public InputEndpoint(final int port) {
				this.portIndex	= port;
				// The :0 suffix marks input endpoints and :1 marks output endpoints, so the two
				// UIDs for the same port differ.
				this.uid		= getDeviceUid(port) + ":0";
			}

			@Override
			public void open() {
				if (inputPort == null) {
					// If openInputPort returns null, inputPort stays null and the next open tries
					// again.
					inputPort	= device.openInputPort(portIndex);
				}
			}
			@Override
			public void send(byte[] message) {
				if (inputPort != null) {
					try {
						// Sends the whole array in one call; an IOException is dropped, so a
						// failed send is silent.
						inputPort.send(message, 0, message.length);
					}
					catch (IOException ignored) {
					}
				}
			}
			@Override
			public void close() {
				if (inputPort != null) {
					try {
						inputPort.close();
					}
					catch (IOException ignored) {
					}
					// Clearing the reference lets a later open reopen the port.
					inputPort = null;
				}
			}
			/**
			 * Builds a fresh map on each call; the find methods and broadcastEndpointsRemoved read
			 * its MIDIEndpointUIDKey.
			 */
			@Override
			public HashMap<String, Object> getProperties() {
				HashMap<String, Object> result = new HashMap<String, Object>();
				result.put("MIDIDeviceNameKey", getDeviceName());
				result.put("MIDIEntityNameKey", getPortName(portIndex));
				result.put("MIDIEndpointUIDKey", this.uid);
				result.put("MIDIEndpointIndexKey", getEndpointIdentifier(portIndex));
				return result;
			}
		}

		/**
		 * Receives the bytes the device sends, through the receiver connected in open(), and
		 * rebuilds them into whole MIDI messages before broadcasting each under this endpoint's
		 * UID.
		 */
		class OutputEndpoint implements MidiClientDevice.EndpointApi {
			private MidiOutputPort                  outputPort          = null;
			private int									portIndex			= 0;
			private String								uid					= null;

			/**
			 * Holds the last channel status seen; 1 means inside a SysEx and 0 means none. Channel
			 * statuses are negative as Java bytes, so a value above 0 can only mean SysEx.
			 */
			private byte								runningStatus		= 0;
			private int									sysexLength			= 0;
			/**
			 * Holds at most 512 bytes: F0, up to 510 data bytes, then F7. Any extra data bytes are
			 * dropped by the check in the default case.
			 */
			private byte[]								sysexBuffer			= new byte[512];
			/**
			 * A message whose data bytes have not all come yet; the next callback completes it.
			 */
			private byte[]								incomplete			= new byte[0];

			public OutputEndpoint(final int port) {
				this.portIndex	= port;
				this.uid		= getDeviceUid(port) + ":1";
			}

			/**
			 * The output port calls this with a slice of msg. Each loop pass takes one message,
			 * advancing offset and reducing count until the slice is used up.
			 */
			private final MidiReceiver	receiver	= new MidiReceiver() {
				public void onSend(byte[] msg, int offset, int count, long timestamp) {

					// A message cut short by the previous callback is put in front, so it is
					// parsed from its start again. For example, held 90 3C plus new bytes 64 80
					// gives 90 3C 64 80 with count 4.
					if (incomplete.length > 0) {
						byte[] joined	= Arrays.copyOf(incomplete, incomplete.length + count);
						System.arraycopy(msg, offset, joined, incomplete.length, count);
						msg			= joined;
						offset		= 0;
						count		= joined.length;
						incomplete	= new byte[0];
					}
					while (count > 0) {
						int start = offset;
						int parseCount;
						byte status;
						// A set top bit marks a status byte, which is consumed here; its data
						// bytes then start at offset.
						if ((msg[offset] & 0x80) != 0) {
							status = msg[offset];
							offset++;
							count--;
						}
						else {
							// A data byte reuses runningStatus: a channel status repeats that
							// message; 0 or 1 falls to the default case below, where the byte is
							// dropped (0) or added to the SysEx (1).
							status = runningStatus;
						}

						// parseCount is the full message length including the status byte: 3 for
						// note off, note on, poly pressure, control change and pitch bend, and 2
						// for program change and channel pressure.
						switch(status & 0xf0) {
							case 0x80:
							case 0x90:
							case 0xa0:
							case 0xb0:
							case 0xe0: {
								runningStatus = status;
								parseCount = 3;
								break;
							}
							case 0xc0:
							case 0xd0: {
								runningStatus = status;
								parseCount = 2;
								break;
							}
							case 0xf0: {
								// System messages, other than SysEx start and end, leave
								// runningStatus unchanged.
								switch (status & 0xff) {
									case 0xf0: {
										// After F0, runningStatus 1 sends the following data bytes
										// to the SysEx buffer.
										runningStatus	= 1;
										parseCount		= 0;
										break;
									}
									case 0xf7: {
										runningStatus	= 0;
										parseCount		= 0;
										break;
									}
									case 0xf1:
									case 0xf3: {
										parseCount = 2;
										break;
									}
									case 0xf2: {
										parseCount = 3;
										break;
									}
									// These single-byte messages are broadcast on their own, even
									// between SysEx data bytes, and the SysEx continues after
									// them.
									case 0xf6:
									case 0xfa:
									case 0xfb:
									case 0xfc:
									case 0xff: {
										parseCount = 1;
										break;
									}
									// Undefined system bytes, clock (F8) and active sensing (FE)
									// have already been consumed, so continuing moves on to the
									// next byte.
									default: {
										// other system bytes are skipped
										continue;
									}
								}
								break;
							}
							default: {
								parseCount = 0;
								break;
							}
						}
						// A message of length n needs n - 1 more bytes. For example, 90 3C with
						// count 1 left after the status gives 1 < 2, so it is held. For parseCount
						// 0 or 1 the test never holds, because count is never negative.
						if (count < parseCount - 1) {
							// The data bytes come in the next callback; the message waits for them.
							incomplete = Arrays.copyOfRange(msg, start, offset + count);
							// Nothing is lost by leaving the loop: the held bytes run from start
							// to the end of the slice.
							break;
						}
						if (parseCount > 0) {
							byte[] message	= new byte[parseCount];

							// The status is written even when it is a reused running status, so
							// every broadcast message begins with its status byte.
							message[0]	= status;
							// The data bytes are all within this buffer, as checked above.
							if (parseCount > 1) {
								message[1]	= msg[offset];
								offset++;
								count--;
							}
							if (parseCount > 2) {
								message[2]	= msg[offset];
								offset++;
								count--;
							}

							// Broadcast on the thread that calls onSend; the timestamp is still in
							// nanoseconds here.
							getDeviceEntry().getDriver().broadcastInput(uid, message, timestamp);
						}
						else {
							switch (status & 0xff) {
								case 0xf0: {
									// A new F0 discards any unfinished SysEx and restarts the
									// buffer with F0.
									sysexLength			= 0;
									sysexBuffer[sysexLength++]	= status;
									break;
								}
								case 0xf7: {
									// An F7 with no open SysEx is ignored, because sysexLength is
									// then 0.
									if (sysexLength > 0) {
										sysexBuffer[sysexLength++]	= (byte)0xf7;

										byte[] newMessage	= new byte[sysexLength];
										System.arraycopy(sysexBuffer, 0, newMessage, 0, sysexLength);
										sysexLength			= 0;

										getDeviceEntry().getDriver().broadcastInput(uid, newMessage, timestamp);
									}
									break;
								}
								default: {
									// Here status is the reused runningStatus, 0 or 1. The data
									// byte is always consumed but is stored only while a SysEx is
									// open and room remains for the closing F7.
									if (runningStatus > 0 && sysexLength < sysexBuffer.length - 1) {
										sysexBuffer[sysexLength++]	= msg[offset];
									}
									offset++;
									count--;
									break;
								}
							}
						}
					}
				}
			};

			/**
			 * Opening connects the receiver. If openOutputPort returns null, the endpoint stays
			 * closed and a later open tries again.
			 */
			public void open() {
				if (outputPort == null) {
					outputPort	= device.openOutputPort(portIndex);
					if (outputPort != null) {
						outputPort.connect(receiver);
					}
				}
			}

			@Override
			public void send(byte[] message) {
			}

			@Override
			public void close() {
				if (outputPort != null) {
					outputPort.disconnect(receiver);
					try {
						outputPort.close();
					}
					catch (IOException ignored) {
					}
					outputPort		= null;
					// The parser state is reset so a reopened port starts with no stale running
					// status, partial SysEx or held fragment.
					runningStatus	= 0;
					sysexLength		= 0;
					incomplete		= new byte[0];
				}
			}

			@Override
			public HashMap<String, Object> getProperties() {
				HashMap<String, Object> result = new HashMap<String, Object>();
				result.put("MIDIDeviceNameKey", getDeviceName());
				result.put("MIDIEntityNameKey", getPortName(portIndex));
				result.put("MIDIEndpointUIDKey", this.uid);
				result.put("MIDIEndpointIndexKey", getEndpointIdentifier(portIndex));
				return result;
			}

			/**
			 * Lets the anonymous receiver reach the driver through getDriver.
			 */
			final DeviceEntry getDeviceEntry() {
				return DeviceEntry.this;
			}
		}

		final MIDIDriver getDriver() {
			return MIDIDriver.this;
		}
	}

	/**
	 * Opens asynchronously; deviceOpenedListener receives the result on the main thread, adds the
	 * entry and broadcasts MIDIServer.ADD.
	 */
	public void connectBluetoothDevice(BluetoothDevice device) {
		midiManager.openBluetoothDevice(device, deviceOpenedListener, new Handler(Looper.getMainLooper()));
	}

	/**
	 * Runs the same removal path as a system removal, through deviceCallback, for the first
	 * Bluetooth entry whose address matches; an unknown address does nothing.
	 */
	public void closeBluetoothDevice(String address) {
		for(DeviceEntry entry : devices) {
			if(entry.getInfo().getType() == MidiDeviceInfo.TYPE_BLUETOOTH && entry.getEndpointIdentifier(0).equals(address)) {
				deviceCallback.onDeviceRemoved(entry.getInfo());
				// The break is needed: onDeviceRemoved has just removed from devices, so
				// continuing this for-each would iterate a modified set.
				break;
			}
		}
	}

	@Override
	public void reset() {}

	/**
	 * Maps each device entry to its endpoints. The DeviceEntry constructor fills both maps, and
	 * removal takes the entry out of both.
	 */
	private Map<DeviceEntry, Set<MidiClientDevice.EndpointApi>> outputEndpointsByDevice;
	private Map<DeviceEntry, Set<MidiClientDevice.EndpointApi>> inputEndpointsByDevice;

	@Override
	public MidiClientDevice.EndpointApi findInputEndpoint(HashMap<String, Object> properties) {
		String uid = properties.get("MIDIEndpointUIDKey").toString();
		for (Set<MidiClientDevice.EndpointApi> endpoints : inputEndpointsByDevice.values()) {
			if(endpoints == null) continue;
			for(MidiClientDevice.EndpointApi e : endpoints) {
				if(e != null && uid.equals(e.getProperties().get("MIDIEndpointUIDKey"))) {
					return e;
				}
			}
		}
		return null;
	}

	@Override
	public synchronized ArrayList<HashMap<String, Object>> getInputEndpointInfos() {
		ArrayList<HashMap<String, Object>> result = new ArrayList<>();
		for (Set<MidiClientDevice.EndpointApi> endpoints : inputEndpointsByDevice.values()) {
			if (endpoints == null) continue;
			for (MidiClientDevice.EndpointApi e : endpoints) {
				if (e == null) continue;
				result.add(e.getProperties());
			}
		}
		return result;
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public Set<MidiClientDevice.EndpointApi> getInputEndpoints() {
		Set<MidiClientDevice.EndpointApi> result = new HashSet<>();
		for(Set<MidiClientDevice.EndpointApi> endpoints : inputEndpointsByDevice.values()) {
			if(endpoints == null) continue;
			result.addAll(endpoints);
		}
		return result;
	}

	@Override
	public synchronized ArrayList<HashMap<String, Object>> getOutputEndpointInfos() {
		ArrayList<HashMap<String, Object>> result = new ArrayList<>();
		for(Set<MidiClientDevice.EndpointApi> endpoints : outputEndpointsByDevice.values()) {
			if(endpoints == null) continue;
			for(MidiClientDevice.EndpointApi e : endpoints) {
				if(e == null) continue;
				result.add(e.getProperties());
			}

		}
		return result;
	}

	@Override
	public Set<MidiClientDevice.EndpointApi> getOutputEndpoints() {
		Set<MidiClientDevice.EndpointApi> result = new HashSet<>();
		for (Set<MidiClientDevice.EndpointApi> endpoints : outputEndpointsByDevice.values()) {
			if (endpoints == null) continue;
			result.addAll(endpoints);
		}
		return result;
	}

	@Override
	public MidiClientDevice.EndpointApi findOutputEndpoint(HashMap<String, Object> properties) {
		String uid = properties.get("MIDIEndpointUIDKey").toString();
		for(Set<MidiClientDevice.EndpointApi> endpoints : outputEndpointsByDevice.values()) {
			if(endpoints == null) continue;
			for(MidiClientDevice.EndpointApi e : endpoints) {
				if(e != null && uid.equals(e.getProperties().get("MIDIEndpointUIDKey"))) {
					return e;
				}
			}

		}
		return null;
	}

	/**
	 * Registered in onCreate with a main-looper Handler, so add and remove calls run on the main
	 * thread.
	 */
	private final MidiManager.DeviceCallback deviceCallback = new MidiManager.DeviceCallback() {
		@Override
		public void onDeviceAdded(MidiDeviceInfo deviceInfo)
		{
			// This only starts an open; deviceOpenedListener creates the entry later.
			openDevice(deviceInfo);
		}
		@Override
		public void onDeviceRemoved(MidiDeviceInfo deviceInfo)
		{
			for(DeviceEntry entry : devices) {
				// Matches by MidiDeviceInfo equality, the same test onDeviceOpened uses to reject
				// duplicates.
				if(entry != null && entry.getInfo().equals(deviceInfo)) {
					// The sets are taken before removal so their UIDs can still be broadcast after
					// the endpoints and device are closed.
					Set<MidiClientDevice.EndpointApi> outputEndpoints = outputEndpointsByDevice.get(entry);
					Set<MidiClientDevice.EndpointApi> inputEndpoints = inputEndpointsByDevice.get(entry);

					if(outputEndpoints != null) {
						for (MidiClientDevice.EndpointApi e : outputEndpoints) {
							if(e == null) continue;
							e.close();
						}
					}

					if(inputEndpoints != null) {
						for (MidiClientDevice.EndpointApi e : inputEndpoints) {
							if(e == null) continue;
							e.close();
						}
					}

					entry.close();
					outputEndpointsByDevice.remove(entry);
					inputEndpointsByDevice.remove(entry);
					devices.remove(entry);
					broadcastEndpointsRemoved(outputEndpoints, inputEndpoints);
					// Stops right after devices.remove, since continuing would iterate the set
					// that was just changed.
					break;
				}
			}
		}
	};

	/**
	 * The intent carries no extras; the new endpoints are read through the endpoint list methods.
	 */
	private void broadcastDeviceAdded() {
		Intent intent	= new Intent("MIDIServer.ADD");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Sends up to three intents: output endpoint UIDs under MIDIServer.REMOVE_IN, input endpoint
	 * UIDs under MIDIServer.REMOVE_OOT, each as a uids string array, then always a plain
	 * MIDIServer.REMOVE. The HashSet merges equal UIDs, so two output ports on one Bluetooth
	 * device give a single address:BLE:1.
	 */
	private void broadcastEndpointsRemoved(Set<MidiClientDevice.EndpointApi> outputEndpoints, Set<MidiClientDevice.EndpointApi> inputEndpoints) {
		if(outputEndpoints != null) {
			Intent intent	= new Intent("MIDIServer.REMOVE_IN");

			Set<String> uids = new HashSet<>();
			for(MidiClientDevice.EndpointApi e : outputEndpoints) {
				uids.add(e.getProperties().get("MIDIEndpointUIDKey").toString());
			}
			String[] dst = new String[uids.size()];
			uids.toArray(dst);
			intent.putExtra("uids", dst);

			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		if(inputEndpoints != null) {
			Intent intent	= new Intent("MIDIServer.REMOVE_OOT");

			Set<String> uids = new HashSet<>();
			for(MidiClientDevice.EndpointApi e : inputEndpoints) {
				uids.add(e.getProperties().get("MIDIEndpointUIDKey").toString());
			}
			String[] dst = new String[uids.size()];
			uids.toArray(dst);
			intent.putExtra("uids", dst);

			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		Intent intent = new Intent("MIDIServer.REMOVE");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastInput(String uid, byte[] message, long timestamp) {
		// MidiReceiver timestamps are in nanoseconds; dividing by 1000 * 1000 gives milliseconds,
		// so 2500000000 becomes 2500.
		long msec		= timestamp / (1000 * 1000);
		Intent intent	= new Intent("MIDIServer.INPUT");
		intent.putExtra("uid", uid);
		intent.putExtra("data", message);
		intent.putExtra("msec", msec);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Shared by the Bluetooth and non-Bluetooth open paths; a null device means the open failed,
	 * and it is ignored.
	 */
	private final MidiManager.OnDeviceOpenedListener deviceOpenedListener = new MidiManager.OnDeviceOpenedListener() {
		@Override
		public void onDeviceOpened(MidiDevice device)
		{
			if (device != null) {
				// The device is skipped if an entry with equal info already exists, so repeated
				// opens do not create duplicate entries or broadcasts; the extra MidiDevice is closed,
				// since an open one keeps the device (and a Bluetooth link) open.
				for(DeviceEntry entry : devices) {
					if(entry.getInfo().equals(device.getInfo())) {
						try {
							device.close();
						}
						catch (IOException ignored) {
						}
						return;
					}
				}
				// The DeviceEntry constructor registers the endpoints before the broadcast, so
				// anything reacting to ADD already finds them.
				devices.add(new DeviceEntry(device));
				broadcastDeviceAdded();
			}
		}
	};

	/**
	 * Bluetooth devices are opened through openBluetoothDevice, using the BluetoothDevice stored
	 * in the info's properties; all others go through openDevice. Either way the result reaches
	 * deviceOpenedListener.
	 */
	private void openDevice(MidiDeviceInfo deviceInfo)
	{
		if (deviceInfo.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) {
			BluetoothDevice bluetoothDevice = (BluetoothDevice) deviceInfo.getProperties().get(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
			midiManager.openBluetoothDevice(bluetoothDevice, deviceOpenedListener, new Handler(Looper.getMainLooper()));
		} else {
			midiManager.openDevice(deviceInfo, deviceOpenedListener, new Handler(Looper.getMainLooper()));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		// The collections are created before the callback is registered and devices are opened,
		// because those paths use them at once.
		this.midiManager = (MidiManager)getSystemService(MIDI_SERVICE);
		this.devices = new HashSet<DeviceEntry>();
		this.outputEndpointsByDevice = new HashMap<>();
		this.inputEndpointsByDevice = new HashMap<>();
		this.midiManager.registerDeviceCallback(deviceCallback, new Handler(Looper.getMainLooper()));

		// Opens the devices already present; devices that appear later arrive through
		// onDeviceAdded.
		MidiDeviceInfo[] infos = midiManager.getDevices();
		for (int i = 0; i < infos.length; i++) {
			openDevice(infos[i]);
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering first stops add and remove calls from changing the maps during teardown.
		this.midiManager.unregisterDeviceCallback(deviceCallback);

		// Endpoints are closed before their devices, in the same order as onDeviceRemoved.
		for(Set<MidiClientDevice.EndpointApi> endpoints : outputEndpointsByDevice.values()) {
			if(endpoints == null) continue;
			for(MidiClientDevice.EndpointApi e : endpoints) {
				if(e != null) e.close();
			}
		}
		outputEndpointsByDevice.clear();

		for(Set<MidiClientDevice.EndpointApi> endpoints : inputEndpointsByDevice.values()) {
			if(endpoints == null) continue;
			for(MidiClientDevice.EndpointApi e : endpoints) {
				if(e != null) e.close();
			}
		}
		inputEndpointsByDevice.clear();

		for(DeviceEntry entry : devices) {
			entry.close();
		}
		devices.clear();
	}

}
