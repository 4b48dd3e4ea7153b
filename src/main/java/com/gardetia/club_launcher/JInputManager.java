/*
 * Packages game-controller key presses and three-axis sensor readings into Bundles and sends them
 * as app-wide Android broadcasts, while a receiver registered for the same actions turns them back
 * into objects and hands them to a listener. A second action carries caller-built Bundles through
 * unchanged. Separately, a config builder collects plugin ID/MutexType pairs and writes them to
 * DeviceConfig.xml, patching an existing file in place or creating a new one. All inner classes
 * are non-static, so senders, receivers and builders share the outer mContext and must be obtained
 * through the Get... factory methods of an instance.
 */
package com.gardetia.club_launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JInputManager {
	/**
	 * Gates debug logging; while false every `if (D)` log is skipped, though a few Log.e calls in
	 * ReviseExistsXml run unconditionally.
	 */
	private static boolean D = false;
	private static String TAG = "++Jinput_Manager++";
	/**
	 * Action names and extra keys are shared by sender and receiver; both sides must use the same
	 * strings or broadcasts are filtered out or fields come back with defaults.
	 */
	final static public String JInputManager_RawData_Action = "JInputManager_RawData_Action";
	final static public String JInputManager_InputData_Action = "JInputManager_InputData_Action";
	final static public String JInputManager_InputData_Index = "JInputManager_InputData_Index";
	final static public String JInputManager_InputData_Axis = "JInputManager_InputData_Axis";
	final static public String JInputManager_InputData_DeviceType = "JInputManager_InputData_DeviceType";
	final static public String JInputManager_InputData_Plugin = "JInputManager_InputData_Plugin";
	final static public String JInputManager_InputData_KeyCode = "JInputManager_InputData_KeyCode";
	final static public String JInputManager_InputData_KeyState = "JInputManager_InputData_KeyState";

	/**
	 * Used for sendBroadcast, registerReceiver/unregisterReceiver and getFilesDir by every inner
	 * class.
	 */
	private Context mContext = null;

	public JInputManager(Context context) {
		if (D) Log.e(TAG, " +++ JInputManager +++ ");
		mContext = context;
	}

	/**
	 * JInputData 输入数据
	 */
	public class JInputData {
		/**
		 * Always three entries, x, y, z; key events carry zeros here.
		 */
		public float m_Axis[];
		/**
		 * -1 marks a field not set by either setter; sensor data resets the key fields to -1.
		 */
		public int m_Index = -1;
		public int m_DeviceType = -1;
		public int m_PluginId = -1;
		public int m_KeyCode = -1;
		public int m_KeyState = -1;

		public JInputData() {
			m_Axis = new float[3];
			m_Axis[0] = 0.0f;
			m_Axis[1] = 0.0f;
			m_Axis[2] = 0.0f;
		}
		/**
		 * Axis values are zeroed so a reused object does not carry stale sensor readings along
		 * with a key event.
		 */
		public void SetInputKeyData(int mindex,int DeviceType,int PluginId,int KeyState,int KeyCode)
		{
			m_Index = mindex;
			m_DeviceType = DeviceType;
			m_PluginId = PluginId;
			m_KeyState = KeyState;
			m_KeyCode = KeyCode;
			m_Axis[0] = 0.0f;
			m_Axis[1] = 0.0f;
			m_Axis[2] = 0.0f;
			if(D) Log.e(TAG, "GetJKeyData - index :"+m_Index + " m_DeviceType :" + m_DeviceType + " m_PluginId :" + m_PluginId + " m_KeyState :" + m_KeyState + " m_KeyCode :" + m_KeyCode);
		}
		public void SetInputSensorData(int mindex, int DeviceType, int PluginId, float x, float y, float z) {
			m_Index = mindex;
			m_DeviceType = DeviceType;
			m_PluginId = PluginId;
			m_KeyState = -1;
			m_KeyCode = -1;
			m_Axis[0] = x;
			m_Axis[1] = y;
			m_Axis[2] = z;
			if (D) Log.e(TAG, "GetJSensorData - index :" + m_Index + " m_DeviceType :" + m_DeviceType + " m_PluginId :" + m_PluginId + " x :" + m_Axis[0] + " y :" + m_Axis[1] + " z:" + m_Axis[2]);
		}

		public Bundle ToBundle() {
			Bundle bundle = new Bundle();
			bundle.putInt(JInputManager_InputData_Index, m_Index);
			bundle.putInt(JInputManager_InputData_DeviceType, m_DeviceType);
			bundle.putInt(JInputManager_InputData_Plugin, m_PluginId);
			bundle.putInt(JInputManager_InputData_KeyCode, m_KeyCode);
			bundle.putInt(JInputManager_InputData_KeyState, m_KeyState);
			bundle.putFloatArray(JInputManager_InputData_Axis, m_Axis);
			return bundle;
		}

		/**
		 * Missing int keys come back as 0, not the -1 the constructor uses; m_Axis is replaced by
		 * the Bundle's array, so it is null if the axis key is absent.
		 */
		public void FromBundle(Bundle bundle) {
			m_Index = bundle.getInt(JInputManager_InputData_Index,0);
			m_DeviceType = bundle.getInt(JInputManager_InputData_DeviceType,0);
			m_PluginId = bundle.getInt(JInputManager_InputData_Plugin,0);
			m_KeyCode = bundle.getInt(JInputManager_InputData_KeyCode,0);
			m_KeyState = bundle.getInt(JInputManager_InputData_KeyState,0);
			m_Axis = bundle.getFloatArray(JInputManager_InputData_Axis);
		}
	}

	public JInputData GetInputData() {
		return new JInputData();
	}

	/**
	 * Arguments are reordered: id becomes m_Index, mobiletype m_DeviceType, devicetype m_PluginId.
	 * Example: SendKeyDataBroadcast(1, 2, 3, 0, 66) yields index 3, device type 1, plugin 2, state
	 * 0, keycode 66.
	 */
	public void SendKeyDataBroadcast(int mobiletype, int devicetype, int id, int nstate, int nkeycode) {
		JInputData Data = GetInputData();
		Data.SetInputKeyData(id, mobiletype, devicetype, nstate, nkeycode);
		GetInputSender().SendDataBroadcast(Data);
	}

	public void SendSensorDataBroadcast(int mobiletype, int devicetype, int id, float fx, float fy, float fz) {
		JInputData Data = GetInputData();
		Data.SetInputSensorData(id, mobiletype, devicetype, fx, fy, fz);
		GetInputSender().SendDataBroadcast(Data);
	}

	/**
	 * The Bundle goes out under the raw-data action as given, so only a RawDataListener receiver
	 * sees it.
	 */
	public void SendBundleBroadcast(Bundle bundle) {
		GetInputSender().SendComManioBroadcast(bundle);
	}

	/**
	 * Holds no state; each GetInputSender call creates a fresh instance bound to the outer
	 * context.
	 */
	public class JInputSender {
		public void SendDataBroadcast(JInputData data) {
			Intent intent = new Intent(); 	// 构造一个intent对象
			intent.setAction(JInputManager_InputData_Action); // 设置intent动作
			intent.putExtras(data.ToBundle());
			mContext.sendBroadcast(intent);
		}

		public void SendComManioBroadcast(Bundle bundle) {
			Intent intent = new Intent(); 	// 构造一个intent对象
			intent.setAction(JInputManager_RawData_Action); // 设置intent动作
			intent.putExtras(bundle);
			mContext.sendBroadcast(intent);
		}
	}

	public JInputSender GetInputSender() {
		return new JInputSender();
	}

	public interface InputListener {
		public abstract void onReceiveInput(JInputData info);
	}

	public interface RawDataListener {
		public abstract void onReceiveRawData(Bundle bundle);
	}

	/**
	 * Exactly one of the two listeners is set, depending on the constructor, so broadcasts of the
	 * other action are received but dropped.
	 */
	public class JInputReceiver {
		public BroadcastReceiver mBroadcastReceiver;
		public InputListener mDataInputListener;
		public RawDataListener	mDataRawListener;

		public JInputReceiver(InputListener listen) {
			mDataInputListener = listen;
		}

		public JInputReceiver(RawDataListener listen) {
			mDataRawListener = listen;
		}

		/**
		 * Registers a dynamic receiver for both actions; deliveries reach the listener only
		 * between this call and StopServer.
		 */
		public void StartServer() {
			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// A broadcast without an action is logged and ignored.
					if(action == null)
					{
						if (D) Log.e(TAG, "action is null ... ");
					}
					else if (action.equals(JInputManager_InputData_Action))
					{
						Bundle bundle = intent.getExtras();
						if (bundle != null) {
							// A new object is built per broadcast, so the listener may keep it
							// without it being overwritten.
							JInputData data = new JInputData();
							data.FromBundle(bundle);
							if (mDataInputListener != null) {
								if (D) Log.e(TAG, " ----- BroadcastReceiver --- mDataInputListener");
								mDataInputListener.onReceiveInput(data);
							}
						}
					} 
					else if(action.equals(JInputManager_RawData_Action)) 
					{
						// The raw Bundle is passed on without copying or checking its keys.
						Bundle bundle = intent.getExtras();
						if (bundle != null) {
							if (mDataRawListener != null) {
								if (D) Log.e(TAG, " ----- BroadcastReceiver --- mDataRawListener");
								mDataRawListener.onReceiveRawData(bundle);
							}
						}
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(JInputManager_RawData_Action);
			filter.addAction(JInputManager_InputData_Action);
			mContext.registerReceiver(mBroadcastReceiver, filter);
		}

		/**
		 * Must follow StartServer; otherwise mBroadcastReceiver is null or unregistered and the
		 * platform call throws.
		 */
		public void StopServer() {
			if (D) Log.e(TAG, " ----- BroadcastReceiver --- StopServer");
			mContext.unregisterReceiver(mBroadcastReceiver);
		}
	}

	public JInputReceiver GetInputReceiver(InputListener listen){
		return new JInputReceiver(listen);
	}

	public JInputReceiver GetInputReceiver(RawDataListener listen){
		return new JInputReceiver(listen);
	}

	/**
	 * Callers add plugins with AddDevPluginInfo, then call CreatDeviceConfigXml; the list order
	 * becomes the order of Plugin elements in the file.
	 */
	public class JInputConfigBuilder {
		public List<DevPlugin> PluginList = new ArrayList<DevPlugin>();
		private Document document;
		private DocumentBuilder builder;
		public JInputConfigBuilder() {
			if (D) Log.e(TAG, " ++DevPluginConfig ++ ");
			try {
				PluginList.clear();
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// One builder serves both the parse path and the new-document path.
				builder = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Duplicates are not checked; each call adds another Plugin entry.
		 */
		public void AddDevPluginInfo(int ID, int MutexType) {
			DevPlugin plugin = new DevPlugin();
			plugin.ID = ID;
			plugin.MutexType = MutexType;
			PluginList.add(plugin);
		}

		/**
		 * An empty list returns early and leaves any existing file untouched. Otherwise the target
		 * is files/UserData/Lobby/DeviceConfig.xml, and a fresh file is written only when
		 * ReviseExistsXml reports 0.
		 */
		public void CreatDeviceConfigXml() {
			try {
				int nDev_Size = PluginList.size();
				if (D) Log.e(TAG, "DevList : " + "nDevPluginSize :  " + nDev_Size);
				if (nDev_Size <= 0) {
					if (D) Log.e(TAG, "未配置相应的手柄设备id，采用默认模式修改 - c端已实现");
					return;
				} else {
					File szFilesDir = mContext.getApplicationContext().getFilesDir();
					if (D) Log.e(TAG, "szFilesDir : " + szFilesDir.toString());
					String strDirPath = szFilesDir.toString() + File.separator + "UserData" + File.separator + "Lobby";
					File destDir = new File(strDirPath);
					if (!destDir.exists()) {
						if (D) Log.e(TAG, "Creat UserData/Lobby/ ... ");
						destDir.mkdirs();
					}

					String strXmlPath = strDirPath + File.separator + "DeviceConfig.xml";
					if (D) Log.e(TAG, "strXmlPath : " + strXmlPath);

					// 0 means no usable file remains, 1 means it was rewritten, 2 means it failed
					// and is left alone.
					int m_revise = ReviseExistsXml(nDev_Size, strXmlPath);
					if (m_revise == 0) {
						ReviseNewXml(strXmlPath);
					}
					if (D) Log.e(TAG, "m_revise : " + m_revise);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns 0 when the file is absent or was deleted for being unusable, 1 after updating
		 * it, and 2 when it could not be handled.
		 */
		public int ReviseExistsXml(int nDev_size, String strxmlpath) {
			try {
				File file = new File(strxmlpath);
				if (!file.exists()) {
					if (D) Log.e(TAG, " xml is not exists ," + "start to creat new xml .... ");
					return 0;
				} else {
					if (D) Log.e(TAG, " xml is already exists , start to revise xml .... ");
					document = builder.parse(file);
					Element Root = document.getDocumentElement();
					String szRoot = Root.getNodeName();
					if (D) Log.e(TAG, "node -- name : " + szRoot);
					// A file with any other root element is deleted so the caller can write a new
					// one.
					if (!szRoot.equals("Root")) {
						boolean d = file.delete();
						if (d) {
							Log.e(TAG, "delete xml is successed ...");
							return 0;
						} else {
							Log.e(TAG, "delete xml is faild ... ");
							return 2;
						}
					}

					/*Node (Plugins)*/
					Element PluginsElement = (Element) Root.getElementsByTagName(
							"Plugins").item(0);

					/*Node (Plugin)*/
					NodeList NodePluginList = PluginsElement.getElementsByTagName("Plugin");
					// The NodeList is live, so its length is captured before elements are added or
					// removed.
					int nXmlPluginlength = NodePluginList.getLength();

					// Walking backward keeps lower indices valid while surplus nodes are removed
					// from the live list. Example: 2 plugins, 4 in the file: i=3 and i=2 are
					// removed, i=1 and i=0 get new attributes.
					if (nDev_size <= nXmlPluginlength) {
						if (D) Log.e(TAG, "输入设备小于xml配置设备值 " + " ......... ");
						for (int i = nXmlPluginlength - 1; i >= 0; i--) {
							Element item = (Element) NodePluginList.item(i);
							if (D) Log.e(TAG, "item.Name  : " + item.getNodeName());
							if (i < nDev_size) {
								String ID = String.valueOf(PluginList.get(i).ID);
								String MutexType = String.valueOf(PluginList.get(i).MutexType);
								item.setAttribute("ID", ID);
								item.setAttribute("MutexType",MutexType);
								if (D) Log.e(TAG, "Plugin : ID :  " + ID
										+ "  Plugin : MutexType" + " : "+ MutexType);
							} else {
								PluginsElement.removeChild(item);
							}
						}
					}

					// Example: 5 plugins, 3 in the file: indices 0 to 2 are overwritten in place
					// and 3 and 4 are appended as new Plugin elements.
					if (nDev_size > nXmlPluginlength) {
						if (D) Log.e(TAG, "输入设备大于xml配置设备值 " + " ------- ");
						for (int i = 0; i < nDev_size; i++) {
							if (i < nXmlPluginlength) {
								Element item = (Element) NodePluginList.item(i);
								String ID = String.valueOf(PluginList.get(i).ID);
								String MutexType = String.valueOf(PluginList.get(i).MutexType);
								item.setAttribute("ID", ID);
								item.setAttribute("MutexType",MutexType);
								if (D) Log.e(TAG, "Plugin : ID :  " + ID+ "  Plugin : MutexType" + " : "+ MutexType);
							} else {
								Element item = document.createElement("Plugin");
								String ID = String.valueOf(PluginList.get(i).ID);
								String MutexType = String.valueOf(PluginList.get(i).MutexType);
								item.setAttribute("ID", ID);
								item.setAttribute("MutexType",MutexType);
								PluginsElement.appendChild(item);
								if (D) Log.e(TAG, "Plugin : ID :  " + ID+ "  Plugin : MutexType" + " : "+ MutexType);
							}
						}
					}

					// The whole document is rewritten even when counts match, so existing entries
					// take the list's values.
					WriteXML(document,file);
					return 1;
				}
			} catch (SAXException e) {
				if (D) Log.e(TAG, "ReviseExistsXml is fiald ... ");
				e.printStackTrace();
				// Unparseable XML is deleted and reported as 0 so a new file is created; if the
				// delete fails, control reaches return 2.
				if (new File(strxmlpath).delete()) return 0;
			} catch (IOException e) {
				if (D) Log.e(TAG, "ReviseExistsXml is fiald ... ");
				e.printStackTrace();
			}
			return 2;
		}

		/**
		 * Returns 1 after writing a new file and 0 otherwise, including when the file already
		 * exists.
		 */
		public int ReviseNewXml(String strXmlPath) {
			try {
				File file = new File(strXmlPath);
				if (!file.exists()) {
					document = builder.newDocument();
					Element Root = document.createElement("Root");
					document.appendChild(Root);
					Element ePlugins = document.createElement("Plugins");
					// Plugin elements are built under Plugins before it is attached to Root; the
					// result is the same either way.
					for (DevPlugin Dev : PluginList) {
						Element ePlugin = document.createElement("Plugin");
						ePlugin.setAttribute("ID", String.valueOf(Dev.ID));
						ePlugin.setAttribute("MutexType",String.valueOf(Dev.MutexType));
						ePlugins.appendChild(ePlugin);
						if (D) Log.e(TAG, "Plugin : ID :  " + Dev.ID + "  Plugin : MutexType" + " : "+ Dev.MutexType);
					}
					Root.appendChild(ePlugins);

					WriteXML(document, file);
					return 1;
				} else {
					if (D) Log.e(TAG, "DeviceConfig.xml is exists ... ");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		/**
		 * Serializes the DOM as indented UTF-8, overwriting the file; the writer is closed in
		 * finally so a failed transform does not leak the stream.
		 */
		public void WriteXML(Document doc, File file) {
			try {
				Transformer t = TransformerFactory.newInstance().newTransformer();
				t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				t.setOutputProperty(OutputKeys.INDENT,"yes");
				PrintWriter writer = new PrintWriter(new FileOutputStream(file));
				try {
					t.transform(new DOMSource(doc), new StreamResult(writer));
				} finally {
					writer.close();
				}
				if (D) Log.e(TAG, "Wirte --- DeviceConfigXml is Sucessed ... ");
			} catch (TransformerException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		/**
		 * One configured device: its plugin ID and MutexType, written as XML attributes.
		 */
		public class DevPlugin {
			public int ID = 0;
			public int MutexType = 0;
		}
	}

	/**
	 * Each call returns a new builder with an empty plugin list.
	 */
	public JInputConfigBuilder GetInputConfigBuilder(){
		return new JInputConfigBuilder();
	}
	
}
