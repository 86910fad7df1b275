/*
 * Holds one reader port's settings, selected by device id and port number, and passes read and
 * write requests to native code. A native operation begins at construction and ends at
 * finalization. The destination IP is stored packed through the RFReaderNetParams helpers. The
 * private notifiers forward this object or a write outcome to listeners without null checks.
 */
package QUADANO.JavaAdaptor;

public class RFReaderPortParams 
{
	/**
	 * Zero means the settings are not loaded; writeParams throws while it stays zero.
	 */
	private long dev_id = 0;			
	
	private long dev_port_num;			
	
	private long dev_dst_ip;			
	
	private int dev_src_port;			
	
	private int dev_dst_port;			
	
	private short dev_port_mode;		
	
	private short dev_port_en;			
	
	@Override
	protected void finalize() throws Throwable {
		QUADANOEndOperation();
		super.finalize();
	}

	
	private void notifyOnRead()
	{
		onReadListener.OnRead(this);
	}
	
	
	private void notifyOnWrite(long dev_id, long result)
	{
		// A nonzero result code reaches the listener as true.
		onWriteListener.OnWrite(dev_id, (result != 0));
	}
	
	
	private native long QUADANOGetReaderParams(long dev_id, long port_num);
	
	
	private native long QUADANOSetReaderParams();
	
	
	private native void QUADANOBeginOperation();
	
	
	private native void QUADANOEndOperation();
	
	
	
	
	public static interface RFReadPortParamsEventListener
	{
		void OnRead(RFReaderPortParams reader_params);
	}
	
	
	public static interface RFWritePortParamsEventListener
	{
		void OnWrite(long dev_id, boolean result);
	}
	
	

    
    private RFReadPortParamsEventListener onReadListener;
    
    
    private RFWritePortParamsEventListener onWriteListener;
    
    

    
    public void setOnReadListener(RFReadPortParamsEventListener onReadListener)
    {
    	this.onReadListener = onReadListener;
    }
    
    
    
    public void setOnWriteListener(RFWritePortParamsEventListener onWriteListener)
    {
    	this.onWriteListener = onWriteListener;
    }
    
    

    
    
    public RFReaderPortParams()
    {
    	this.QUADANOBeginOperation();
    }
    
    
    
    public boolean readParams(long dev_id, long dev_port_num) 
    {
		// The port number goes to native code together with the id; this method updates no Java
		// fields.
		if(QUADANOGetReaderParams(dev_id, dev_port_num) == 0)
		{
			return true;
		}
			
		else
		{
			return false;
		}
	}
    
    
    
    public boolean writeParams() throws Exception
    {
    	// Only the id is checked, so setting it by hand lets a write run without a prior read.
    	if(this.dev_id == 0)
		{
			throw new Exception("The parameters have not yet been initialized using readParams().");
		}
		
		if(QUADANOSetReaderParams() == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
    }
    
    
    
    
    
    public void setDeviceId(long dev_id) 
    {
    	this.dev_id = dev_id;
	}
    
    
    public long getDeviceId()
    {
    	return this.dev_id;
    }
    
    
	
	public void setResourcePort(int port) 
	{
		this.dev_src_port = port;
	}
	
	
	public int getResourcePort()
	{
		return this.dev_src_port;
	}
	
	
	
	public void setDestinationPort(int port)
	{
		this.dev_dst_port = port;
	}
	
	
	public int getDestinationPort()
	{
		return this.dev_dst_port;
	}
	
	
	
	public void setDestinationIp(String ip)
	{
		// Parsing happens in ipToLong, so malformed text throws there and the field keeps its old
		// value.
		this.dev_dst_ip = RFReaderNetParams.ipToLong(ip);
	}
	
	
	public String getDestinationIp()
	{
		return RFReaderNetParams.longToIp(this.dev_dst_ip);
	}
	
	
	
	public void setWorkMode(short dev_mode)
	{
		this.dev_port_mode = dev_mode;
	}
	
	
	public short getWorkMode()
	{
		return this.dev_port_mode;
	}
	
	
	
	public void setPortStatus(boolean dev_en)
	{
		if(dev_en)
		{
			this.dev_port_en = 1;
		}
		else
		{
			this.dev_port_en = 0;
		}
	}
	
	
	public boolean getPortStatus()
	{
		// Positive stored values read as true, and zero or negative as false; the setter stores
		// only 1 or 0.
		if(this.dev_port_en > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	
	public void setPortNumber(long port_num)
	{
		this.dev_port_num = port_num;
	}
	
	
	public long getPortNumber()
	{
		return this.dev_port_num;
	}

}
