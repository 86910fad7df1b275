/*
 * Holds one reader's network settings, storing IPv4 addresses as packed numbers and the MAC as
 * bytes. Static helpers convert these to and from dotted and colon-separated text. A native
 * operation begins at construction and ends at finalization, and readParams and writeParams call
 * native code. The private notifiers forward to listeners without null checks. RFReaderPortParams
 * reuses the IP helpers.
 */
package QUADANO.JavaAdaptor;

public class RFReaderNetParams 
{
	private long dev_id;			
	
	/**
	 * Packed IPv4 address with the first octet in bits 24 to 31; the mask and gateway use the same
	 * layout.
	 */
	private long dev_ip;			
	
	private long dev_mask;			
	
	private long dev_gateway;
	
	/**
	 * Stays null until assigned, and getDeviceMacAddress then throws when byteToMac reads its
	 * length.
	 */
	private byte[] dev_mac;			
	
	
	
	private void notifyOnRead()
	{
		onReadListener.OnRead(this);
	}
	
	
	private void notifyOnWrite(long dev_id, long result)
	{
		onWriteListener.OnWrite(dev_id, (result != 0));
	}
	
	
	private native long QUADANOGetReaderParams(long dev_id);
	
	
	private native long QUADANOSetReaderParams();
	
	
	private native void QUADANOBeginOperation();
	
	
	private native void QUADANOEndOperation();
	
	
	
	
	public static interface RFReadNetParamsEventListener
	{
		void OnRead(RFReaderNetParams reader_params);
	}
	
	
	public static interface RFWriteNetParamsEventListener
	{
		void OnWrite(long dev_id, boolean result);
	}
	
	
	private RFReadNetParamsEventListener onReadListener;
	
	
	private RFWriteNetParamsEventListener onWriteListener;
	
	
	
	public RFReaderNetParams()
	{
        this.dev_id = 0;  
		
	    QUADANOBeginOperation();
	}
	
	
	public void setOnReadListener(RFReadNetParamsEventListener event)
	{
		this.onReadListener = event;
	}
	
	
	public void setOnWriteListener(RFWriteNetParamsEventListener event)
	{
		this.onWriteListener = event;
	}
	
	
	
	
	
	public boolean readParams(long dev_id)
	{
		 if(QUADANOGetReaderParams(dev_id) == 0)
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
		// Only a nonzero id is checked, not that a read has happened.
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
	
   
    
    public long getDeviceId()
    {
    	return this.dev_id;
    }
    
    
    public void setDeviceId(long dev_id)
    {
    	this.dev_id = dev_id;
    }
    
    
    
    public String getDeviceIp()
    {
    	return longToIp(this.dev_ip);
    }
    
    
    public void setDeviceIp(String dev_ip) 
	{
    	this.dev_ip = ipToLong(dev_ip);
	}
    
    
    public String getDeviceSubmask()
    {
    	return longToIp(this.dev_mask);
    }
    
    
    public void setDeviceSubmask(String dev_mask)
    {
    	this.dev_mask = ipToLong(dev_mask);
    }
    
    
    public String getDeviceGateway()
    {
    	return longToIp(this.dev_gateway);
    }
    
    
    public void setDeviceGateway(String dev_gateway)
    {
    	this.dev_gateway = ipToLong(dev_gateway);
    }
    
    
    public String getDeviceMacAddress() throws Exception
    {
    	return byteToMac(this.dev_mac);
    }
    
    
    public void setDeviceMacAddress(String dev_mac) throws Exception
    {
    	this.dev_mac = macToByte(dev_mac);
    }
    
    
    
    
    public static String longToIp(long longIp) 
    {    
        StringBuffer sb = new StringBuffer("");    
        
        sb.append(String.valueOf((longIp >>> 24)));
        sb.append(".");                               
        
        sb.append(String.valueOf((longIp & 0x00FFFFFFL) >>> 16));
        sb.append(".");                               
        
        sb.append(String.valueOf((longIp & 0x0000FFFFL) >>> 8));    
        sb.append(".");                               
        
        sb.append(String.valueOf(longIp & 0x000000FFL));
        
        return sb.toString();
    }
    
    
    
    
   public static long ipToLong(String strIp) 
   {    
	    long[] ip = new long[4];  
	    
	    // Exactly three dots are assumed; a missing dot makes indexOf return -1, and substring or
	    // parseLong then throws.
	    int position1 = strIp.indexOf(".");    
	    int position2 = strIp.indexOf(".", position1 + 1);    
	    int position3 = strIp.indexOf(".", position2 + 1);    
	    
	    ip[0] = Long.parseLong(strIp.substring(0, position1));
	    ip[1] = Long.parseLong(strIp.substring(position1 + 1, position2));    
	    ip[2] = Long.parseLong(strIp.substring(position2 + 1, position3));    
	    ip[3] = Long.parseLong(strIp.substring(position3 + 1)); 
	    
	    return (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];    
    }
   
   
   
   public static String byteToMac(byte[] byteMac) throws Exception
   {
	    // Only the first six bytes are used; shorter arrays throw and longer ones are cut.
	    if(byteMac.length < 6)
	    {
	    	throw new Exception("Failed to convert the parameter.");
	    }
	    
	    String c;    
	    StringBuffer sb = new StringBuffer("");
	    
	    for(int i = 0; i < 6; i++)
	    {    
	           // Masking with 0xFF turns a byte of -1 into 255, which prints as FF.
	           c = Integer.toString(byteMac[i] & 0xFF, 16).toUpperCase();
	           
	           // Single hex digits get a leading zero, so 10 prints as 0A.
	           if(c.length() % 2 != 0)
	           {
	        	   sb.append("0");
	           }
	           
	           sb.append(c);
	           
	           if(i < 5)
	           {
	        	   sb.append(":");
	           }
	    }
	    
	    return sb.toString();
   }
   
   
   
   public static byte[] macToByte(String strMac) throws Exception
   {
	    int i;    
	    // Eight bytes are allocated but only six are filled, so the last two stay zero.
	    byte[] mac = new byte[8]; 
	    String[] sub = strMac.split(":");
	    
	    if(sub.length != 6)
	    {
	    	throw new Exception("The parameter format is error.");
	    }
	 
	    for(i = 0; i < 6; i++)
	    {    
	           // Each part is parsed as a base-16 short and cut to its low byte, so 1FF becomes
	           // 0xFF; non-hex text throws NumberFormatException.
	           mac[i] = (byte)(Short.parseShort(sub[i], 16) & 0xFF); 
	    }
	    
	    return mac;
   }
   
   
   
    
    
	@Override
	protected void finalize() throws Throwable {
		QUADANOEndOperation();
		super.finalize();
	}
	
}
