/*
 * Connects a Unity player activity to a Bluetooth device library and to a host app. Unity calls
 * such as scan, connect and send go to the BluetoothLib singleton, and most are skipped when its
 * init failed. Device callbacks and the static entry points post Handler messages, and the Handler
 * forwards each known code to the Unity game object named in mAckGameObjectName. Unity requests
 * for saving, deleting, photographing and similar tasks reach the host app only through a
 * registered UnityListener. sMainActivity is set in onCreate and cleared in onDestroy, so the
 * static senders do nothing while no instance is alive.
 */
package com.example.bluetoothlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;

import com.ubtechinc.base.BluetoothLib;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity implements BluetoothLib.DeviceListener{
	
	/**
	 * Every MAC reported to notifyCallBack is appended here, duplicates included.
	 */
	private  ArrayList<String> foundDevices = new ArrayList<String>();
	/**
	 * Set by ConnenctBluetooth before the connection outcome is known; SendMsg and SetSendXTState
	 * do nothing while it is null.
	 */
	private String m_connenctDevice = null;
	/**
	 * Receiver of every UnitySendMessage in this class; starts as "MainClient" and is replaced by
	 * platformInit or OpenBluetooth.
	 */
	private String mAckGameObjectName = "MainClient";
	/**
	 * Holds the result of BluetoothLib init; when false, startScan, stopScan, OpenBluetooth and
	 * IsOpenBluetooth skip the library.
	 */
	boolean m_haveBluetooth = true;
	/**
	 * When non-null at onCreate, this activity is started right away on top of the Unity activity.
	 */
	private static Class<?> sOpenActivity = null;
	static UnityListener sUnityListener = null;
	/**
	 * Live instance that the static methods use to reach its handler; null before onCreate and
	 * after onDestroy.
	 */
	static MainActivity sMainActivity = null;
	private boolean photographFlag = false;
	/**
	 * Host-app callbacks; the String returned by PhotographResult is discarded by
	 * onActivityResult.
	 */
	public interface UnityListener 
	{
		void SaveModelOrActions(String args);
		void DelModel(String args);
		void BackThirdApp(Context last);
		void PublishModel(Context last, String args);
		void ActivationRobot(String mcuId, String sn);
		void CallPlatformFunc(Context last, String funcName, String arg);
		void Photograph(Context last, String sn, String packageName);
		void SaveModel(String modelName, int modelType);
		String PhotographResult(int requestCode, int resultCode, Intent data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passing this as the listener routes device callbacks to notifyCallBack, onReceiveData,
		// onDisConnected and onConnectState.
		m_haveBluetooth = BluetoothLib.getInstance().init(this, this);
		sMainActivity = this;
		// The launch happens before the extras are read, so a scene message can still be sent in
		// the same onCreate.
		if (null != sOpenActivity)
		{
			Intent intent = new Intent(this, sOpenActivity);
			startActivity(intent);		
		}
		Intent intent = getIntent();
		String modelID = intent.getStringExtra("modelID");
		// A modelID extra selects the GotoScene path; photographBack is only checked when there is
		// no modelID, and a missing modelType becomes 0.
		if (modelID != null )
		{
			String modelName = intent.getStringExtra("modelName");
			String picPath = intent.getStringExtra("picPath");
			int modelType = intent.getIntExtra("modelType", 0);
			
			JSONObject jsonObj = new JSONObject();
			try 
			{
				jsonObj.put("modelID", modelID);
				jsonObj.put("modelName", modelName);
				jsonObj.put("picPath", picPath);
				jsonObj.put("modelType", modelType);
			} 
			catch (JSONException e) 
			{
				// On failure the message is still sent with whatever keys were already put.
				e.printStackTrace();
			}
			UnityPlayer.UnitySendMessage(mAckGameObjectName, "GotoScene", jsonObj.toString());
		}
		else
		{
			String photographBack = intent.getStringExtra("photographBack");
			if (photographBack != null)
			{
				UnityPlayer.UnitySendMessage(mAckGameObjectName, "PhotographBack", photographBack);			
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the reference turns every static sender into a no-op once this instance is
		// gone.
		sMainActivity = null;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	 {
		super.onActivityResult(requestCode, resultCode, data);
		if (null != sUnityListener)
		{
			sUnityListener.PhotographResult(requestCode, resultCode, data);
		}
	 }

	/**
	 * Created while the activity is constructed, so it runs on that thread's looper; callbacks and
	 * static calls post here so all UnitySendMessage calls run on that one thread. Some codes map
	 * to differently named Unity methods, e.g. Goto_Unity to "GotoScene" and ChangeModelName to
	 * "ChangeRobotShowName". msg.obj must be non-null because toString is called on it.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		public void handleMessage(Message  msg){
			 switch(msg.what){		
		     case OnMsgAck:
		    	 UnityPlayer.UnitySendMessage(mAckGameObjectName, "OnMsgAck", msg.obj.toString());
		    	 break;
		     case OnFoundDevice:
		    	 UnityPlayer.UnitySendMessage(mAckGameObjectName, "OnFoundDevice", msg.obj.toString());
		    	 break;
		     case OnDisConnenct:
		    	 UnityPlayer.UnitySendMessage(mAckGameObjectName, "OnDisConnenct", msg.obj.toString());
		    	 break;
	    	 case ConnenctCallBack:
		    	 UnityPlayer.UnitySendMessage(mAckGameObjectName, "ConnenctCallBack", msg.obj.toString());
		    	 break;
		     case TimerForUnity:
		    	 UnityPlayer.UnitySendMessage(mAckGameObjectName, "TimerForUnity", msg.obj.toString());
		    	 break;
		     case PhotographBack:
		    	 UnityPlayer.UnitySendMessage(mAckGameObjectName, "PhotographBack", msg.obj.toString());
		    	 break;
		     case Goto_Unity:
		    	 UnityPlayer.UnitySendMessage(mAckGameObjectName, "GotoScene", msg.obj.toString());
		    	 break;
		     case DownLoadModel:
		    	 UnityPlayer.UnitySendMessage(mAckGameObjectName, "DownloadModel", msg.obj.toString());
		    	 break;
		     case ChangeModelName:
		    	 UnityPlayer.UnitySendMessage(mAckGameObjectName, "ChangeRobotShowName", msg.obj.toString());
		    	 break;
		     case DeleteModel:
		    	 UnityPlayer.UnitySendMessage(mAckGameObjectName, "DeleteModel", msg.obj.toString());
		    	 break;
		     case CallUnityFunc:
		    	 UnityPlayer.UnitySendMessage(mAckGameObjectName, "CallUnityFunc", msg.obj.toString());
		    	 break;
		     default:
		    	 break;
			 }
			}
	};

	/**
	 * Message codes 1 to 11 must stay distinct, and each needs a case in handleMessage or it is
	 * dropped by the default branch.
	 */
	private final int OnMsgAck = 1;
	private final int OnFoundDevice = 2;
	private final int OnDisConnenct = 3;
	private final int ConnenctCallBack = 4;
	private final int TimerForUnity = 5;
	private final int PhotographBack = 6;
	private final int Goto_Unity = 7;
	private final int DownLoadModel = 8;
	private final int ChangeModelName = 9;
	private final int DeleteModel = 10;
	private final int CallUnityFunc = 11;

	 /**
	  * Ties return b, e.g. Max(3, 3) gives 3 and Max(5, 2) gives 5.
	  */
	 public int Max(int a,int b)
	 {
		 return (a > b)?a:b;
	 }
	 

	/**
	 * Later Unity messages go to the new game object; firstLaunch is cleared on the first call
	 * only.
	 */
	public void platformInit(String gameObjectName)
	{
		mAckGameObjectName = gameObjectName;	
		if(firstLaunch){		
			firstLaunch=false;
		}
	}
    
	public void platformDestroy()
	{
		
	}
	public void startScan()
	{
		if (m_haveBluetooth)
		{
			BluetoothLib.getInstance().startScan();	
		}
	}
	public void stopScan()
	{
		if (m_haveBluetooth)
		{
			BluetoothLib.getInstance().stopScan();	
		}
	}
	public void OpenBluetooth(String gameObjectName)
	{
		mAckGameObjectName = gameObjectName;
		if (m_haveBluetooth)
		{
			BluetoothLib.getInstance().open();
		}
	}
	/**
	 * Unlike the scan and open calls, this and DisConnenct do not check m_haveBluetooth.
	 */
	public void Close()
	{
		BluetoothLib.getInstance().close();
	}
	public boolean IsOpenBluetooth()
	{
		if (m_haveBluetooth)
		{
			return BluetoothLib.getInstance().isOpen();	
		}
		return false;
		
	}
	public void DisConnenct()
	{
		BluetoothLib.getInstance().disConect();
	}
	@Override
	public String notifyCallBack(String mac) {
		foundDevices.add(mac);
		Message msg = handler.obtainMessage(OnFoundDevice, mac);
		handler.sendMessage(msg);
		return null;
	}

	// The back key is swallowed; all other keys go to the default handling.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Wall-clock milliseconds since the epoch, so it can jump if the device clock changes.
	 */
	public long GetUnixMs()
	{
	   return System.currentTimeMillis(); 
	}
	/**
	 * The MAC is stored before connecting so later SendMsg calls target it; the outcome arrives
	 * through onConnectState.
	 */
	public void ConnenctBluetooth(String mac)
	{
		m_connenctDevice = mac;
		BluetoothLib.getInstance().onConnect(mac);
	}
	public void CannelConnect()
	{
		BluetoothLib.getInstance().cancelConnect();
	}

	/**
	 * Silently dropped when no device has been chosen through ConnenctBluetooth.
	 */
	public void SendMsg(byte cmd, byte[] param, int len) throws UnsupportedEncodingException
	{
	    if (m_connenctDevice != null) {
		BluetoothLib.getInstance().sendData(m_connenctDevice, cmd, param, len);   
	    }
	}
	
	public void SaveModelOrActions(String contents)
	{
		if (null != sUnityListener)
		{
			sUnityListener.SaveModelOrActions(contents);
		}
	}
	public void DelModel(String contents)
	{
		if (null != sUnityListener)
		{
			sUnityListener.DelModel(contents);		
		}
	}
	public void ActivityFinish()
	{
		if (null != sUnityListener)
		{
			sUnityListener.BackThirdApp(MainActivity.this);
		}
	}
	public void PublishModel(String modelName)
	{
		if (null != sUnityListener)
		{
			sUnityListener.PublishModel(MainActivity.this, modelName);	
		}
	}
	public void ActivationRobot(String mcuId, String sn)
	{
		if (null != sUnityListener)
		{
			sUnityListener.ActivationRobot(mcuId, sn);	
		}
	}
	/**
	 * Needs a live sMainActivity as well as a listener, and passes that static instance as the
	 * context.
	 */
	public void CallPlatformFunc(String funcName, String arg)
	{
		if (null != sUnityListener && null != sMainActivity)
		{
			sUnityListener.CallPlatformFunc(sMainActivity, funcName, arg);
		}
	}
	/**
	 * Only 1 turns the state on; any other value, e.g. 0 or 2, turns it off.
	 */
	public void SetSendXTState(int state)
	{
		if (m_connenctDevice != null) {
			if (1 == state)
			{
				BluetoothLib.getInstance().SetSendXTState(m_connenctDevice, true);
			}
			else
			{
				BluetoothLib.getInstance().SetSendXTState(m_connenctDevice, false);
			}
		} 
	}
	/**
	 * The host's result comes back through onActivityResult, which hands it to PhotographResult.
	 */
	public void Photograph(String modelName, String path)
	{
		if (null != sUnityListener)
		{
			photographFlag = true;
			sUnityListener.Photograph(MainActivity.this, modelName, path);			
		}
	}
	public void SaveModel(String name ,int modelType)
	{
		if (null != sUnityListener)
		{
			sUnityListener.SaveModel(name, modelType);			
		}
	}
	public static void RegisterUnityListener(UnityListener lis)
	{
		sUnityListener = lis;
	}
	/**
	 * The listener is stored even if nothing else happens, which is the case when there is no
	 * instance and last is null. With no instance, the extras are read in the new activity's
	 * onCreate; otherwise the same JSON is posted to the live handler.
	 */
	public static void GotoUnity(Context last, String modelID, String modelName,  String picPath, int modelType, UnityListener lis)
	{
		sUnityListener = lis;
		if (sMainActivity == null)
		{
			if (last != null)
			{
				Intent intent = new Intent(last, MainActivity.class);
				intent.putExtra("modelID", modelID);	
				intent.putExtra("modelName", modelName);	
				intent.putExtra("picPath", picPath);	
				intent.putExtra("modelType", modelType);	
				last.startActivity(intent);
			}
		}
		else
		{
			JSONObject jsonObj = new JSONObject();
			try 
			{
				jsonObj.put("modelID", modelID);
				jsonObj.put("modelName", modelName);
				jsonObj.put("picPath", picPath);
				jsonObj.put("modelType", modelType);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			// Brings the running instance to the front when a context is given; the scene change
			// itself goes through the handler, since onCreate will not run again for an existing instance.
			if (last != null)
			{
				Intent intent = new Intent(last, MainActivity.class);
				last.startActivity(intent);			
			}
			Message msg = sMainActivity.handler.obtainMessage(sMainActivity.Goto_Unity, jsonObj.toString());
			sMainActivity.handler.sendMessage(msg);
		}
	}
	/**
	 * last is not used; picPath is dropped when no instance exists.
	 */
	public static void PhotographBack(Context last, String picPath)
	{
		if (sMainActivity != null)
		{
			Message msg = sMainActivity.handler.obtainMessage(sMainActivity.PhotographBack, picPath);
			sMainActivity.handler.sendMessage(msg);
		}
	}
	/**
	 * The name is sent under the "modelID" key, so Unity reads it as an ID.
	 */
	public static void DownloadModel(String name, int modelType)
	{
		if (sMainActivity != null)
		{
			JSONObject jsonObj = new JSONObject();
			try 
			{
				jsonObj.put("modelID", name);
				jsonObj.put("modelType", modelType);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			Message msg = sMainActivity.handler.obtainMessage(sMainActivity.DownLoadModel, jsonObj.toString());
			sMainActivity.handler.sendMessage(msg);
		}
	}
	public static void ChangeModelName(String name)
	{
		if (sMainActivity != null)
		{
			Message msg = sMainActivity.handler.obtainMessage(sMainActivity.ChangeModelName, name);
			sMainActivity.handler.sendMessage(msg);
		}
	}
	/**
	 * Same JSON shape as DownloadModel, but delivered to Unity's DeleteModel.
	 */
	public static void DeleteModel(String name, int modelType)
	{
		if (sMainActivity != null)
		{
			JSONObject jsonObj = new JSONObject();
			try 
			{
				jsonObj.put("modelID", name);
				jsonObj.put("modelType", modelType);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			Message msg = sMainActivity.handler.obtainMessage(sMainActivity.DeleteModel, jsonObj.toString());
			sMainActivity.handler.sendMessage(msg);
		}
	}
	
	/**
	 * arg is stored as given, so its JSON form depends on its type.
	 */
	public static void CallUnityFunc(String funcName, Object arg)
	{
		if (sMainActivity != null)
		{
			JSONObject jsonObj = new JSONObject();
			try 
			{
				jsonObj.put("funcName", funcName);
				jsonObj.put("arg", arg);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			Message msg = sMainActivity.handler.obtainMessage(sMainActivity.CallUnityFunc, jsonObj.toString());
			sMainActivity.handler.sendMessage(msg);
		}
	}
	
	public static void SetOpenActivity(Class<?> cls)
	{
		sOpenActivity = cls;
	}
	
	// Packs [mac length][mac][len][cmd][payload] and hands it to Unity as Base64.
	@Override
	public void onReceiveData(String mac, byte cmd, byte[] param, int len) {
		// Command 0x03 is never forwarded. Example: mac "AA:BB" (5 bytes), len 2, param {7, 8}
		// give 10 bytes: [5, 'A','A',':','B','B', 2, cmd, 7, 8]. len must not exceed param.length,
		// and it is cast to a byte, so values above 127 read as negative if treated as signed.
		if(cmd != 0x03){
			byte [] lenAndCmd = new byte[2];
			lenAndCmd[0] = (byte)len;
			lenAndCmd[1] = cmd;
			byte [] macBytes = mac.getBytes();
			byte [] bytes = new byte[param.length + 3 + macBytes.length]; 
			bytes[0] = (byte) macBytes.length;
			System.arraycopy(macBytes, 0, bytes, 1, macBytes.length);
			System.arraycopy(lenAndCmd, 0, bytes, 1+macBytes.length, 2);
			System.arraycopy(param, 0, bytes, 3+macBytes.length, len);
			String arg = new String(Base64.encode(bytes, Base64.DEFAULT));
			Message msg = handler.obtainMessage(OnMsgAck, arg);
			handler.sendMessage(msg);	
		}
	}

	@Override
	public void onDisConnected(String mac) {
		// The MAC goes to Unity's OnDisConnenct as-is.
		Message msg = handler.obtainMessage(OnDisConnenct, mac);
		handler.sendMessage(msg);
	}
	/**
	 * Only read and cleared in platformInit.
	 */
	private boolean firstLaunch=true;

	@Override
	public void onConnectState(boolean connected, String mac) {
		// A failed or lost connection is reported as an empty string rather than the MAC, which
		// also keeps msg.obj non-null for the handler.
		String deviceMac = "";
		if(connected)
		{
			deviceMac = mac;
		}
		Message msg = handler.obtainMessage(ConnenctCallBack, deviceMac);
		handler.sendMessage(msg);

	}

}
