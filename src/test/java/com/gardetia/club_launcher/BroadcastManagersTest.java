/*
 * Robolectric tests for JInputManager, its config builder and JPaymentManager, all built on the
 * test application context. A test sends through a manager, then checks what the registered
 * listeners collected. Broadcasts reach listeners only when deliver() drains the main looper, so
 * every batch of sends is followed by it before asserting. The config test reads and writes one
 * real file under the files dir, so its four steps depend on running in the order written.
 */
package com.gardetia.club_launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastManagersTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	/**
	 * Robolectric keeps sent broadcasts queued on the paused main looper. Idling it runs every
	 * pending onReceive, so listeners see nothing before this is called.
	 */
	private static void deliver() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void inputBroadcastsReachTheirListenersUntilStopped() {
		JInputManager input = new JInputManager(mContext);
		List<JInputManager.JInputData> inputs = new ArrayList<>();
		List<Bundle> raws = new ArrayList<>();
		// The cast picks the GetInputReceiver overload. The InputListener receiver gets parsed key
		// and sensor data, and the RawDataListener receiver gets the sent Bundle as it is.
		JInputManager.JInputReceiver inputReceiver = input.GetInputReceiver((JInputManager.InputListener) inputs::add);
		JInputManager.JInputReceiver rawReceiver = input.GetInputReceiver((JInputManager.RawDataListener) raws::add);
		inputReceiver.StartServer();
		rawReceiver.StartServer();

		// The arguments map to fields as the assertion below shows: 1 is m_DeviceType, 2 is
		// m_PluginId, 3 is m_Index, 4 is m_KeyState and 5 is m_KeyCode.
		input.SendKeyDataBroadcast(1, 2, 3, 4, 5);
		// Sensor data also arrives as a JInputData, with the three floats in m_Axis and m_KeyCode
		// set to -1.
		input.SendSensorDataBroadcast(1, 2, 3, 0.5f, -1f, 9.8f);
		Bundle raw = new Bundle();
		raw.putString("Params", "OnCreateMainActivity");
		input.SendBundleBroadcast(raw);
		deliver();

		// Two entries, not three: the raw Bundle reaches only the RawDataListener.
		assertEquals(2, inputs.size());
		JInputManager.JInputData key = inputs.get(0);
		assertArrayEquals(new int[] { 3, 1, 2, 4, 5 },
				new int[] { key.m_Index, key.m_DeviceType, key.m_PluginId, key.m_KeyState, key.m_KeyCode });
		assertArrayEquals(new float[] { 0.5f, -1f, 9.8f }, inputs.get(1).m_Axis, 0f);
		assertEquals(-1, inputs.get(1).m_KeyCode);
		assertEquals(1, raws.size());
		assertEquals("OnCreateMainActivity", raws.get(0).getString("Params"));

		// Only the input receiver is stopped, so the key event sent next must leave the list at 2.
		inputReceiver.StopServer();
		input.SendKeyDataBroadcast(1, 2, 3, 4, 5);
		deliver();
		assertEquals(2, inputs.size());
	}

	@Test
	public void deviceConfigIsWrittenRevisedAndReplaced() throws Exception {
		// Every builder writes this same fixed path under the files dir, whichever manager
		// instance created it.
		File xml = new File(mContext.getFilesDir(), "UserData/Lobby/DeviceConfig.xml");
		JInputManager.JInputConfigBuilder one = new JInputManager(mContext).GetInputConfigBuilder();
		one.AddDevPluginInfo(7, 1);
		one.CreatDeviceConfigXml();
		String first = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		// Splitting on "<Plugin " gives one more piece than there are Plugin elements, so one
		// plugin gives 2 pieces and a count of 1.
		assertEquals(1, first.split("<Plugin ").length - 1);
		assertTrue(first.contains("ID=\"7\"") && first.contains("MutexType=\"1\""));

		// A second builder rewrites the same file, and its three plugins replace ID 7 instead of
		// being added after it.
		JInputManager.JInputConfigBuilder two = new JInputManager(mContext).GetInputConfigBuilder();
		two.AddDevPluginInfo(8, 0);
		two.AddDevPluginInfo(9, 2);
		two.AddDevPluginInfo(10, 1);
		two.CreatDeviceConfigXml();
		String grown = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		assertEquals(3, grown.split("<Plugin ").length - 1);
		assertTrue(grown.contains("ID=\"8\"") && grown.contains("ID=\"10\"") && !grown.contains("ID=\"7\""));

		// Writing from the first builder again shrinks the file back to its single plugin, so each
		// write holds only that builder's list.
		one.CreatDeviceConfigXml();
		String shrunk = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		assertEquals(1, shrunk.split("<Plugin ").length - 1);
		assertTrue(shrunk.contains("ID=\"7\""));

		// A file that is not in the expected form is replaced by a fresh document with a Root
		// element, not merged into.
		Files.write(xml.toPath(), "<Other/>".getBytes());
		one.CreatDeviceConfigXml();
		String replaced = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		assertTrue(replaced.contains("<Root>") && replaced.contains("ID=\"7\""));
	}

	@Test
	public void paymentRequestAndReplyReachTheListenerAsSent() {
		JPaymentManager payment = new JPaymentManager(mContext);
		List<String> received = new ArrayList<>();
		// The reply is reduced here to the order id and status, which shows the status going from
		// new to paid.
		payment.GetPaymentReceiver(new JPaymentManager.JPaymentListener() {
			public void onRequestPayment(JPaymentManager.JPaymentOrder o) {
				received.add("request " + o.m_OrderId + " " + o.m_UserId + " " + o.m_ItemName + " " + o.m_ItemDescribe
						+ " " + o.m_HttpCallback + " " + o.m_Price + " " + o.m_Status);
			}

			public void onReplyPayment(JPaymentManager.JPaymentOrder o) {
				received.add("reply " + o.m_OrderId + " " + o.m_Status);
			}
		}).StartServer();

		// The arguments fill m_OrderId, m_UserId, m_ItemName, m_ItemDescribe, m_HttpCallback,
		// m_Price and m_Status in that order, as the joined string asserted below shows.
		payment.SendRequestPayBroadCast("o1", "u1", "gold", "100 gold", "https://pay.example/cb", "6", "new");
		payment.SendReplyPayBroadCast("o1", "u1", "gold", "100 gold", "https://pay.example/cb", "6", "paid");
		deliver();
		// Request comes before reply in the list, matching the order in which they were sent.
		assertEquals(List.of("request o1 u1 gold 100 gold https://pay.example/cb 6 new", "reply o1 paid"), received);
	}
}
