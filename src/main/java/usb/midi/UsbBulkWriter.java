/*
 * Sends byte arrays to a USB endpoint on a background thread. Callers post a byte[] as Message.obj
 * to the handler from getHandler. handleMessage appends it to pendingData and interrupts the
 * TransferThread. That thread takes one array per loop, splits it into packets of the endpoint's
 * maximum size and submits each through one reused UsbRequest, waiting on requestWait before the
 * next. The thread starts in the constructor and ends through stopTransfers; pendingData is shared
 * by both threads and guarded by its own monitor.
 */
package usb.midi;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public final class UsbBulkWriter {
    private final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;
    private TransferThread transferThread = null;
    /**
     * Arrays waiting to be sent, oldest first. Every access locks this queue, since the handler
     * thread adds to it and the transfer thread polls it.
     */
    private final Queue<byte[]> pendingData = new LinkedList<byte[]>();
    /**
     * Queue size the transfer thread saw just before its last poll; zero makes it sleep before it
     * looks again.
     */
    private int pendingCount = 0;
    /**
     * Runs on the Looper of the thread that constructs the writer, so that thread needs one.
     * Messages whose obj is not a byte[] are left unhandled.
     */
    private final Handler callbackHandler = new Handler(new Handler.Callback(){

        @Override
        public synchronized boolean handleMessage(Message message) {
            Object object = message.obj;
            if (!(object instanceof byte[])) {
                return false;
            }
            byte[] data = (byte[])object;
            synchronized (pendingData) {
                pendingData.add(data);
            }
            // The interrupt cuts short the transfer thread's idle sleep, so new data goes out
            // without waiting up to 100 ms.
            if (transferThread != null && transferThread.running) {
                transferThread.interrupt();
            }
            return true;
        }
    });

    public UsbBulkWriter(UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEndpoint) {
        this.connection = usbDeviceConnection;
        this.endpoint = usbEndpoint;
        this.transferThread = new TransferThread();
        this.transferThread.start();
    }

    public Handler getHandler() {
        return this.callbackHandler;
    }

    public void stopTransfers() {
        if (this.transferThread == null) {
            return;
        }
        this.transferThread.running = false;
        this.interruptTransfers();
        // requestWait ignores the interrupt; a transfer still pending is cancelled, so that
        // requestWait returns it.
        if (this.transferThread.request != null) {
            this.transferThread.request.cancel();
        }
        // Polls instead of joining and swallows interrupts, so the method returns only after run
        // has closed the request.
        while (this.transferThread.isAlive()) {
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException interruptedException) {}
        }
        this.transferThread = null;
    }

    public void interruptTransfers() {
        // Clearing paused first lets the thread leave its one-second sleep loop once the interrupt
        // wakes it.
        this.transferThread.paused = false;
        this.transferThread.interrupt();
    }

    private final class TransferThread
    extends Thread {
        private final int maxPacketSize;
        private final byte[] buffer;
        private int bufferLength;
        private byte[] currentData;
        private int currentLength;
        /**
         * Created on the first data and reused for every packet; run closes it when the loop ends.
         * It is volatile because stopTransfers reads it from another thread to cancel it.
         */
        private volatile UsbRequest request;
        volatile boolean paused;
        volatile boolean running;

        TransferThread() {
            this.maxPacketSize = UsbBulkWriter.this.endpoint.getMaxPacketSize();
            this.buffer = new byte[this.maxPacketSize];
            this.bufferLength = 0;
            this.currentData = null;
            this.currentLength = 0;
            this.request = null;
            this.paused = false;
            this.running = true;
        }

        @Override
        public void run() {
            // Each pass sends at most one queued array, then decides whether to sleep.
            while (this.running) {
                this.currentData = null;
                synchronized (UsbBulkWriter.this.pendingData) {
                    UsbBulkWriter.this.pendingCount = UsbBulkWriter.this.pendingData.size();
                    if (UsbBulkWriter.this.pendingCount > 0) {
                        this.currentData = UsbBulkWriter.this.pendingData.poll();
                    }
                }
                if (this.currentData != null) {
                    this.currentLength = this.currentData.length;
                    if (this.request == null) {
                        this.request = new UsbRequest();
                        this.request.initialize(UsbBulkWriter.this.connection, UsbBulkWriter.this.endpoint);
                    }
                    int offset = 0;
                    // Sends the data in chunks of at most one packet each.
                    while (offset < this.currentLength) {
                        // For the last chunk, a length of 100 with 64-byte packets gives 64 bytes
                        // and then 100 % 64 = 36 bytes; a length of 128 gives two full packets.
                        if (this.currentLength < offset + this.maxPacketSize) {
                            this.bufferLength = this.currentLength % this.maxPacketSize;
                        } else {
                            this.bufferLength = this.maxPacketSize;
                        }
                        // The one buffer is reused; it is overwritten only after requestWait has
                        // returned the previous chunk's request.
                        System.arraycopy(this.currentData, offset, this.buffer, 0, this.bufferLength);
                        // From Android O the ByteBuffer's limit sets the transfer length; before
                        // that, the length is passed separately.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            while (this.running && !this.request.queue(ByteBuffer.wrap(this.buffer, 0, this.bufferLength))) {
                            }
                        } else {
                            while (this.running && !this.request.queue(ByteBuffer.wrap(this.buffer), this.bufferLength)) {
                            }
                        }
                        // Waits until this request completes; a stop ends the wait even if the
                        // transfer has not finished, since stopTransfers cancels it.
                        while (this.running && !this.request.equals(UsbBulkWriter.this.connection.requestWait())) {
                        }
                        offset += this.maxPacketSize;
                    }
                }
                long sleepMillis = 0L;
                boolean woken;
                // Waits briefly when the queue was empty; keeps waiting while paused.
                if (UsbBulkWriter.this.pendingCount == 0 && !Thread.interrupted()) {
                    sleepMillis = 100L;
                    woken = false;
                } else {
                    woken = true;
                }
                // Leaves once a sleep ends or is interrupted, unless paused is set; while paused,
                // it keeps sleeping in one-second steps.
                while (true) {
                    if (woken) {
                        if (this.paused) {
                            sleepMillis = 1000L;
                            woken = false;
                            continue;
                        }
                        break;
                    }
                    try {
                        Thread.sleep(sleepMillis);
                        woken = true;
                    }
                    catch (InterruptedException interruptedException) {
                        woken = true;
                    }
                }
            }
            if (this.request != null) {
                this.request.close();
            }
        }
    }
}
