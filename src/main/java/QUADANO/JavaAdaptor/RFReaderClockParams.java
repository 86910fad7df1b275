/*
 * Converts between Java dates and the device's clock seconds and passes sync and read requests to
 * native code. The constructor parses the base time once and begins a native operation that
 * finalization ends. syncClock subtracts the base before sending, and the obtain notifier adds it
 * back before building a Date for the listener.
 */
package QUADANO.JavaAdaptor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RFReaderClockParams 
{
	public static final String RFD_STANDARD_TIME = "2000-01-01 00:00:00";
	
	// Device clock values are seconds counted from RFD_STANDARD_TIME.
	private final long RFD_STANDARD_SECOND;
	
	
	private RFSyncClockEventListener onSyncListener;
	
	
	private RFObtainClockEventListener OnObtainListener;
	
	
	
	public static interface RFSyncClockEventListener
	{
		void OnSync(long dev_id, boolean result);
	}
	
	
	public static interface RFObtainClockEventListener
	{
		void OnObtain(long dev_id, Date dev_time);
	}
	
	
	
	public void setOnSyncListener(RFSyncClockEventListener onSyncListener) 
	{
		this.onSyncListener = onSyncListener;
	}

	
	
	public void setOnObtainListener(RFObtainClockEventListener OnObtainListener) 
	{
		this.OnObtainListener = OnObtainListener;
	}

	
	
	private void notifyOnSync(long dev_id, long result)
	{
		this.onSyncListener.OnSync(dev_id, (result != 0));
	}
	
	
	private void notityOnObain(long dev_id, long dev_clock)
	{
		// Example: a device value of 60 becomes base plus 60 seconds, then times 1000 because Date
		// takes milliseconds.
		this.OnObtainListener.OnObtain(dev_id, new Date((dev_clock + RFD_STANDARD_SECOND) * 1000));
	}
	
	
	private native void QUADANOBeginOperation();
	
	
    private native void QUADANOEndOperation();
    
    
    private native long QUADANOSyncClock(long dev_id, long dev_clock);
    
    
    private native long QUADANOGetClock(long dev_id);
	
	
	
	
    
    /**
     * The base seconds must be computed before any clock conversion.
     */
    public RFReaderClockParams() throws ParseException
    {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");  
    	// The pattern carries no zone, so the base is parsed in the default time zone and is kept
    	// as whole seconds.
    	RFD_STANDARD_SECOND = sdf.parse(RFD_STANDARD_TIME).getTime() / 1000;
    	
    	QUADANOBeginOperation();   	
    }
    
    
    @Override
	protected void finalize() throws Throwable 
	{
		QUADANOEndOperation();
		super.finalize();
	}
    
    
    
    public boolean syncClock(long dev_id, Date dev_time)
    {
    	// Dividing by 1000 before subtracting drops any sub-second part of the date.
    	long time = (dev_time.getTime() / 1000) - RFD_STANDARD_SECOND;
    	
    	if(QUADANOSyncClock(dev_id, time) == 0)
    	{
    		return true;
    	}
    	
    	else
    	{
    		return false;
    	}
    }
    
    
    
    public boolean obtainClock(long dev_id)
    {
    	// The clock value is not returned here; only a zero status maps to true.
    	if(QUADANOGetClock(dev_id) == 0)
    	{
    		return true;
    	}
    	
    	else
    	{
    		return false;
    	}
    }
    
    
    
    public long baseClock()
    {
    	return this.RFD_STANDARD_SECOND;
    }
    
    
    

}
