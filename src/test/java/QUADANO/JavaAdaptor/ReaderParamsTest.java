/*
 * Exercises the parameter, clock, buffer, resetting and handset power classes against one
 * controller shared by the whole class. Each test first makes its reader known by sending a UDP
 * report through TagReportTest.send and waiting for that id in the static reports queue. It then
 * reads, writes and reads back through objects whose listeners log into the per-test events list.
 * Lists are checked straight after each call returns, so the assertions rely on listeners having
 * run by then. Every test uses its own device id, so readers and queued reports from different
 * tests do not mix.
 */
package QUADANO.JavaAdaptor;

import static org.junit.Assert.*;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReaderParamsTest
{
	/**
	 * Static because the listener is installed once in start() and shared by every test; register
	 * takes from it the id it has just sent.
	 */
	private static final BlockingQueue<Long> reports = new LinkedBlockingQueue<>();
	
	/**
	 * Created in start() and unloaded in stop(), so all tests talk through a single running
	 * service.
	 */
	private static RFReaderMainControler controler;
	
	/**
	 * An instance field, so JUnit's new instance for each test starts with an empty list; entries
	 * are "name id result" strings and are compared in order.
	 */
	private final List<String> events = new ArrayList<>();
	
	
	/**
	 * Runs once before any test; if startService fails, every test fails here.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		controler = new RFReaderMainControler();
		// Only the device id is queued, since register compares nothing else.
		controler.setOnReceiveListener(tag_info -> reports.add(tag_info.getDeviceId()));
		assertTrue(controler.startService());
	}
	
	
	@AfterClass
	public static void stop()
	{
		controler.unload();
	}
	
	
	/**
	 * A reader is known to the readers' side once it has reported over the controller's link.
	 */
	private static void register(long dev_id) throws Exception
	{
		// A new unbound socket per call, closed after its single send.
		try(DatagramSocket socket = new DatagramSocket())
		{
			// Sends a report line of the form "<id> <tag>", here with tag 1.
			TagReportTest.send(socket, dev_id + " 1");
		}
		// poll returns null after 5 seconds, so a report that never arrives fails the equality
		// instead of blocking the run.
		assertEquals(Long.valueOf(dev_id), reports.poll(5, TimeUnit.SECONDS));
	}
	
	
	private void event(String name, long dev_id, boolean result)
	{
		events.add(name + " " + dev_id + " " + result);
	}
	
	
	/**
	 * Reads the basic params of dev_id and checks that the read listener fired once with that same
	 * object; the write listener is attached too, so a later writeParams on the returned object is
	 * logged in events.
	 */
	private RFReaderBasicParams readBasic(long dev_id)
	{
		List<RFReaderBasicParams> read = new ArrayList<>();
		RFReaderBasicParams params = new RFReaderBasicParams();
		params.setOnReadListener(read::add);
		params.setOnWriteListener((id, result) -> event("write", id, result));
		assertTrue(params.readParams(dev_id));
		assertEquals(List.of(params), read);
		return params;
	}
	
	
	@Test
	public void basicParamsAreWrittenAndReadBackUnderANewId() throws Exception
	{
		register(5001);
		RFReaderBasicParams params = readBasic(5001);
		// Before any write, the new id read back equals the reader's current id.
		assertEquals(5001, params.getDeviceNewId());
		assertEquals(0, params.getDeviceSendingGain());
		params.setDeviceSendingGain((short)7);
		params.setDeviceBuzzerState(true);
		params.setDeviceReservedField((short)3);
		// Moving the reader to 5101: the write event is still logged under the old id 5001, and
		// afterwards a read of 5001 fails.
		params.setDeviceNewId(5101);
		assertTrue(params.writeParams());
		assertEquals(List.of("write 5001 true"), events);
		
		RFReaderBasicParams moved = readBasic(5101);
		assertEquals(5101, moved.getDeviceId());
		assertEquals(7, moved.getDeviceSendingGain());
		assertTrue(moved.getDeviceBuzzerState());
		assertFalse(moved.getDeviceCrcState());
		assertEquals(3, moved.getDeviceReservedField());
		assertFalse(new RFReaderBasicParams().readParams(5001));
	}
	
	
	@Test
	public void netParamsStartFromTheReportingAddressAndAreWrittenBack() throws Exception
	{
		register(5002);
		List<RFReaderNetParams> read = new ArrayList<>();
		RFReaderNetParams params = new RFReaderNetParams();
		params.setOnReadListener(read::add);
		params.setOnWriteListener((id, result) -> event("write", id, result));
		assertTrue(params.readParams(5002));
		// The first read reports the address the reader sent its report from, which is loopback
		// because register sends to the loopback address.
		assertEquals("127.0.0.1", params.getDeviceIp());
		assertEquals("0.0.0.0", params.getDeviceGateway());
		assertEquals("02:00:00:00:13:8A", params.getDeviceMacAddress());
		
		params.setDeviceIp("192.0.2.20");
		params.setDeviceSubmask("255.255.255.0");
		params.setDeviceMacAddress("0A:1B:2C:3D:4E:5F");
		assertTrue(params.writeParams());
		// Reading again with the same object fires the read listener a second time, which is why
		// read holds two entries.
		assertTrue(params.readParams(5002));
		assertEquals("192.0.2.20", params.getDeviceIp());
		assertEquals("255.255.255.0", params.getDeviceSubmask());
		assertEquals("0A:1B:2C:3D:4E:5F", params.getDeviceMacAddress());
		assertEquals(2, read.size());
		assertEquals(List.of("write 5002 true"), events);
	}
	
	
	@Test
	public void portParamsAreKeptPerPortNumber() throws Exception
	{
		register(5003);
		RFReaderPortParams params = new RFReaderPortParams();
		params.setOnReadListener(reader_params -> events.add("read " + reader_params.getPortNumber()));
		params.setOnWriteListener((id, result) -> event("write", id, result));
		// Port 2 starts with status off before anything is written to it.
		assertTrue(params.readParams(5003, 2));
		assertEquals(2, params.getPortNumber());
		assertFalse(params.getPortStatus());
		params.setDestinationIp("192.0.2.9");
		params.setResourcePort(4000);
		params.setDestinationPort(5000);
		params.setWorkMode((short)2);
		params.setPortStatus(true);
		assertTrue(params.writeParams());
		
		RFReaderPortParams other = new RFReaderPortParams();
		other.setOnReadListener(reader_params -> events.add("read " + reader_params.getPortNumber()));
		// Port 3 keeps its own values: its destination port is still 0 after port 2 was written.
		assertTrue(other.readParams(5003, 3));
		assertEquals(0, other.getDestinationPort());
		assertTrue(other.readParams(5003, 2));
		assertEquals("192.0.2.9", other.getDestinationIp());
		assertEquals(4000, other.getResourcePort());
		assertEquals(5000, other.getDestinationPort());
		assertEquals(2, other.getWorkMode());
		assertTrue(other.getPortStatus());
		// Both objects log into the same list, so their reads and the write are interleaved in
		// call order.
		assertEquals(List.of("read 2", "write 5003 true", "read 3", "read 2"), events);
	}
	
	
	@Test
	public void clockIsSetAndReadBackNearTheDateGiven() throws Exception
	{
		register(5004);
		List<Date> obtained = new ArrayList<>();
		RFReaderClockParams clock = new RFReaderClockParams();
		clock.setOnSyncListener((id, result) -> event("sync", id, result));
		clock.setOnObtainListener((id, dev_time) -> obtained.add(dev_time));
		// Compared in whole seconds, since the calendar time in milliseconds is divided by 1000.
		assertEquals(new GregorianCalendar(2000, 0, 1).getTimeInMillis() / 1000, clock.baseClock());
		
		// GregorianCalendar months count from zero, so 5 is the sixth month.
		Date date = new GregorianCalendar(2026, 5, 1, 12, 30, 15).getTime();
		assertTrue(clock.syncClock(5004, date));
		assertTrue(clock.obtainClock(5004));
		assertEquals(List.of("sync 5004 true"), events);
		assertEquals(1, obtained.size());
		// The clock read back may not be earlier than the date set, and may lag it by up to two
		// seconds to allow for whole-second time and the gap between the two calls.
		long drift = obtained.get(0).getTime() - date.getTime();
		assertTrue("drift " + drift, drift >= 0 && drift <= 2000);
	}
	
	
	@Test
	public void eraseIsConfirmed() throws Exception
	{
		register(5005);
		RFReaderBufferManager buffer = new RFReaderBufferManager();
		buffer.setOnEraseListener((id, result) -> event("erase", id, result));
		assertTrue(buffer.eraseDevice(5005));
		assertEquals(List.of("erase 5005 true"), events);
	}
	
	
	@Test
	public void rebootKeepsAndRecoverRestoresTheDefaults() throws Exception
	{
		register(5006);
		RFReaderBasicParams params = readBasic(5006);
		params.setDeviceSendingGain((short)9);
		assertTrue(params.writeParams());
		RFReaderResettingManager resetting = new RFReaderResettingManager();
		resetting.setOnRebootListener((id, result) -> event("reboot", id, result));
		resetting.setOnRecoverListener((id, result) -> event("recover", id, result));
		
		// A reboot keeps the written gain of 9, while recover brings it back to 0.
		assertTrue(resetting.reboot(5006));
		assertEquals(9, readBasic(5006).getDeviceSendingGain());
		assertTrue(resetting.recover(5006));
		assertEquals(0, readBasic(5006).getDeviceSendingGain());
		// Only params has written, so only one write entry appears; the objects from the later
		// readBasic calls never write.
		assertEquals(List.of("write 5006 true", "reboot 5006 true", "recover 5006 true"), events);
	}
	
	
	@Test
	public void handsetPowerIsSwitchedPerModel()
	{
		// No controller or report is needed here; two instances built for the same model share one
		// power state, so switching through one shows in the other.
		RFAndroidPowerManager first = new RFAndroidPowerManager(RFAndroidPowerManager.RFD_HANDSET_READER_VERSION_XT2);
		RFAndroidPowerManager second = new RFAndroidPowerManager(RFAndroidPowerManager.RFD_HANDSET_READER_VERSION_XT2);
		assertFalse(first.getStatus());
		assertTrue(first.powerOn());
		assertTrue(second.getStatus());
		assertTrue(second.powerOff());
		assertFalse(first.getStatus());
		
		// An instance built with 6 refuses both switches and reports off.
		RFAndroidPowerManager unknown = new RFAndroidPowerManager(6);
		assertFalse(unknown.powerOn());
		assertFalse(unknown.powerOff());
		assertFalse(unknown.getStatus());
	}
	
	
	@Test
	public void writesBeforeAnIdAndReadersThatNeverReportedAreRefused() throws Exception
	{
		// Each method reference is bound to a new object that has no device id yet.
		for(ThrowingWrite write : List.<ThrowingWrite>of(new RFReaderBasicParams()::writeParams, new RFReaderNetParams()::writeParams, new RFReaderPortParams()::writeParams))
		{
			try
			{
				write.run();
				// fail throws an AssertionError, which is an Error and not an Exception, so the
				// empty catch below does not swallow it.
				fail("a write before an id is known must throw");
			}
			catch(Exception expected)
			{
			}
		}
		
		long unknown = 777777;
		RFReaderBasicParams basic = new RFReaderBasicParams();
		// Setting the id gets writeParams past the throwing case above, so the refusal tested here
		// is for a reader that never reported.
		basic.setDeviceId(unknown);
		RFReaderNetParams net = new RFReaderNetParams();
		net.setDeviceId(unknown);
		RFReaderPortParams port = new RFReaderPortParams();
		port.setDeviceId(unknown);
		// With || a wrong true from the read skips the write, yet still fails assertFalse; the
		// test passes only when every call returns false.
		assertFalse(basic.readParams(unknown) || basic.writeParams());
		assertFalse(net.readParams(unknown) || net.writeParams());
		assertFalse(port.readParams(unknown, 1) || port.writeParams());
		RFReaderClockParams clock = new RFReaderClockParams();
		assertFalse(clock.syncClock(unknown, new Date()) || clock.obtainClock(unknown));
		assertFalse(new RFReaderBufferManager().eraseDevice(unknown));
		RFReaderResettingManager resetting = new RFReaderResettingManager();
		assertFalse(resetting.reboot(unknown) || resetting.recover(unknown));
	}
	
	
	/**
	 * Like a Supplier<Boolean> but allowed to throw checked exceptions, so writeParams references
	 * fit it.
	 */
	private interface ThrowingWrite
	{
		boolean run() throws Exception;
	}
	
	
	@Test
	public void addressConversions() throws Exception
	{
		// Octets map high byte first: 0xC0, 0x00, 0x02, 0x14 give 192, 0, 2, 20.
		assertEquals(0xC0000214L, RFReaderNetParams.ipToLong("192.0.2.20"));
		assertEquals("192.0.2.20", RFReaderNetParams.longToIp(0xC0000214L));
		byte[] mac = RFReaderNetParams.macToByte("0a:1B:2c:3D:4e:5F");
		// Lower-case hex is accepted, and the result is eight bytes, the last two left zero.
		assertArrayEquals(new byte[] {0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F, 0, 0}, mac);
		// Only the first six bytes are formatted, in upper case.
		assertEquals("0A:1B:2C:3D:4E:5F", RFReaderNetParams.byteToMac(mac));
		try
		{
			RFReaderNetParams.macToByte("0A:1B:2C:3D:4E");
			fail("a MAC without six parts must throw");
		}
		catch(Exception expected)
		{
			assertEquals("The parameter format is error.", expected.getMessage());
		}
		try
		{
			// The five-byte array fails with a different message from the malformed string above.
			RFReaderNetParams.byteToMac(new byte[5]);
			fail("fewer than six bytes must throw");
		}
		catch(Exception expected)
		{
			assertEquals("Failed to convert the parameter.", expected.getMessage());
		}
	}
}
