/*
 * Runs a background service that links to a paired Bluetooth HUD and keeps resending a display
 * packet to it. onStartCommand creates a RunThread and posts RUN_MESSAGE_START to mRunHandler,
 * which connects to a bonded device whose name contains "HUD_BT" and starts the thread. The thread
 * posts RUN_MESSAGE_CHANGE_DATA every mRunIntervalTime ms, and each one writes whatever PacketData
 * holds at that moment. The broadcast receiver rebuilds PacketData from intent extras, and
 * mHandler gathers firmware text replies in three stages. Both handlers are created with no looper
 * argument, so they run on the thread that constructs the service, while RunThread also changes
 * the shared speed and distance fields.
 */
package tsi.apro.alertpro4android;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.Set;

/**
 * Service that connects to the Bluetooth HUD and periodically sends it display packets.
 */
public class HUDService extends Service {
	// Debugging
	private static final String TAG = "HUD_Service";
	private static final boolean D = true;

	// Message types sent from the BluetoothHUD link
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	/**
	 * Characters received in the current firmware-info stage. It is reset to 0 each time a stage's
	 * threshold is passed.
	 */
	private int MSG_FW_CNT = 0;

	/**
	 * Reply text appended chunk by chunk by mHandler: stage 0 fills ReadFWVer, stage 1 fills
	 * ReadFWBuildVer and stage 2 fills ReadSerialNum.
	 */
	public String ReadFWVer="";
	public String ReadFWBuildVer="";
	public String ReadSerialNum="";

	/**
	 * Copied into bytes 2, 4 and 3 of the 7-byte "$S" settings packet built by
	 * RUN_MESSAGE_SETTING.
	 */
	private byte mHudUsed = 1;
	private byte mHudBright = 5;
	private byte mHudBrightAuto = 0;

	// Key names received from the BluetoothHUD link
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	// 장치의 블루투스 Name 명칭
	private static final String mBDID = "HUD_BT";
	private String mConnectedDeviceName = null;

	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;

	// The HUD's Bluetooth link
	private BluetoothHUD mChatService = null;
	/**
	 * Set one second after the link reports STATE_CONNECTED and cleared by RUN_MESSAGE_STOP. It
	 * gates only the firmware-info requests in mHandler, not the periodic CHANGE_DATA writes.
	 */
	private boolean mSendFlag = false;

	// Run Thread
	private RunThread mRunThread = null;
	private int mRunIntervalTime = 400; // ms
	private static final int RUN_TIME_DEFAULT = 400;
	public static final int RUN_MESSAGE_SEND = 1;
	public static final int RUN_MESSAGE_START = 2;
	public static final int RUN_MESSAGE_CHANGE_DATA = 3;
	public static final int RUN_MESSAGE_STOP = 4;
	public static final int RUN_MESSAGE_SETTING = 5;
	public static final int RUN_MESSAGE_INFO = 6;

	// HUD 표시 켜기, 끄기
	public static final int HUD_DISP_ON = 1;
	public static final int HUD_DISP_OFF = 0;

	// 전화가 와도, 전화가 없어도
	public static final int HUD_PHONE_NONE = 0; // 번호 정보 송출 안함
	public static final int HUD_PHONE_CALL = 1; // 전화 앨림
	public static final int HUD_PHONE_SMS = 2;  // 문자 앨림

	// 단위 종류 0:km, 1:mile, 2:dot mile, 3:feet
	public static final int HUD_UNIT_KM = 0;
	public static final int HUD_UNIT_MILE = 1;
	public static final int HUD_UNIT_DOTMILE = 2;
	public static final int HUD_UNIT_FEET = 3;

	// HUD 모드 정보
	private static final byte HUD_MODO_NORMAL = (byte) 0x00;    // General Display Mode
	private static final byte HUD_MODO_AVISO = (byte) 0x01;        // Alert Display Mode
	private static final byte HUD_MODO_PROXIMIDAD = (byte) 0x02;
	private static final byte HUD_MODO_TRAMO = (byte) 0x03;

	// 기본 정보
	int run_cnt = 0;
	int mSpeed = 0;
	int mLimitSpeed = 0;
	int mCamDistance = 12;
	int mArrivalDistance = 34;
	int mDir1Info = 0x80;
	int mDir1Distance = 56;
	int mDir2Info = 0x00;
	int mDir2Distance = 78;
	int mUnitFlag = 0;
	private int mUnit = HUD_UNIT_KM;
	private int mHudDispOnOff = HUD_DISP_ON;
	private int mPhoneStatus = HUD_PHONE_NONE;
	private String m_strUnit = "";
	/**
	 * Holds the last packet built by any of the builders. Because CHANGE_DATA resends this array
	 * on every tick, a 7-byte settings or info packet stored here is repeated until the next
	 * broadcast rebuilds a 37-byte display packet.
	 */
	public byte[] PacketData = null;

	public String m_strTEST = "TEST";

	/**
	 * mFwInfoCnt is the firmware-read stage (0 version, 1 build, 2 serial). mFwInfoFlag picks the
	 * parameter byte of the "$V" request and is set to 2 when stage 0 ends.
	 */
	public int mFwInfoFlag = 0;
	public int mFwInfoCnt = 0;

	/**
	 * Returns null, so clients cannot bind to the service; it is controlled only through start
	 * intents and broadcasts.
	 */
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * When Bluetooth is missing or off, the service stops without creating mChatService. That is
	 * why mRunHandler returns early when the link is null.
	 */
	public void onCreate() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			stopSelf();
			return;
		}
		onUnitChange(mUnit);
		Log.e("HUD_Service","++ ON START ++");
		if (!mBluetoothAdapter.isEnabled()) {
			Log.d(TAG, getString(R.string.bt_not_enabled_leaving));
			Toast.makeText(getBaseContext(), getString(R.string.bt_not_enabled_leaving), Toast.LENGTH_LONG).show();
			stopSelf();
		}
		else {
			if (mChatService == null) setupChat();
		}
	}

	// Request Enable Bluetooth...
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(D) Log.d(TAG, "onActivityResult " + resultCode);
		// On REQUEST_ENABLE_BT, a result of RESULT_OK creates the link; any other result stops the
		// service.
		switch (requestCode) {
			case REQUEST_ENABLE_BT:
				if (resultCode == Activity.RESULT_OK) {  // 블루투스 활성화 상태로 변경 됨
					setupChat(); // 블루투스 사용 가능할때 setupChat()메서드를 호출해서 채팅방을 설정합니다.
				}
				else {  // 블루투스 비활성화 상태임
					Log.d(TAG, "BT not enabled");
					Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
					stopSelf();
				}
		}
	}

	/**
	 * 서비스가 startService() 메소드에 의해 시작되었을 경우 호출
	 * 
	 * 리턴 값에 따라 서비스가 종료된 후의 동작을 결정함
	 */
	public int onStartCommand(Intent intent, int flags, int startId){
		// Every start cancels any earlier thread and builds a new one, because a Thread object can
		// be started only once. Returning START_STICKY asks the system to recreate the service if
		// it is killed.
		Log.i(TAG, "onStartCommand->HUDService");

		Log.i(TAG, "++ BEGIN RUN Thread ++");
		if(mRunThread != null){
			mRunThread.cancel();
			mRunThread=null;
		}
		mRunThread = new RunThread();
		// Connecting and starting the thread are posted as a message rather than done here, so
		// they run on the handler's thread after this method returns.
		mRunHandler.sendEmptyMessage(RUN_MESSAGE_START);

		IntentFilter serviceActiveFilter = new IntentFilter(BROADCAST_ACTION_HUD);
		serviceActiveFilter.addCategory(BROADCAST_ACTION_CATEGORY_HUD);
	    
		// Each broadcast that reaches this receiver rebuilds PacketData through HUD_updateUI. The
		// rebuilt packet goes out on the next CHANGE_DATA tick, not immediately.
		serviceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent != null)
				{
					HUD_updateUI(intent);
				}
			}
		};
		registerReceiver(serviceReceiver, serviceActiveFilter);
		
		if (mChatService != null) {
			Log.i(TAG, "onStartCommand->mChatService != null");
			// The link is restarted only from STATE_NONE; a link that is listening, connecting or
			// connected is left alone.
			if (mChatService.getState() == BluetoothHUD.STATE_NONE) { // 연결 없음 상태
				Log.i(TAG, "onStartCommand->mChatService.start(1)");
				mChatService.start();
				Log.i(TAG, "onStartCommand->mChatService.start(2)");
			}
		}

		return START_STICKY;
	}

	/**
	 * 서비스가 종료될 때 실행
	 */
	public void onDestroy(){
		Log.i(TAG, "++ END RUN Thread ++");
		// The stop runs now, so the off packet is written before the connection is stopped below.
		mRunHandler.dispatchMessage(mRunHandler.obtainMessage(RUN_MESSAGE_STOP));
		// The STOP case has already cancelled the thread and stopped the link, so these calls
		// repeat that on the same objects.
		if(mRunThread!=null) mRunThread.cancel();
		if(mChatService != null)  mChatService.stop();
		 try {
            // unregisterReceiver throws when the receiver was never registered, for example when
            // onStartCommand never ran, so the exception is swallowed here.
            unregisterReceiver(serviceReceiver);
        }
        catch (Exception e) {}
	    Log.i(TAG, "onDestroy()->HUDService");
		System.gc();
	}

	public boolean onUnbind(Intent intent){
		return super.onUnbind(intent);
	}

	/**
	 * bd_name is used inside a regex, so a device matches when its name contains bd_name anywhere,
	 * e.g. "My HUD_BT 2". connect is called for each matching bonded device, and a
	 * NullPointerException from getName ends the whole search.
	 */
	private void autoConnectDevice(String bd_name)
	{
		String paired_bd_name;
		Log.i(TAG, "try bluetooth device... ");
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		// If there are paired devices
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device :pairedDevices)
			{
				try {
					paired_bd_name = device.getName();
				}
				catch(NullPointerException e) {
					Log.i(TAG, "Occure NullPointerException");
					return;
				}
				// Devices without a name, and names shorter than bd_name that cannot contain it, are
				// skipped before the regex.
				if (paired_bd_name != null && paired_bd_name.length() >= bd_name.length()) {
					if (paired_bd_name.matches(".*" + bd_name + ".*")) {
						Log.i(TAG, "Find OK...");
						mChatService.connect(device);
					}
				}
			}
		}
	}

	/**
	 * Maps unit codes 0 to 3 to a display suffix. Any other code leaves the previous suffix in
	 * place.
	 */
	public void onUnitChange(int nUnit)
	{
		// 	Kmh(0), Mph(1), DotMile(2), Feet(3)
		if (nUnit == 0) m_strUnit = " meter";
		else if (nUnit == 1) m_strUnit = " mile";
		else if (nUnit == 2) m_strUnit = " mile";
		else if (nUnit == 3) m_strUnit = " feet";

		String strDir1Info = String.format("0x%02X",mDir1Info);
		String strDir2Info = String.format("0x%02X",mDir2Info);
	}

	// The Handler that gets information back from the BluetoothHUD link
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				if(D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case BluetoothHUD.STATE_CONNECTED: // 연결됨
					Log.i(TAG,"BluetoothChatService.STATE_CONNECTED->"+getString(R.string.title_connected_to));
					Toast.makeText(getBaseContext(),getString(R.string.title_connected_to)+':'+mConnectedDeviceName, Toast.LENGTH_LONG).show();
					// Sending is enabled 1000 ms after the connection, through RUN_MESSAGE_SEND,
					// instead of being set directly here.
					Message runSendMsg = mRunHandler.obtainMessage(RUN_MESSAGE_SEND);
					mRunHandler.sendMessageDelayed(runSendMsg,1000); // 기본정보 전송 시작 1000ms 후
					break;
				case BluetoothHUD.STATE_CONNECTING: // 연결 중
					Log.i(TAG,"BluetoothChatService.STATE_CONNECTING->"+getString(R.string.title_connecting));
					Toast.makeText(getBaseContext(),getString(R.string.title_connecting), Toast.LENGTH_LONG).show();
					break;
				case BluetoothHUD.STATE_LISTEN: // 대기 중
				case BluetoothHUD.STATE_NONE: // 연결 없음
					Log.i(TAG,"BluetoothChatService.STATE_NONE->"+getString(R.string.title_not_connected));
					Toast.makeText(getBaseContext(),getString(R.string.title_not_connected), Toast.LENGTH_LONG).show();
					break;
				}				
				break;
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(), "Connected to "+ mConnectedDeviceName, Toast.LENGTH_SHORT).show();
				Log.i(TAG,"+++++++++++++++MESSAGE_DEVICE_NAME [Connected to "+mConnectedDeviceName+"]");
				break;
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(),msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
				Log.i(TAG,"+++++++++++++++MESSAGE_TOAST ["+msg.getData().getString(TOAST)+"]");
				// Besides showing the toast text, a toast message from the link stops the whole
				// service.
				stopSelf();
				break;
				// 안드로이드 보드에서 정보를 읽었을 경우
			case MESSAGE_READ:
			case MESSAGE_WRITE:
				// READ and WRITE share this path: msg.obj is the byte buffer and arg1 is the count
				// of valid bytes in it.
				byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				String readMessage = new String(readBuf, 0, msg.arg1);

				// Stages advance on the running character total. For example, chunks of 12 and 10
				// characters give 22, which is more than 20, so the stage moves to 1 and the count
				// resets. Stage 1 ends above 24 characters. Stage 2 keeps appending with no end.
				MSG_FW_CNT=MSG_FW_CNT+readMessage.length();
				if(mFwInfoCnt==0) {
					ReadFWVer = ReadFWVer+(new String(readBuf, 0, msg.arg1));
					if (MSG_FW_CNT > 20) {
						mFwInfoCnt = 1;
						mFwInfoFlag = 2;
						MSG_FW_CNT = 0;
						// The next info request is posted only once sending is enabled; otherwise
						// the stage still advances but nothing is requested.
						if (mSendFlag == true) {
							Message runSendMsg = mRunHandler.obtainMessage(RUN_MESSAGE_INFO);
							Bundle Datab = new Bundle();
							runSendMsg.setData(Datab);
							mRunHandler.sendMessage(runSendMsg);
						}
					}
					Log.i(TAG, "+++++++++++++++MESSAGE_READ ReadFWVer [" + ReadFWVer + "=" + MSG_FW_CNT + "]");
				}
				else if(mFwInfoCnt==1) {
					ReadFWBuildVer = ReadFWBuildVer+(new String(readBuf, 0, msg.arg1));
					if (MSG_FW_CNT > 24) {
						mFwInfoCnt = 2;
						MSG_FW_CNT = 0;
						if (mSendFlag == true) {
							Message runSendMsg = mRunHandler.obtainMessage(RUN_MESSAGE_INFO);
							Bundle Datab = new Bundle();
							runSendMsg.setData(Datab);
							mRunHandler.sendMessage(runSendMsg);
						}
					}
					Log.i(TAG, "+++++++++++++++MESSAGE_READ ReadFWBuildVer [" + ReadFWBuildVer + "=" + MSG_FW_CNT +"]");
				}
				else if(mFwInfoCnt == 2) {
					ReadSerialNum = ReadSerialNum+(new String(readBuf, 0, msg.arg1));
					Log.i(TAG, "+++++++++++++++MESSAGE_READ ReadSerialNum [" + ReadSerialNum + "=" + MSG_FW_CNT + "]");
				}
				Log.i(TAG,"+++++++++++++++MESSAGE_READ ["+readMessage+"]");
				break;
			}
		}
	};

	// The Handler that drives the run thread and sends packets to the HUD
	private final Handler mRunHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int k;
			// The checksum is the low byte of the sum of bytes 0 to 5, because char arithmetic
			// wraps and the cast to byte keeps only 8 bits. For the settings packet:
			// 0x24+0x53+1+0+5+0 = 0x7D.
			char Chksum=0;
			// With Bluetooth off onCreate stopped the service without a connection: nothing to run.
			if (mChatService == null) return;

			switch (msg.what) {
			case RUN_MESSAGE_SEND:
				mSendFlag = true;
				break;

			// 런타임 쓰레드 시작 (백그라운드 시작)
			case RUN_MESSAGE_START:
				// 블루투스 장치 연결 시작
				autoConnectDevice(mBDID);
				// 기본 정보 송신 시작 (백그라운드)
				mRunThread.start();
				break;

			// 기본 정보 송신
			case RUN_MESSAGE_CHANGE_DATA:
				if (PacketData != null)
				{
					mChatService.write(PacketData);
				}
				break;

			// 블루투스 환경 변경 설정
			case RUN_MESSAGE_SETTING:
				PacketData = new byte[7];
				PacketData[0] = '$';
				PacketData[1] = 'S';
				PacketData[2] = mHudUsed;
				PacketData[3] = mHudBrightAuto;
				PacketData[4] = mHudBright;
				PacketData[5] = 0x00;
				for(k=0;k<6;k++)
				{
					Chksum += PacketData[k];
				}
				PacketData[6] = (byte) Chksum;
				mChatService.write(PacketData);
				break;

			// 펌웨어 정보 요청
			case RUN_MESSAGE_INFO:
				// Stages 0 and 1 send "$V" with parameter 0x01 only when mFwInfoFlag is 1, and
				// 0x02 otherwise. Stage 2 sends "$s" with 0x83. Bytes 3 to 5 are zero.
				PacketData = new byte[7];
				if (mFwInfoCnt != 2) {
					PacketData[0] = '$';
					PacketData[1] = 'V';
					if (mFwInfoFlag == 1) PacketData[2] = 0x01;
					else PacketData[2] = 0x02;
				}
				else {
					PacketData[0] = '$';
					PacketData[1] = 's';
					PacketData[2] = (byte) 0x83;
				}
				PacketData[3] = 0x00;
				PacketData[4] = 0x00;
				PacketData[5] = 0x00;
				for(k=0;k<6;k++)
				{
					Chksum += PacketData[k];
				}
				PacketData[6] = (byte) Chksum;
				mChatService.write(PacketData);
				break;

			// 런타임 쓰레드 종료 (백그라운드 종료)
			case RUN_MESSAGE_STOP:
				// HUD_Apagar replaces PacketData with a zero-speed packet, which is written before
				// the thread is cancelled and the link is stopped.
				HUD_Apagar();
				mChatService.write(PacketData);

				//RUN 쓰레드 실행 중지
				Log.e(TAG,"RUN_MESSAGE_STOP---><-------------------->"+"RUN_MESSAGE_STOP");
				if (mRunThread != null) mRunThread.cancel();
				mChatService.stop();
				mSendFlag=false;
				break;
			}
		}
	};

	// 방송 Intent를 받아 HUD 패킷을 갱신한다.
	private BroadcastReceiver serviceReceiver;

	private void setupChat() {
		Log.d(TAG, "setupChat()");
		mChatService = new BluetoothHUD(this, mHandler);
	}

	/**
	 * The receiver filters on this action and adds this category to its filter.
	 */
	public static final String  BROADCAST_ACTION_HUD = "tsi.apro.apro4android.SERVICE_BROADCAST_HUD",
            BROADCAST_ACTION_CATEGORY_HUD = "tsi.apro.apro4android.CATEGORY_HUD";
	/**
	 * 방송 Intent를 받아 처리한다.
	 *
	 * @param intent
	 */
	private void HUD_updateUI(Intent intent)
	{
		String vel ="";
		String limite ="";
		String distancia ="";

		if (intent.getStringExtra("vel") != null)
		{
			vel=intent.getStringExtra("vel");
			try {
				mSpeed = Integer.parseInt(vel);
			}catch(Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}

		if (intent.getStringExtra("limite") != null)
		{
			limite=intent.getStringExtra("limite");
			try {
				mLimitSpeed = Integer.parseInt(limite);
			}catch(Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}

		if (intent.getStringExtra("distancia") != null)
		{
			distancia=intent.getStringExtra("distancia");
			try {
				mCamDistance = Integer.parseInt(distancia);
			}catch(Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}

		if (intent.getStringExtra("modo") != null)
		{
			try {
				byte m = Byte.valueOf(intent.getStringExtra("modo"));
				switch(m) {
					case HUD_MODO_NORMAL:
						HUD_Modo_Normal();
						break;
					case HUD_MODO_AVISO:
						HUD_Modo_Aviso();
						break;
				}
			}catch(NumberFormatException e) {
				Log.e(TAG, "Invalid modo: " + e.getMessage());
			}
		}
		else {
			HUD_Modo_Normal();
		}
		Log.d(TAG, "updateUI->" + intent.getStringExtra("modo"));
	}

	/**
	 * Builds the 37-byte "$H" packet: unused fields are 0xFF, speed is big-endian in bytes 21 to
	 * 24, the unit is repeated in bytes 29 to 33, then phone status, the display on/off byte and
	 * the checksum (the low byte of the sum of bytes 0 to 35). For example, a speed of 60 gives 00
	 * 00 00 3C.
	 */
	private void HUD_Modo_Normal()
	{
		char Chksum=0;

		onUnitChange(mUnit);
		PacketData = new byte[37];
		PacketData[0] = '$';
		PacketData[1] = 'H';
		PacketData[2] = 0x01;
		PacketData[3] = (byte)-1;
		PacketData[4] = (byte)-1;
		PacketData[5] = (byte)-1;
		PacketData[6] = (byte)-1;
		PacketData[7] = (byte)-1;
		PacketData[8] = (byte)-1;
		PacketData[9] = (byte)-1;
		PacketData[10] = (byte)-1;
		PacketData[11] = (byte)-1;
		PacketData[12] = (byte)-1;
		PacketData[13] = (byte)-1;
		PacketData[14] = (byte)-1;
		PacketData[15] = (byte)-1;
		PacketData[16] = (byte)-1;
		PacketData[17] = (byte)-1;
		PacketData[18] = (byte)-1;
		PacketData[19] = (byte)-1;
		PacketData[20] = (byte)-1;
		PacketData[21] = (byte) ((mSpeed >> 24) & 0xFF);        // 속도
		PacketData[22] = (byte) ((mSpeed >> 16) & 0xFF);
		PacketData[23] = (byte) ((mSpeed >> 8) & 0xFF);
		PacketData[24] = (byte) ((mSpeed >> 0) & 0xFF);
		PacketData[25] = (byte)-1;
		PacketData[26] = (byte)-1;
		PacketData[27] = (byte)-1;
		PacketData[28] = (byte)-1;
		PacketData[29] = (byte) mUnit;
		PacketData[30] = (byte) mUnit;
		PacketData[31] = (byte) mUnit;
		PacketData[32] = (byte) mUnit;
		PacketData[33] = (byte) mUnit;
		PacketData[34] = (byte) mPhoneStatus;
		PacketData[35] = (byte) mHudDispOnOff;
		for(int k=0;k<36;k++)
		{
			Chksum += PacketData[k];
		}
		PacketData[36] = (byte) Chksum;
	}

	/**
	 * Uses the normal layout but also fills the camera distance into bytes 13 to 16 and the limit
	 * into bytes 17 to 20, both big-endian. For example, a distance of 300 gives 00 00 01 2C.
	 */
	private void HUD_Modo_Aviso()
	{
		char Chksum=0;

		onUnitChange(mUnit);
		PacketData = new byte[37];
		PacketData[0] = '$';
		PacketData[1] = 'H';
		PacketData[2] = 0x01;
		PacketData[3] = (byte)-1;
		PacketData[4] = (byte)-1;
		PacketData[5] = (byte)-1;
		PacketData[6] = (byte)-1;
		PacketData[7] = (byte)-1;
		PacketData[8] = (byte)-1;
		PacketData[9] = (byte)-1;
		PacketData[10] = (byte)-1;
		PacketData[11] = (byte)-1;
		PacketData[12] = (byte)-1;
		// 카메라 거리
		PacketData[13] = (byte) ((mCamDistance >> 24) & 0xFF);
		PacketData[14] = (byte) ((mCamDistance >> 16) & 0xFF);
		PacketData[15] = (byte) ((mCamDistance >> 8) & 0xFF);
		PacketData[16] = (byte) ((mCamDistance >> 0) & 0xFF);
		// 카메라 제한
		PacketData[17] = (byte) ((mLimitSpeed >> 24) & 0xFF);
		PacketData[18] = (byte) ((mLimitSpeed >> 16) & 0xFF);
		PacketData[19] = (byte) ((mLimitSpeed >> 8) & 0xFF);
		PacketData[20] = (byte) ((mLimitSpeed >> 0) & 0xFF);
		// 속도
		PacketData[21] = (byte) ((mSpeed >> 24) & 0xFF);
		PacketData[22] = (byte) ((mSpeed >> 16) & 0xFF);
		PacketData[23] = (byte) ((mSpeed >> 8) & 0xFF);
		PacketData[24] = (byte) ((mSpeed >> 0) & 0xFF);
		// 방향 1
		PacketData[25] = (byte)-1;
		PacketData[26] = (byte)-1;
		PacketData[27] = (byte)-1;
		PacketData[28] = (byte)-1;
		PacketData[29] = (byte) mUnit;     // 단위
		PacketData[30] = (byte) mUnit;     // 단위
		PacketData[31] = (byte) mUnit;     // 단위
		PacketData[32] = (byte) mUnit;     // 단위
		PacketData[33] = (byte) mUnit;     // 단위

		PacketData[34] = (byte) mPhoneStatus;  // 전화

		PacketData[35] = (byte) mHudDispOnOff; // HUD ON/OFF

		for(int k=0;k<36;k++)
		{
			Chksum += PacketData[k];
		}
		PacketData[36] = (byte) Chksum;
	}

	/**
	 * Sets mSpeed to 0 and builds the normal-layout packet, so the speed bytes are all zero. The
	 * other fields keep their current values.
	 */
	private void HUD_Apagar()
	{
		char Chksum=0;

		mSpeed = 0;
		PacketData = new byte[37];
		PacketData[0] = '$';
		PacketData[1] = 'H';
		PacketData[2] = 0x01;
		PacketData[3] = (byte)-1;
		PacketData[4] = (byte)-1;
		PacketData[5] = (byte)-1;
		PacketData[6] = (byte)-1;
		PacketData[7] = (byte)-1;
		PacketData[8] = (byte)-1;
		PacketData[9] = (byte)-1;
		PacketData[10] = (byte)-1;
		PacketData[11] = (byte)-1;
		PacketData[12] = (byte)-1;
		PacketData[13] = (byte)-1;
		PacketData[14] = (byte)-1;
		PacketData[15] = (byte)-1;
		PacketData[16] = (byte)-1;
		PacketData[17] = (byte)-1;
		PacketData[18] = (byte)-1;
		PacketData[19] = (byte)-1;
		PacketData[20] = (byte)-1;
		PacketData[21] = (byte) ((mSpeed >> 24) & 0xFF);        // 속도
		PacketData[22] = (byte) ((mSpeed >> 16) & 0xFF);
		PacketData[23] = (byte) ((mSpeed >> 8) & 0xFF);
		PacketData[24] = (byte) ((mSpeed >> 0) & 0xFF);
		PacketData[25] = (byte)-1;
		PacketData[26] = (byte)-1;
		PacketData[27] = (byte)-1;
		PacketData[28] = (byte)-1;
		PacketData[29] = (byte) mUnit;
		PacketData[30] = (byte) mUnit;
		PacketData[31] = (byte) mUnit;
		PacketData[32] = (byte) mUnit;
		PacketData[33] = (byte) mUnit;
		PacketData[34] = (byte) mPhoneStatus;
		PacketData[35] = (byte) mHudDispOnOff;
		for(int k=0;k<36;k++)
		{
			Chksum += PacketData[k];
		}
		PacketData[36] = (byte) Chksum;
	}

	/**
	 * Each pass posts CHANGE_DATA before sleeping, so the first write happens right away. After
	 * the sleep it clamps the speed and advances the counters.
	 */
	private class RunThread extends Thread {
		private boolean run = true;
		Message msg;

		public RunThread() { 
			run_cnt = 0;
		}

		public void run() {
			Log.d("check","BEGIN mRunThread"+this);
			while (run) {
				msg = mRunHandler.obtainMessage(RUN_MESSAGE_CHANGE_DATA);
				mRunHandler.sendMessage(msg);
				try {
					sleep(mRunIntervalTime); 	//mRunIntervalTime 동안 sleep 
				}catch(InterruptedException e) {
					e.printStackTrace();
				}

				// The clamp changes only the field. A packet already built from, say, a speed of
				// 250 is resent as it is until the next broadcast rebuilds it with 199.
				if(mSpeed>199) mSpeed = 199;
				else if(mSpeed <0) mSpeed = 0;

				run_cnt++;
				if(run_cnt>100) run_cnt = 0;

				// The limit grows by one per tick and wraps from 199 to 0. A broadcast limit of 50
				// therefore becomes 53 after three ticks without a new broadcast.
				mLimitSpeed++;
				if(mLimitSpeed>199) mLimitSpeed = 0;

				mCamDistance++;
				// Each wrap returns to that field's own starting value: 12, 34, 56 or 78.
				if(mCamDistance>999) mCamDistance = 12;

				mArrivalDistance++;
				if(mArrivalDistance>999000) mArrivalDistance = 34;

				mDir1Info++;
				// mDir1Info cycles through 0x80 to 0x98 and mDir2Info through 0x00 to 0x28.
				if(mDir1Info>0x98) mDir1Info = 0x80;

				mDir1Distance++;
				if(mDir1Distance>999000) mDir1Distance = 56;

				mDir2Info++;
				if(mDir2Info>0x28) mDir2Info = 0;

				mDir2Distance++;
				if(mDir2Distance>999000) mDir2Distance = 78;
			}	
			Log.i(TAG, "END mRunThread");
		}

		/**
		 * Only clears the loop flag without interrupting the sleep, so the thread can keep running
		 * for up to one more mRunIntervalTime before it exits.
		 */
		public void cancel() {
			Log.i(TAG, "cancel " + this);
			run = false;
		}
	}



}
