/*
 * Drives an ACS USB smart-card reader through the com.acs.smartcard Reader: it finds and opens the
 * reader, shows text on its LCD, and reads, writes and authenticates NFC tags with raw command
 * frames. The Reader, the USB device and the slot live in static fields, so every ACSReader shares
 * one connection. The constructor either starts the USB permission flow or reopens that shared
 * reader. After permission is granted, OpenTask opens the reader off the UI thread and sets
 * slotNum, which every later transmit and control call uses. Card-present state changes become
 * EXT_READER_TAG_DISCOVERED intents for the activity.
 */
package au.com.lanvidex.posterminal;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.acs.smartcard.CommunicationErrorException;
import com.acs.smartcard.Reader;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;

public class ACSReader
{

	/**
	 * The PendingIntent built in connect_usb and the receiver's filter must carry the same action
	 * string, or the permission reply is never seen.
	 */
	private final static String ACTION_USB_PERMISSION = "au.com.lanvidex.posterminal.USB_PERMISSION";
	private final static byte[] LCD_ON = { (byte) 0xff, 0x00, 0x64, (byte) 0xff, 0x00 };
	private final static byte[] LCD_OFF = { (byte) 0xff, 0x00, 0x64, 0x00, 0x00 };
	private final static byte[] FW_VERSION = { (byte) 0xff, 0x00, 0x48, 0x00, 0x00 };
	/**
	 * Prefix of an LCD text command; writeLCD appends a position byte, a length byte and the text
	 * bytes.
	 */
	private final static byte[] LCD_DISPLAY = { (byte) 0xff, 0x01, 0x68 };
	private final static byte[] GET_FW_Version = {(byte) 0xe0, 0x00, 0x00, 0x18,0x00};
	private final static byte[] CLEAR_LCD = {(byte) 0xff, 0x00, 0x60, 0x00, 0x00};
	private final static byte[] ENABLE_LED_CONTROL = {(byte) 0xff, 0x00, 0x43, (byte) 0xff, 0x00};
	private final static byte[] DISABLE_LED_CONTROL = {(byte) 0xff, 0x00, 0x43, 0x00, 0x00};
	public final static byte[] START_POLL = { (byte) 0xff, 0x00, 0x00, 0x00, 0x04, (byte)0xd4, 0x4a, 0x01, 0x00};
	public final static byte[] AUTH= { (byte) 0xff, 0x00, 0x00, 0x00, 0x04, (byte)0xd4, 0x42, 0x1a, 0x00, 0x10, 0x03};
	public final static byte[] HALT = { (byte) 0xff, 0x00, 0x00, 0x00, 0x03, (byte)0xd4, 0x44, 0x01};
	public final static byte[] WRITE_PAGE = { (byte) 0xff, 0x00, 0x00, 0x00, 0x09, (byte)0xd4, 0x40, 0x01,
						(byte)0xA2, 0x04, 0x00, 0x00, 0x00, 0x00};
	private final static String[] powerActionStrings = { "Power Down", "Cold Reset", "Warm Reset", };
	/**
	 * Slot passed to every transmit and control call: -1 after connect_usb, and 0 once OpenTask
	 * has found at least one slot.
	 */
	public int slotNum;
	/**
	 * Only devices with this vendor id are requested in connect_usb and opened by the permission
	 * receiver.
	 */
	private static int acs_vedor_id = 0x072F /*1839*/;

	public enum ACRcmd
	{
		LCD_ON, LCD_OFF, FW_VERSION,DISPLAY_TEXT,ENABLE_LED_CONTROL,DISABLE_LED_CONTROL;
	}

	private boolean busy = false;

	private UsbManager mManager;
	/**
	 * Static, so a later ACSReader reuses the reader opened by an earlier one; connect_usb
	 * replaces it with a new Reader.
	 */
	private static Reader mReader;
	private PendingIntent mPermissionIntent = null;
	private static UsbDevice usb_device = null;
	public static final String EXT_READER_TAG_DISCOVERED = "EXT_READER_TAG_DISCOVERED";

	/**
	 * Read only in Auth's status-2 branch to pick the protocol after a warm reset, with T1 tried
	 * before T0.
	 */
	public boolean T0Avaliable = false;
	public boolean T1Avaliable = false;
	/** Set by the constructor; a reader made by a reconnect gets it too. */
	private Reader.OnStateChangeListener stateListener;


	/**
	 * Opens the reader when permission is granted. After handling any one broadcast it unregisters
	 * itself, so it reacts once for each registration made by connect_usb.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action))
			{
				synchronized (this)
				{
					UsbDevice device = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// EXTRA_PERMISSION_GRANTED defaults to false, so a reply without it counts as
					// a refusal.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
					{
						if (device != null)
						{
							if (device.getVendorId() == acs_vedor_id)
								new OpenTask().execute(device);
						}
					}
				}
			}
			else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
			{
				synchronized (this)
				{
					HashMap<String, UsbDevice> usblist = mManager.getDeviceList();
					for (UsbDevice device : usblist.values())
					{
						if (mReader.isSupported(device))
						{
						}
					}

					UsbDevice device = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (device != null && device.equals(mReader.getDevice()))
					{
					}
				}
			}
			else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
			{
				UsbDevice device = intent
						.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			}

			MyActivity.appContext().unregisterReceiver( mReceiver );

		}
	};

	public double software_version = 0;
	public String software_ver = "";


	/**
	 * There are three cases. With no reader or device yet, it starts the permission flow. With a
	 * known but closed device, it reopens it in the background. With an open reader, only the
	 * listener is replaced.
	 */
	public ACSReader( final MyActivity activity)
	{
		if (mReader == null || usb_device == null ) {
			connect_usb(activity);
		}
		else if (!mReader.isOpened())
		{
			new OpenTask().execute(usb_device);
		}
		// mReader is non-null here on every path, because connect_usb creates it before asking for
		// permission. The listener is kept in stateListener so CmdTask can attach it to a reader
		// rebuilt after a communication error.
		mReader.setOnStateChangeListener(stateListener = new Reader.OnStateChangeListener() {
			@Override
			public void onStateChange(int slotNum, int prevState, int currState) {
				// Out-of-range states are clamped to CARD_UNKNOWN. Only CARD_PRESENT produces an
				// intent, and that intent is handed straight to activity.onNewIntent rather than
				// sent through the system.
				if (currState < Reader.CARD_UNKNOWN
						|| currState > Reader.CARD_SPECIFIC) {
					currState = Reader.CARD_UNKNOWN;
				}
				if( currState == Reader.CARD_PRESENT)
				{
					Intent intent = new Intent(EXT_READER_TAG_DISCOVERED);
					activity.onNewIntent(intent);
				}
			}
		});
	}

	private void connect_usb( final MyActivity activity)
	{
		slotNum = -1;
		mManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		mReader = new Reader( mManager);

		// FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the intent
		// it sends back.
		mPermissionIntent = PendingIntent.getBroadcast( activity, 0, new Intent(
				ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		HashMap<String, UsbDevice> devicemap;
		Collection<UsbDevice> usblist;
		devicemap = mManager.getDeviceList();
		usblist = devicemap.values();
		// Only the first matching device is requested; the answer arrives later through mReceiver.
		for(UsbDevice device:usblist)
		{
			if( device.getVendorId() == acs_vedor_id)
			{
				usb_device = device;
				mManager.requestPermission(usb_device, mPermissionIntent);
				break;
			}
		}
		// From Android O on, the receiver is registered as not exported, so other apps' broadcasts
		// do not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			MyActivity.appContext().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			MyActivity.appContext().registerReceiver(mReceiver, filter);
		}
	}


	/**
	 * Builds a read frame for the page given by offset; readPages sends it, and Auth reuses it for
	 * page 4.
	 */
	private byte[] readPageCMD(byte offset)
	{
		return new byte[]{ (byte) 0xff, 0x00, 0x00, 0x00, 0x05, (byte)0xd4,
				0x40, 0x01, 0x30, (byte)offset};
	}

	/**
	 * Returns the 16 bytes from resp[3] on, but only when resp[1] is 0x41 and resp[2] is 0; any
	 * other reply, or an empty one, throws. A reply shorter than 19 bytes makes the copy throw.
	 */
	public byte[] readPages( byte offset) throws Exception
	{
		byte[] cmd = readPageCMD( offset);
		byte ret[] = new byte[50];
		int received_bytes = mReader.transmit(slotNum, cmd, cmd.length, ret, ret.length);
		if (received_bytes > 0) {
			byte[] resp = getresp(ret, received_bytes);
			if (resp[1] == 0x41 && resp[2] == 0)
			{
				byte[] data = new byte[16];
				System.arraycopy(resp, 3, data, 0, data.length);
				return data;
			}
			else
			{
				throw new Exception("Reading error");
			}
		}
		throw new Exception("Reading error");
	}

	/**
	 * Sends exactly 4 bytes, placed at frame positions 10 to 13. pageOffset is cast to a byte, so
	 * 260 wraps to page 4. A reply with the wrong status throws, while a call that receives no
	 * bytes returns quietly.
	 */
	public void writePage( int pageOffset, byte data[] ) throws Exception
	{
		byte toTag[] = { (byte) 0xff, 0x00, 0x00, 0x00, 0x09, (byte) 0xd4, 0x40, 0x01,
				(byte) 0xa2, (byte)pageOffset, 0x00, 0x00, 0x00, 0x00 };
		if(data.length != 4)
			throw new Exception("Data length should be 4 bytes");
		System.arraycopy(data,0, toTag,10, 4);
		byte[] ret = new byte[50];
		int received_bytes = mReader.transmit(slotNum, toTag, toTag.length, ret, ret.length);
		if (received_bytes > 0) {
			byte[] resp = getresp(ret, received_bytes);
			if (resp[1] != 0x41 || resp[2] != 0)
			{
				throw new Exception("Transmition error");
			}
		}
	}


	/**
	 * Carries any exception from a task's background step to its result.
	 */
	private class readerResp
	{
		byte [] answ;
		Exception e;
	}

	private class OpenTask extends AsyncTask<UsbDevice, Void, readerResp>
	{

		@Override
		protected readerResp doInBackground(UsbDevice... params)
		{
			readerResp result = new readerResp();
			try
			{
				mReader.open(params[0]);
				// With no slots the task returns an empty result and slotNum keeps its old value.
				if(mReader.getNumSlots() <= 0)
				{
					return result;
				}
				slotNum = 0;

				byte[] ret = new byte[300];
				// The LCD is switched on and cleared before the version query; those replies are
				// ignored and the buffer is reused.
				mReader.control(slotNum, 3500, LCD_ON, LCD_ON.length, ret, ret.length);
				mReader.control(slotNum, 3500, CLEAR_LCD, CLEAR_LCD.length, ret, ret.length);

				mReader.control(slotNum, 3500, GET_FW_Version, GET_FW_Version.length, ret, ret.length);
				software_ver = "";
				// A reply that starts with 0xE1 holds the text length at ret[4] and the text from
				// ret[5]. The number is taken after the last "V", so text ending in "V2.1" gives
				// 2.1. If parsing fails, software_version keeps its earlier value.
				if( ret[0]== (byte)0xE1)
				{
					for( int i=0;i<ret[4];i++)
					{
						software_ver += (char) ret[i+5];
					}
					String vv[] = software_ver.split("V");
					if( vv.length > 1 )
					{
						try
						{
							software_version= Double.parseDouble(vv[vv.length-1]);
						}
						catch(Exception e)
						{
						}
					}
				}
			}
			catch (Exception e)
			{
				result.e = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(readerResp result)
		{
			if (result.e != null)
			{
				tMisc.CenteredToast("External reader open exception: " + result.e.getMessage(),
						tMisc.TOAST_LENGTH.LENGTH_LONG);
			}
			else
			{
				if (mReader.isOpened())
				{
					tMisc.CenteredToast(
							"External NFC reader connected: " + mReader.getReaderName() + " " + software_ver, tMisc.TOAST_LENGTH.LENGTH_LONG);
				}
			}
		}
	}



	/**
	 * Centres s in 16 characters by putting to_add = (16 - length) / 2 spaces on each side; an odd
	 * length gets one more space in front. "TOP UP" (6) becomes 5 + 6 + 5 = 16, and "SALES" (5)
	 * becomes 5 + 5 + 5 = 15 plus a leading space. Strings of 15 or more characters come back
	 * unchanged.
	 */
	private String add_spaces(String s)
	{
		int target_len = 16;
		int str_len = s.length();
		int to_add = (target_len - str_len) / 2;
		if( to_add > 0)
		{
			String spaces = "";
			for(int i = 0; i < to_add; i++)
			{
				spaces += " ";
			}
			s = spaces+s+spaces;
			if(s.length() > 16)
				s= s.substring(0,15);
			if(s.length() < 16)
				s=" "+s;
		}
		return s;
	}

	

	/**
	 * Writes the reader LCD on the calling thread, then posts the same two lines to LedDisplay on
	 * the main thread.
	 */
	public void writeLCDWithTill(final String l1, final String l2){

		writeLCD(l1,l2);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				LedDisplay.getInstance().ShowBackMonitorText(l1,l2);
			}
		});
	}

    /**
     * Clears the LCD, then writes each centred line as its own command: LCD_DISPLAY, then 0x00 for
     * l1 or 0x40 for l2, then the byte count and the bytes. Any exception is swallowed, so callers
     * never see a display failure.
     */
    public void writeLCD( String l1, String l2)
    {
        try
        {
        	l1 = add_spaces(l1);
        	l2 = add_spaces(l2);
         
        	byte [] answ = new byte[300];
			mReader.control(slotNum, 3500, CLEAR_LCD, CLEAR_LCD.length, answ, answ.length);
            // getBytes uses the platform default charset, so the length byte counts bytes, not
            // characters.
            byte[] buf1 = l1.getBytes();
            byte[] buf2 = l2.getBytes();
            byte[] out_buf = new byte[LCD_DISPLAY.length + buf1.length + 2];
            System.arraycopy(LCD_DISPLAY, 0, out_buf, 0, LCD_DISPLAY.length);
            out_buf[LCD_DISPLAY.length] = 0x00;
            out_buf[LCD_DISPLAY.length+1] = (byte) buf1.length;
            System.arraycopy(buf1, 0, out_buf, LCD_DISPLAY.length + 2, buf1.length);
			mReader.control(slotNum, 3500, out_buf, out_buf.length, answ, answ.length);
            out_buf = new byte[LCD_DISPLAY.length + buf2.length + 2];
            System.arraycopy(LCD_DISPLAY, 0, out_buf, 0, LCD_DISPLAY.length);
            out_buf[LCD_DISPLAY.length] = (byte) 0x40;
            out_buf[LCD_DISPLAY.length + 1] = (byte) buf2.length;
            System.arraycopy(buf2, 0, out_buf, LCD_DISPLAY.length + 2, buf2.length);
			mReader.control(slotNum, 3500, out_buf, out_buf.length, answ, answ.length);
        }
        catch (Exception e) {
        }
    }
    
    /**
     * The first reply's bytes 4 to 11 serve both as the challenge to decrypt and as the block
     * passed to encrypt. The random _RndA joined with the shifted challenge is encrypted and sent.
     * A 0x43/0 reply is decrypted with the last 8 bytes sent, and it passes only if it equals
     * ShiftLeft(_RndA). A 0x43/2 reply leads to a power cycle and a page-4 read, and a successful
     * read gives AuthNewCard. Every other path returns AuthFailed.
     */
    public AuthRes Auth(byte key[]) throws Exception
	{
		AuthRes res = AuthRes.AuthFailed;
		byte ret[] = new byte[300];
		int received_bytes = mReader.transmit(slotNum, AUTH, AUTH.length, ret, ret.length);
		byte [] resp = getresp(ret, received_bytes);

		if (received_bytes > 0)
		{
			byte enc_data[] = new byte [8];
			byte block [] = { 0, 0, 0, 0, 0, 0, 0, 0 };
			
			System.arraycopy(resp,4,enc_data,0,8);
			System.arraycopy(resp,4,block,0,8);
			
			byte _RndA[] = new byte[8];
			
			SecureRandom r = new SecureRandom();
			r.nextBytes(_RndA);
			
			byte[] data = NFCStuff.decrypt(enc_data, key, new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0 });
			data = NFCStuff.ShiftLeft(data);
			
			enc_data = NFCStuff.Concate( _RndA, data );
			byte[] toTag = NFCStuff.encrypt(enc_data, key, block);
			byte[] t = { (byte) 0xff, 0x00, 0x00, 0x00, 0x13, (byte) 0xd4, 0x42, (byte) 0xaf };
			t = NFCStuff.Concate(t, toTag);
			received_bytes = mReader.transmit(slotNum, t, t.length, ret, ret.length);
			if (received_bytes > 0)
			{
				resp = getresp(ret, received_bytes);
				if (resp[1] == 0x43 && resp[2] == 0) 
				{
					System.arraycopy( resp, 4, enc_data, 0, 8);
					System.arraycopy( toTag, 8, block, 0, 8);
					byte[] tagRndA = NFCStuff.decrypt(enc_data, key, block);
					byte[] _RndB = NFCStuff.ShiftLeft(_RndA);
					if( tMisc.ArraysEquals(tagRndA,_RndB) ) 
					{
						res = AuthRes.AuthOK;
					}
				}				
				else if( resp[1] == 0x43 && resp[2] == 2 ) 
				{
					// Power down, then warm reset, before the protocol is chosen again and page 4
					// is read.
					mReader.power(slotNum, Reader.CARD_POWER_DOWN);
					mReader.power(slotNum, Reader.CARD_WARM_RESET);
					if( T1Avaliable)
					{
						mReader.setProtocol(slotNum, Reader.PROTOCOL_T1);
					}
					else
					if( T0Avaliable)
					{
						mReader.setProtocol(slotNum, Reader.PROTOCOL_T0);
					}
					byte[] cmd = readPageCMD( (byte)0x04);
					received_bytes = mReader.transmit(slotNum, cmd, cmd.length, ret, ret.length);
					if (received_bytes > 0)
					{
						resp = getresp(ret, received_bytes);
						if (resp[1] == 0x41 && resp[2] == 0)
						{
							res = AuthRes.AuthNewCard;
						}
					}
				}
			}
		}
		return res;
	}
	
    public boolean isOpened()
	{
		return mReader.isOpened();
	}
    
    public Reader mReader()
    {
    	return mReader;
    }

	/**
	 * Trims the buffer to the received length; callers index resp[1] and resp[2], so a reply needs
	 * at least three bytes.
	 */
	public byte[] getresp(byte[] ret, int received_bytes)
	{
		byte[] resp = new byte[received_bytes];
		System.arraycopy(ret,0,resp,0,received_bytes);
		return resp;
	}

	
	/**
	 * args[0] is an ACRcmd. A second argument is a MyActivity used for reconnecting, while
	 * DISPLAY_TEXT takes the two line strings instead. AsyncTask.execute runs these tasks one
	 * after another on a shared background thread.
	 */
	public void run_cmd( Object ... args )
	{
		new CmdTask().execute(args);
	}
  
	@SuppressLint("StaticFieldLeak")
	private class CmdTask extends AsyncTask<Object, Void, readerResp>
	{
		@Override
		protected readerResp doInBackground( Object... args)
		{
			readerResp result = new readerResp();
			if( !busy )
			{
				if (!mReader.isOpened())
				{
					return result;
				}
				else
				{
					byte[] ret = new byte[300];
					ACRcmd cmd = (ACRcmd)args[0];
					MyActivity activity = null;
 					// The activity is taken only when exactly two arguments are passed, so
 					// DISPLAY_TEXT calls, which have three, never reconnect.
 					if( args.length == 2 )
					{
						activity = (MyActivity)args[1];
					}
					try
					{
						if (cmd == ACRcmd.LCD_OFF)
							mReader.control(slotNum, 3500, LCD_OFF, LCD_OFF.length, ret, ret.length);
						if (cmd == ACRcmd.LCD_ON)
							mReader.control(slotNum, 3500, LCD_ON, LCD_ON.length, ret, ret.length);
						if (cmd == ACRcmd.FW_VERSION)
							mReader.control(slotNum, 3500, FW_VERSION,  FW_VERSION.length, ret, ret.length);
						if (cmd == ACRcmd.ENABLE_LED_CONTROL)
							mReader.control(slotNum, 3500, ENABLE_LED_CONTROL, ENABLE_LED_CONTROL.length, ret, ret.length);
						if (cmd == ACRcmd.DISABLE_LED_CONTROL)
							mReader.control(slotNum, 3500, DISABLE_LED_CONTROL, DISABLE_LED_CONTROL.length, ret, ret.length);
						if (cmd == ACRcmd.DISPLAY_TEXT)
						{
							writeLCD( (String)args[1],  (String)args[2] );
						}
					}
					catch (Exception e)
					{
						result.e = e;
						// A reconnect calls getSystemService on activity, so it is made only when an
						// activity was passed.
						if( e instanceof CommunicationErrorException && activity != null )
						{
							connect_usb(activity);
							// connect_usb made a new Reader that does not have the old listener,
							// so the stored one is attached again.
							mReader.setOnStateChangeListener(stateListener);
						}
					}
				}
			}
			return result;
		}
	}



}
