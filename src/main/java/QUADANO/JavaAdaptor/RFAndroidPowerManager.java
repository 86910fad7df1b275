/*
 * Switches a reader's power through native calls keyed by the version code given at construction,
 * and caches the last known power state in a flag that each Java method updates from the native
 * result.
 */
package QUADANO.JavaAdaptor;

public class RFAndroidPowerManager {
	
	public static final int RFD_HANDSET_READER_VERSION_V5 = 1;
	
	public static final int RFD_HANDSET_READER_VERSION_SK = 2;

	public static final int RFD_HANDSET_READER_VERSION_XT = 3;
	
	public static final int RFD_HANDSET_READER_VERSION_XT2 = 4;
	
	public static final int RFD_HANDSET_READER_VERSION_ZX = 5;
	
	
	
	private boolean status;
	
	private int ver;
	
	
	
	private native long QUADANOPowerOn(int ver);
	
	private native long QUADANOPowerOff(int ver);
	
	private native long QUADANOGetPowerStatus(int ver);

	
	
	
	
	public RFAndroidPowerManager(int ver)
	{
		this.status = false;
		
		this.ver = ver;
	}
	
	
	
	
	public boolean powerOn()
	{
		// Zero from native means success; any nonzero result records the power as off.
		this.status = (QUADANOPowerOn(this.ver) == 0);
		
		return this.status;
	}
	
	
	public boolean powerOff()
	{
		boolean ret = (QUADANOPowerOff(this.ver) == 0);
		
		this.status = (ret)? false : this.status;
		
		return ret;
	}
	
	
	public boolean getStatus()
	{
		long ret = QUADANOGetPowerStatus(this.ver);
		
		// Negative results set the flag off and positive results set it on; zero leaves the cached
		// value unchanged.
		if(ret < 0)
			this.status = false;
		else if(ret > 0)
			this.status = true;
		
		return this.status;
	}
	
	
	
	
	@Override
	protected void finalize() throws Throwable 
	{
		QUADANOPowerOff(this.ver);
		super.finalize();
	}
}
