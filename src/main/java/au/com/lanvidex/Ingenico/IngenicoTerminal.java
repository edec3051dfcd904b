package au.com.lanvidex.Ingenico;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import au.com.lanvidex.posterminal.MainActivity;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Device, connection and activity are static, so each new instance replaces the device and
 * activity for all instances; the connection is opened once, with ingenico_serial. Parser state
 * is per instance, and because ingenico_serial is created only once, reads go to the callback of
 * the instance that first connected.
 */
public class IngenicoTerminal {
    private static MainActivity main_act;
    private static UsbManager manager = null;
    private static String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private static UsbSerialDevice ingenico_serial = null;
    private static UsbDevice ingenico_reader = null;
    private static UsbDeviceConnection connection = null;
    public static boolean isActive = false;

    private static int port_speed = 38400;

    private boolean start_found = false;
    private boolean end_found = false;
    List<Byte> packet  = new ArrayList<>();

    private int crc_qty = 0;
    private boolean should_ack = false;


    public IngenicoTerminal(AppCompatActivity activity) {
        main_act = (MainActivity) activity;
        manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> list = manager.getDeviceList();
        Iterator<UsbDevice> it = list.values().iterator();
        while (it.hasNext()) {
            UsbDevice d = it.next();
            // If both listed devices are attached, the last one iterated wins, together with its
            // baud rate.
            if (d.getProductId() == 0x0028 && d.getVendorId() == 0x079B) {
                ingenico_reader = d;
                port_speed = 38400;
            }
            else if (d.getProductId() == 0x0052 && d.getVendorId() == 0x0B00) {
                ingenico_reader = d;
                port_speed = 19200;
            }
        }

        if (ingenico_reader != null) {
            //Ingenico reader found, check permission and make serial connection
            if (!manager.hasPermission(ingenico_reader)) {
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                main_act.registerReceiver(mReceiver, filter);
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION), 0);
                manager.requestPermission(ingenico_reader, mPermissionIntent);
            }
            else
            {
                MakeConnection();
            }



        }


    }

    public void MakeConnection()
    {
        if (ingenico_serial == null) connection = manager.openDevice(ingenico_reader);
        if (connection != null) {
            UsbSerialDevice.isSupported(ingenico_reader);
            // The serial device is configured and given its read callback only once per process.
            // Later calls keep its connection.
            if (ingenico_serial == null) {
                ingenico_serial = UsbSerialDevice.createUsbSerialDevice(ingenico_reader, connection);
                ingenico_serial.open();
                ingenico_serial.setBaudRate(port_speed);
                ingenico_serial.setDataBits(UsbSerialInterface.DATA_BITS_8);
                ingenico_serial.setParity(UsbSerialInterface.PARITY_NONE);
                ingenico_serial.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                ingenico_serial.setStopBits(UsbSerialInterface.STOP_BITS_1);
                // The callback is attached before get_info writes, so the reply to that request
                // reaches the parser.
                ingenico_serial.read(IngenicoCallback);
                get_info();
            }
        }
        else
        {
            Toast.makeText(main_act, "Ingenico reader found, failed to open", Toast.LENGTH_LONG).show();
        }
    }

    private UsbSerialInterface.UsbReadCallback IngenicoCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {
    /*This function will be called when packet from reader would come
Note! Usually not full packet going to be transmit. So in loop looking for START of packet
then read data, checking ETX symbol and CRC sum. In that case can be many packets in one buffer
and the end of buffer can have the begin of the next
Each time we get data - start to fill array, and when got right CRC - process it
             */

            int len = data.length;
            // Bytes accumulate in packet across calls. An STX starts a new packet unless a
            // complete one is pending. After ETX, the next two bytes are taken as check bytes, and
            // the packet is processed as soon as the second of them arrives.
            for(int i = 0; i < len; i++) {
                //looking for begin of packet
                if (data[i] == IngenicoProt.STX)
                    if (!start_found || !end_found) {
                        packet.clear();
                        start_found = true;
                    }

                if (start_found && end_found) {

                    // Any byte seen after an ETX in this call causes one ACK to be written at the
                    // end of the call.
                    should_ack = true;
                    packet.add(data[i]);
                    if (++crc_qty >= 2) {
                        start_found = false;
                        end_found = false;
                        byte[] bytes2 = new byte[packet.size()];
                        for (int jj = 0; jj < packet.size(); jj++)
                            bytes2[jj] = packet.get(jj);
                        IngenicoProt ingenicoProt = new IngenicoProt();
                        List<String> response = ingenicoProt.process_packet(bytes2, bytes2.length);
                        String resp = "";
                        for (String s : response)
                            resp += s + "\n";


                        // This is sent even when nothing passed the check. resp is then empty and
                        // the handler matches nothing.
                        Message m = mHandler.obtainMessage(1, resp);
                        m.sendToTarget();
                        //This mean it was answer from PinPad
                        if (response.size() > 0) {
                            // The toast appears only for the first valid answer, because isActive
                            // never goes back to false here.
                            if (!isActive) {
                                mHandler.obtainMessage(2, "Bank terminal connected").sendToTarget();

                            }
                            isActive = true;
                        }
                        crc_qty = 0;
                    }
                    continue;

                }
                packet.add(data[i]);

                // The size check stops an ETX within the first two bytes of a packet from ending
                // it.
                if (start_found && packet.size() > 2&& data[i] == IngenicoProt.ETX)
                    end_found = true;
            }
            if (should_ack) {
                String ack = "06 02 00 03 78 30 30 03 0D 1B";
                byte[] b = CRC16.StringToByteArray(ack);
                ingenico_serial.write(b);
                should_ack = false;
            }
        }
    };

    /**
     * Bound to the main looper, so activity calls and Toasts run on the UI thread, whichever
     * thread posts the message.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {

            if (inputMessage.what == 1) {
                String from_device = (String) inputMessage.obj;

                // The substrings are tested in this order, so text holding several markers
                // triggers only the first match.
                if (from_device.contains("PRESENT CARD"))
                    main_act.showPresentCardDialog(main_act);
                else if (from_device.contains("S02APPROVED"))
                    main_act.paymentApproved();
                else if (from_device.contains("S02DECLINED"))
                    main_act.paymentDeclined(from_device);
            }
            else if (inputMessage.what == 2)
            {
                Toast.makeText(main_act, (String) inputMessage.obj, Toast.LENGTH_LONG).show();
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        MakeConnection();
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
                synchronized (this) {
                    Iterator<UsbDevice> it = manager.getDeviceList().values().iterator();

                    while (it.hasNext()) {
                        it.next();
                    }
                }
            }
            // This runs for every broadcast, so the receiver is removed after the first one,
            // whether or not permission was granted.
            main_act.unregisterReceiver(mReceiver);
        }
    };

    /**
     * Requires a successful MakeConnection first, because ingenico_serial is null until then.
     */
    public void start_payment(double sum)
    {
        byte[] trans_bytes = IngenicoProt.DoTransaction(sum);
        ingenico_serial.write(trans_bytes);
    }

    public void cancel_transaction()
    {
        String cancel = "02 00 09 45 31 30 30 30 30 30 30 30 03 BC C3";
        byte[] b = CRC16.StringToByteArray(cancel);
        ingenico_serial.write(b);
    }


    public void get_info()
    {
        String info = "02 00 03 4B 30 32 03 82 41";
        byte[] b = CRC16.StringToByteArray(info);
        ingenico_serial.write(b);
    }
}
