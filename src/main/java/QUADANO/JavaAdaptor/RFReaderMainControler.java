/*
 * Loads the native libraries when the class initializes, opens a connection in a mode chosen by
 * the constructor, and passes setup and service calls to native code. The mode is cached in
 * connectMode, which gates setSerialPort and makes changeCommMode return false when the mode is
 * unchanged. startService launches a worker thread that hands a fresh tag object to native code.
 * Both unload and finalize call the native destroy.
 */
package QUADANO.JavaAdaptor;

public class RFReaderMainControler 
{
	static
    {
        // Both libraries load before any native method in this class can run.
        System.loadLibrary("QUADANO");
        System.loadLibrary("QUADANOJavaAdaptor");
    }
	
	
	public static interface RFReceiveTagEventListener
	{
		void OnReceive(RFTagInformation tag_info);
	}
	
	
	public static enum RFCommMode
	{
		UART,			
		
		UDPL,			
		
		TCPL,			
		
		TCPS 			
	};
	
	
	public static enum RFBaudRate
	{
		BAUD4800,		
		
		BAUD9600,		
		
		BAUD19200,		
		
		BAUD38400,		
		
		BAUD57600,		
		
		BAUD115200		
	};
	
	
	private RFReceiveTagEventListener onReceiveListener;
	
	
	
	public void setOnReceiveListener(RFReceiveTagEventListener event) 
	{
		this.onReceiveListener = event;
	}
	
	
	private void notifyOnReceive(RFTagInformation tag_info)
	{
		this.onReceiveListener.OnReceive(tag_info);
	}
	
	
	
	
	private RFCommMode connectMode;  	
	
	
	
	public boolean setSerialPort(String com) 
	{
		// Serial port changes are allowed only in UART mode; other modes return false without a
		// native call.
		if(this.connectMode == RFCommMode.UART)
		{
			if(QUADANOSetSerialPort(com) == 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
		else
		{
			return false;
		}
	}
	
	
	public boolean setBaudRate(RFBaudRate baud)
	{
		if(QUADANOSetBaudRate(baud) == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	public boolean setServerPort(int port)
	{
		if(QUADANOSetServerPort(port) == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	
    public boolean changeCommMode(RFCommMode cmode, String addr, int port)
    {
		// A null address becomes an empty string before it reaches native code.
		if(addr == null)
    	{
			addr = "";
    	}
    	
    	if(this.connectMode == cmode)
    	{
    		return false;
    	}
    	
    	else
    	{
    		// The mode is recorded before the native switch, so it stays changed even when the
    		// switch fails, and a retry with the same mode then returns false.
    		this.connectMode = cmode;
    		if(QUADANOSwitchCommMode(cmode, addr, port) == 0)
    		{
    			return true;
    		}
    		else
    		{
    			return false;
    		}
    	}
    }
    

    
	public RFCommMode getCommMode()
	{
		return this.connectMode;
	}
	
	
	public RFReaderMainControler() throws Exception
	{
		this.connectMode = RFCommMode.UDPL;  	
		// The default constructor uses UDPL mode, an empty address and port 32500; a nonzero
		// native result throws.
		if(QUADANOInitial(this.connectMode, "", 32500) != 0)
		{
			throw new Exception("Failed to initialize system resource");
		}
	}
	
	
	public RFReaderMainControler(int port) throws Exception
	{
		this.connectMode = RFCommMode.TCPS; 	
		// TCPS mode passes null as the address, whereas changeCommMode passes an empty string in
		// its place.
		if(QUADANOInitial(this.connectMode, null, port) != 0)
		{
			throw new Exception("Failed to initialize system resource");
		}
	}
	
	
	public RFReaderMainControler(String com, RFBaudRate baud) throws Exception
	{
		this.connectMode = RFCommMode.UART;  	
		// UART mode passes 38400 in the port argument, then applies the requested baud rate in a
		// second native call; either failure throws.
		if(QUADANOInitial(this.connectMode, com, 38400) != 0)
		{
			throw new Exception("Failed to initialize system resource.");
		}
		
		else
		{
			if(QUADANOSetBaudRate(baud) != 0)
			{
				throw new Exception("Failed to set the baudrate.");
			}
		}
	}
	
	
	
	
	
	private native long QUADANOInitial(RFCommMode mode, String com, int port);
	
	
	private native void QUADANODestroy();  
	
	
	private native long QUADANOSwitchCommMode(RFCommMode cmode, String addr, int port);
	
	
	private native void QUADANOGetTagInfo(RFTagInformation tag_info);
	
	
	private native long QUADANOStartService();
						  						  
	
	private native long QUADANOStopService();     
	
	
	private native long QUADANOSetSerialPort(String com);
	
	
	private native long QUADANOSetBaudRate(RFBaudRate baud);
	
	
	private native long QUADANOSetServerPort(int port);
	
	
	private native void QUADANOSetAutoRespond(boolean flag);
	
	
	private native long QUADANORespond(long dev_id);
	
	
	// Hands a tag buffer to the native side on a worker thread.
	private 
	class RFRunnable implements Runnable
	{
		@Override
		public void run()
	    {
			// Each run passes a new tag object to the native call, which runs on this worker
			// thread.
			QUADANOGetTagInfo(new RFTagInformation());
	    }
	}
	
	
	
	public boolean startService()
	{
		if(QUADANOStartService() != 0)
		{
			return false;
		}
		
		else
		{
			// The worker thread starts only after the native start returns zero.
			new Thread(new RFRunnable()).start();
	        
			return true;
		}
	}
	
	
	public void stopService()
	{
		// The native stop result is discarded.
		QUADANOStopService();
	        
	}
	
	
	public boolean respond(long dev_id)
	{
		if(QUADANORespond(dev_id) == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	public void setAutoRespond(boolean flag)
	{
		QUADANOSetAutoRespond(flag);
	}
	
	
	public void unload()
	{
		QUADANODestroy();
	}
	
	
	
	@Override
	protected void finalize() throws Throwable {
		QUADANODestroy();
		super.finalize();
	}

}
