/*
 * Erases a reader's buffer by device id through a native call, bracketed by a native begin at
 * construction and a native end at finalization.
 */
package QUADANO.JavaAdaptor;

public class RFReaderBufferManager 
{
	public static interface RFEraseDeviceEventListener
	{
		void OnErase(long dev_id, boolean result);
	}
	
	
	private RFEraseDeviceEventListener onEraseListener;
	
	
	
	
	public void setOnEraseListener(RFEraseDeviceEventListener onEraseListener) 
	{
		this.onEraseListener = onEraseListener;
	}

	
	
	public RFReaderBufferManager()
	{
	    QUADANOBeginOperation();
	}
	
	
	@Override
	protected void finalize() throws Throwable 
	{
		QUADANOEndOperation();
		super.finalize();
	}
	
	
	
	public boolean eraseDevice(long dev_id)
	{
		// Zero from native returns true; any other code returns false.
		if(QUADANOEraseBuffer(dev_id) == 0)
		{
			return true;
		}
		
		else
		{
			return false;
		}
	}
	
	
	private void notifyOnErase(long dev_id, long result)
	{
		// Reports a nonzero result code as true; the erase listener is not null-checked, so it
		// must be set first.
		this.onEraseListener.OnErase(dev_id, (result != 0));
	}
	
	
	
	private native void QUADANOBeginOperation();
	
	
    private native void QUADANOEndOperation();
	
	
	private native long QUADANOEraseBuffer(long dev_id);
}
