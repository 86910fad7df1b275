import QUADANO.JavaAdaptor.RFReaderMainControler;

/**
 * Receives tag reports on UDP port 32500, answers each reader at once and prints every tag; Enter
 * stops the service and unloads.
 */
public class ReaderExample
{
	public static void main(String[] args) throws Exception
	{
		RFReaderMainControler controler = new RFReaderMainControler();
		controler.setAutoRespond(true);
		controler.setOnReceiveListener(tag_info -> System.out.println("reader " + tag_info.getDeviceId() + " tag " + tag_info.getTagId()));
		controler.startService();
		System.out.println("Listening on UDP port 32500; press Enter to stop.");
		// Blocks until a byte arrives on standard input, so main keeps running while reports are
		// printed.
		System.in.read();
		controler.stopService();
		controler.unload();
	}
}
