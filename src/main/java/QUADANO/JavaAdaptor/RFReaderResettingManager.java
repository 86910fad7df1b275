/*
 * Sends reboot and recover requests for a device id to native code, between a native begin at
 * construction and a native end at finalization. Two listener fields share one interface, one for
 * each request kind.
 */
package QUADANO.JavaAdaptor;

public class RFReaderResettingManager 
{
	public static interface RFResetDeviceEventListener
	{
		void OnReset(long dev_id, boolean result);
	}
	
	
	private RFResetDeviceEventListener onRebootListener;
	
	
	private RFResetDeviceEventListener onRecoverListener;
	
	
	
	private native long QUADANORebootReader(long dev_id);
	
	
	private native long QUADANORecoverReader(long dev_id);
	
	
	private native void QUADANOBeginOperation();
	
	
	private native void QUADANOEndOperation();
	
	
	
	
	public RFReaderResettingManager()
	{
		QUADANOBeginOperation();
	}
	
	
	@Override
	protected void finalize() throws Throwable 
	{
		QUADANOEndOperation();
		super.finalize();
	}
	
	
	
	public boolean reboot(long dev_id)
	{
		// Returns true only for a zero native code; recover follows the same rule.
		if(QUADANORebootReader(dev_id) == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	public boolean recover(long dev_id)
	{
		if(QUADANORecoverReader(dev_id) == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	public void setOnRebootListener(RFResetDeviceEventListener onRebootListener)
	{
		this.onRebootListener = onRebootListener;
	}
	
	
	public void setOnRecoverListener(RFResetDeviceEventListener onRecoverListener)
	{
		this.onRecoverListener = onRecoverListener;
	}
	
	
	private void notifyOnReboot(long dev_id, long result)
	{
		// Forwards a nonzero result code as true; the listener is not null-checked, so it must be
		// set first.
		this.onRebootListener.OnReset(dev_id, (result != 0));
	}
	
	
	private void notifyOnRecover(long dev_id, long result)
	{
		this.onRecoverListener.OnReset(dev_id, (result != 0));
	}
}
