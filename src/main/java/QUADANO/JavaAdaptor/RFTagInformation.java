package QUADANO.JavaAdaptor;

/**
 * One tag report, handed to the receive listener. The native side fills these fields, so field
 * names and types must stay as declared.
 */
public class RFTagInformation 
{
	/**
	 * There are no setters, so only the native side writes these fields.
	 */
	private long dev_id;
	
	private long tag_id;
	
	
	
	public long getDeviceId()
	{
		return this.dev_id;
	}
	
	
	public long getTagId()
	{
		return this.tag_id;
	}
}
