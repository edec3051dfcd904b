/*
 * Keeps one lazily created instance that talks to a serial port. OpenComPort sets up a port
 * through the platform PosApi. openserialPort instead opens /dev/ttyMT0 directly at a fixed 9600
 * baud, 8N1, and starts ReadThread to poll it.
 */
package au.com.lanvidex.posterminal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.posapi.PosApi;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class BankTerm232
{
	private static BankTerm232 mInstance = null;
	private 	PosApi mApi = null;

	//com port
	private static SerialPort serialPort;
	private OutputStream out;
	private InputStream in;
	private ReadThread readThread;

	public BankTerm232()
	{
		mApi = POSApplication.getInstance().getPosApi();
	}

	public static BankTerm232 getInstance()
	{
		if(mInstance == null)
			mInstance = new BankTerm232();
		return mInstance;
	}

	public int OpenComPort()
	{
		return mApi.extendSerialInit(0x02, 5, 1,1,1,1);
	}


	BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent){
		}
	};

	public boolean openserialPort(int baudRate)
	{
		try
		{
			closeSerialPort();
			File ttyMT0 = new File("/dev/ttyMT0");
			// The method returns true even when /dev/ttyMT0 is absent; only an exception gives
			// false.
			if( ttyMT0.exists())
			{
				serialPort = new SerialPort(ttyMT0, 9600, 8, 'N', 1,0);
				in = serialPort.getInputStream();
				out = serialPort.getOutputStream();
				readThread = new ReadThread();
				readThread.run = true;
				readThread.start();
			}


			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public boolean destory()
	{
		return closeSerialPort();
	}

	private boolean closeSerialPort()
	{
		return true;
	}


	/**
	 * Polls every 50 ms while run is true, reading whatever bytes are available at that moment
	 * into a new buffer.
	 */
	private class ReadThread extends Thread
	{

		public boolean run;

		@Override
		public void run()
		{
			while (run)
			{
				if( in != null)
				{
					try
					{
						int len = in.available();
						if( len > 0 )
						{
							byte [] temp = new byte[len];
							in.read(temp);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

			}
		}
	}

}
