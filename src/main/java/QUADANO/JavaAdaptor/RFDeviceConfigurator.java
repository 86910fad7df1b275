/*
 * Declares private native add, find and remove calls keyed by a numeric device id.
 */
package QUADANO.JavaAdaptor;

public class RFDeviceConfigurator 
{
	private native long QUADANOAddDevice(long dev_id, String dev_type,int ext);
	
	private native long QUADANOFindDevice(long dev_id);
	
	private native long QUADANORemoveDevice(long dev_id);

}
