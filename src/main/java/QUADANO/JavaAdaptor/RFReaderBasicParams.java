/*
 * Holds one reader's basic settings as plain fields behind getters and setters, with readParams
 * and writeParams passing requests to native code. The constructor begins a native operation and
 * finalization ends it. The private notify methods forward either this object or a write outcome
 * to the registered listeners without a null check, so listeners need to be set before those
 * methods run.
 */
package QUADANO.JavaAdaptor;

public class RFReaderBasicParams 
{
	/**
	 * Zero marks parameters that are not yet loaded; writeParams throws while the id stays zero.
	 */
	private long dev_id = 0;		
	
	private long dev_new_id;		
	
	private short dev_gain1;	
	
	private short dev_gain2;	
	
	private short dev_airbaud_num;	
	
	private short dev_baud_num;		
	
	private short dev_buzz_flag;	
	
	private short dev_io_input;		
	
	private short dev_critical;		
	
	private short dev_filter_time;	
	
	private short dev_send_interval;
	
	private short dev_tag_type;		
	
	private short dev_crc_en;		
	
	private short dev_reserved;		
	
	
	
	private void notifyOnRead()
	{
		// Passes this object itself, so the listener reads the values through the getters.
		onReadListener.OnRead(this);
	}
	
	
	private void notifyOnWrite(long dev_id, long result)
	{
		// A nonzero result code is reported to the listener as true.
		onWriteListener.OnWrite(dev_id, (result != 0));
	}
	
	
	private native long QUADANOGetReaderParams(long dev_id);
	
	
	private native long QUADANOSetReaderParams();
	
	
	private native void QUADANOBeginOperation();
	
    
    private native void QUADANOEndOperation();
	
	
	
	
	public static interface RFReadParamsEventListener
	{
		void OnRead(RFReaderBasicParams reader_params);
	}
	
	
	public static interface RFWriteParamsEventListener
	{
		void OnWrite(long dev_id, boolean result);
	}
	
	
	private RFReadParamsEventListener onReadListener;
	
	
	private RFWriteParamsEventListener onWriteListener;

	
	
	/**
	 * The native operation begins here, and the matching end runs only in finalize.
	 */
	public RFReaderBasicParams()
	{
		QUADANOBeginOperation();
	}
	
	
	public long getDeviceId() {
		return this.dev_id;
	}

	
	public void setDeviceId(long dev_id) {
		this.dev_id = dev_id;
	}

	
	public long getDeviceNewId() {
		return this.dev_new_id;
	}

	
	public void setDeviceNewId(long dev_new_id) {
		this.dev_new_id = dev_new_id;
	}

	
	public short getDeviceSendingGain() {
		return this.dev_gain1;
	}

	
	public void setDeviceSendingGain(short dev_gain1) {
		this.dev_gain1 = dev_gain1;
	}

	
	public short getDeviceReceivedGain() {
		return this.dev_gain2;
	}

	
	public void setDeviceReceivedGain(short dev_gain2) {
		this.dev_gain2 = dev_gain2;
	}

	
	public short getDeviceAirBaudrate() {
		return dev_airbaud_num;
	}

	
	public void setDeviceAirBaudrate(short dev_airbaud_num)
	{
		this.dev_airbaud_num = dev_airbaud_num;
	}

	
	public short getDeviceBaudrate() {
		return dev_baud_num;
	}

	
	public void setDeviceBaudrate(short dev_baud_num) 
	{
		this.dev_baud_num = dev_baud_num;
	}

	
	public boolean getDeviceBuzzerState() 
	{
		// Any nonzero stored flag reads as true, while the setter stores only 1 or 0; the sensor
		// and CRC flags follow the same rule.
		if(this.dev_buzz_flag != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
		
	
	public void setDeviceBuzzerState(boolean dev_buzz_flag)
	{
		if(dev_buzz_flag)
		{
			this.dev_buzz_flag = 1;
		}
		else
		{
			this.dev_buzz_flag = 0;
		}
	}
	
	
	public boolean getDeviceSensorState()
	{
		if(this.dev_io_input != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	public void setDeviceSensorState(boolean dev_io_input) 
	{
		if(dev_io_input)
		{
			this.dev_io_input = 1;
		}
		else
		{
			this.dev_io_input = 0;
		}
		
	}
	
	
	public short getDeviceCriticalValue() 
	{
		return dev_critical;
	}

	
	public void setDeviceCriticalValue(short dev_critical) 
	{
		this.dev_critical = dev_critical;
	}

	
	public short getDeviceFilterTimeSpan() {
		return dev_filter_time;
	}

	
	public void setDeviceFilterTimeSpan(short dev_filter_time) {
		this.dev_filter_time = dev_filter_time;
	}

	
	public short getDeviceSendingInterval() {
		return dev_send_interval;
	}

	
	public void setDeviceSendingInterval(short dev_send_interval) {
		this.dev_send_interval = dev_send_interval;
	}
	
	
	public short getDeviceTypeNumber()
	{
		return this.dev_tag_type;
	}
	
	
	public void setDeviceTypeNumber(short dev_tag_type) 
	{
		this.dev_tag_type = dev_tag_type;
	}
	
	
	public boolean getDeviceCrcState() 
	{
		if(this.dev_crc_en != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	
	public void setDeviceCrcState(boolean dev_crc_en)
	{
		if(dev_crc_en)
		{
			this.dev_crc_en = 1;
		}
		else
		{
			this.dev_crc_en = 0;
		}
	}
	
    public short getDeviceReservedField()
    {
    	return this.dev_reserved;
    }
    
    
    public void setDeviceReservedField(short dev_reserved)
    {
    	this.dev_reserved = dev_reserved;
    }
    
	
	public void setOnReadListener(RFReadParamsEventListener event)
	{
		this.onReadListener = event;
	}
	
	
	public void setOnWriteListener(RFWriteParamsEventListener event)
	{
		this.onWriteListener = event;
	}
	
	
	public boolean readParams(long dev_id)
	{
		// Returns true only for a zero native status; this Java method sets none of the fields.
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
		// The id check is the only guard, so a caller that sets a nonzero id with setDeviceId gets
		// past it without having read the parameters.
		if(this.dev_id == 0)
		{
			throw new Exception("The parameters have not yet been initialized using ReadParams().");
		}
		
		// Takes no arguments; as with the read, zero maps to true and any other code to false.
		if(QUADANOSetReaderParams() == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	

	
	@Override
	protected void finalize() throws Throwable 
	{
		QUADANOEndOperation();
		super.finalize();
	}
}
