/*
 * Runs a popup that finds Bluetooth ID-card readers, connects to one, reads a card and returns the
 * result to a plugin. showPopMenu rebuilds the popup, registers searchDevices and asks to enable
 * Bluetooth if it is off. Button taps, broadcasts and reader callbacks post numbered messages to
 * the field handler, which changes the UI and shared fields such as identificationCardBean,
 * baseReadCard, bitmap and isSt. Devices whose names start with "ST" go through BlueReaderHelper,
 * an AsyncTask and a JSON parse. "SS" and "KT" devices go through a BaseReadCard subclass that
 * calls back connectedState and cardInfo.
 */
package com.ai.readcard.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.senter.helper.ShareReferenceSaver;

import com.ai.dialog.LoadingDialog;
import com.ai.utils.ScreenInfo;
import com.ai.xint.readcard.bluetooth.BlueReaderHelper;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;
import com.jalnovia.jkyxpt.R;
import com.wade.mobile.frame.plugin.Plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for its own button and list taps and receives reader callbacks; the same instance is
 * passed to SSReadCard and KaerReadCard as their callback.
 */
public class ReadCardPopWindow implements View.OnClickListener,
		AdapterView.OnItemClickListener, BaseReadCard.ReadCardCallBack {
	private static final String TAG = null;
	private PopupWindow pop;
	private Context appContext;
	private Activity activity;
	private LoadingDialog progressDialog;
	private DevicesAdapter devicesAdapter;
	private ListView listView;
	private ImageButton breakBtn;
	private LinearLayout ll;
	private TextView showDeviceTv;
	private ImageView headView;
	/**
	 * Holds the trimmed names shown in the list; each index matches the same index in devices, so
	 * onItemClick can map a tapped row to its device.
	 */
	private List<String> lstDevices = new ArrayList<String>();
	private List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	private BluetoothAdapter btAdapt;
	private boolean bInitial;
	private boolean bConnected;
	private BaseReadCard baseReadCard;
	private IdentificationCardBean identificationCardBean;

	private Button ok_Btn;
	private Button btndis;
	private Button btnDk;
	private View mParentView;

	/**
	 * initPop runs before uiHandler exists, and BlueReaderHelper needs uiHandler, so the helper is
	 * built after it; initShareReference then needs the helper to pass it the server address and
	 * port.
	 */
	public ReadCardPopWindow(Activity context, View parentView, Plugin plugin) {
		this.activity = context;
		this.plugin = plugin;
		appContext = context.getApplicationContext();
		mParentView = parentView;
		initPop();
		uiHandler = new MyHandler(this);
		mBlueReaderHelper = new BlueReaderHelper(activity, uiHandler);
		initShareReference();
	}

	/**
	 * Builds the dialog only once; later calls reuse it. The text changes only if the dialog is
	 * hidden, so calling this while it is showing keeps the old message.
	 */
	public void showProgressDialog(String content) {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(activity, content);
			progressDialog.setCanceledOnTouchOutside(false);
			// hideProgressDialog calls cancel, which reaches this listener, and the listener then
			// dismisses the dialog.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					progressDialog.dismiss();
				}

			});
		}
		// With no dialog showing, the text is set first so the new content appears when it opens.
		if (progressDialog.isShowing() == false) {
			progressDialog.setMessage(content);
			progressDialog.show();
		}
	}

	/**
	 * Inflates the popup layout and binds its views. The OK button, the info area and the
	 * disconnect button start hidden and appear only after a connect or a read.
	 */
	private void initPop() {
		View v = View.inflate(activity, R.layout.layout_popmenu, null);
		btndis = (Button) v.findViewById(R.id.btnDis);
		btnDk = (Button) v.findViewById(R.id.btnDk);
		showDeviceTv = (TextView) v.findViewById(R.id.showDeviceName);
		ok_Btn = (Button) v.findViewById(R.id.OK);
		ok_Btn.setVisibility(View.INVISIBLE);
		ll = (LinearLayout) v.findViewById(R.id.ll);
		breakBtn = (ImageButton) v.findViewById(R.id.breakLink);
		headView = (ImageView) v.findViewById(R.id.pic);
		btndis.setOnClickListener(this);
		btnDk.setOnClickListener(this);
		ok_Btn.setOnClickListener(this);
		breakBtn.setOnClickListener(this);
		ll.setVisibility(View.INVISIBLE);
		breakBtn.setVisibility(View.INVISIBLE);
		listView = (ListView) v.findViewById(R.id.list_menu);

		ScreenInfo screenInfo = ScreenInfo.getInstance(activity);

		// Sizes the popup from the screen: a 1080x1920 screen gives 1080*4/5 = 864 wide and
		// 1920*3/4 = 1440 high.
		pop = new PopupWindow(v, screenInfo.screenWidth * 4 / 5,
				screenInfo.screenHeigth * 3 / 4);
		// 设置动画效果
		pop.setAnimationStyle(R.style.popStyle);
		// Any way the popup closes, including the OK path, goes through breakLink, which closes
		// the reader and resets the connection flags.
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				breakLink();
			}

		});
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable colorDrawable = new ColorDrawable(appContext
				.getResources().getColor(R.color.half_theme_color));
		pop.setBackgroundDrawable(colorDrawable);
		pop.setFocusable(true);

	}

	/**
	 * Each tap just posts a message code so the work runs on the handler: 3 starts discovery, 4
	 * reads a card, 5 disconnects, and 6 resets the view before the result is sent.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnDis:
			// btAdapt is set in showPopMenu, so this works only after the popup has been shown
			// through that method.
			if (btAdapt.getState() == BluetoothAdapter.STATE_ON) {
				handler.sendEmptyMessage(3);
			} else {
				 Toast.makeText(appContext, "请先开启蓝牙", 1000).show();
			}
			break;
		case R.id.btnDk:
			 Log.e("isst", "-----------111111111111111111111111"+isSt);
			handler.sendEmptyMessage(4);
			break;
		case R.id.breakLink:
			handler.sendEmptyMessage(5);
			break;
		// Message 6 is only queued here, so it runs after the result is sent and the popup is
		// dismissed.
		case R.id.OK:
			handler.sendEmptyMessage(6);
			IData result = new DataMap();
			// ret_code is 1 with the bean under "key" when a card was read, and 0 otherwise; the
			// map's string form is what plugin.callback receives.
			if (identificationCardBean != null) {
				identificationCardBean.toMap();
				IData infos = new DataMap();
				Log.e(TAG, "-----------" + infos);
				result.put("ret_code", 1);
				result.put("key", identificationCardBean);
				 Toast.makeText(appContext, "信息录取成功", 1000).show();
			} else {
				result.put("ret_code", 0);
			}
			System.out.println("--test---" + result.toString());
			if (plugin != null) plugin.callback(result.toString());
			Log.e(TAG, "-----------" + result);
			// Dismissing fires the dismiss listener set in initPop, which calls breakLink.
			pop.dismiss();
			break;
		}

	}

	/**
	 * Closes any reader and clears the device label and connection flags; it is called before each
	 * new discovery and when the popup closes.
	 */
	private void breakLink() {
		if (baseReadCard != null) {
			baseReadCard.close();
		}

		ll.setVisibility(View.INVISIBLE);
		breakBtn.setVisibility(View.INVISIBLE);
		showDeviceTv.setText("");
		
		bInitial = false;
		bConnected = false;
	}

	/**
	 * Calls initPop again, so each showing gets fresh views and listeners; the popup built in the
	 * constructor is replaced.
	 */
	public void showPopMenu() {
		initPop();
		pop.showAtLocation(mParentView, Gravity.CENTER, 0, 0);
		// Clears both lists together so names and devices stay aligned for the new adapter.
		lstDevices.clear();
		devices.clear();
		devicesAdapter = new DevicesAdapter(activity, lstDevices);
		listView.setAdapter(devicesAdapter);
		listView.setOnItemClickListener(this);
		// Gets discovery start, finish and found-device events, plus two custom actions, all sent
		// to searchDevices.
		IntentFilter intent = new IntentFilter();
		intent.addAction(BluetoothDevice.ACTION_FOUND);
		intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		intent.addAction("sdses.android.action.readPayCardBack");
		intent.addAction("sdses.android.action.turnOffBlueTooth");
		activity.registerReceiver(searchDevices, intent);

		btAdapt = BluetoothAdapter.getDefaultAdapter();

		// When Bluetooth is off, the system prompt is started with request code 2; discovery
		// itself starts only when the search button is tapped.
		if (!btAdapt.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(enableBtIntent,
					REQUEST_ENABLE_BT);
		}
	}

	/**
	 * True only after an "ST" device is chosen; message 4 uses it to choose the helper-based read
	 * over baseReadCard.
	 */
	Boolean isSt = false;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Ignores taps while the list shows card details, because rows then belong to
		// ShowIdentificationInfoAdpter and not to devices.
		if (!(parent.getAdapter() instanceof ShowIdentificationInfoAdpter)) {
			BluetoothDevice bluetoothDevice = devices.get(position);
			// Only names of at least 3 characters reach the list (checked in message 2), so taking
			// the first two characters cannot go out of range.
			String tmpStr = bluetoothDevice.getName().substring(0, 2);
			// Both "SS" and "KT" devices show a progress dialog, stop discovery and connect
			// through their own reader class; the result comes back through connectedState.
			if (tmpStr.equalsIgnoreCase("SS")) {
				isSt = false;
				Log.e("isst", isSt+"");
				showProgressDialog("努力连接中...");
				baseReadCard = new SSReadCard(activity, this);
				btAdapt.cancelDiscovery();
				baseReadCard.connectedDevice(bluetoothDevice.getAddress(),
						bluetoothDevice.getName());
			} else if (tmpStr.equalsIgnoreCase("KT")) {
				 Log.e("isst", isSt+"");
				isSt = false;
				showProgressDialog("努力连接中...");
				baseReadCard = new KaerReadCard(activity, this);
				btAdapt.cancelDiscovery();
				baseReadCard.connectedDevice(bluetoothDevice.getAddress(),
						bluetoothDevice.getName());
			} else if (tmpStr.equalsIgnoreCase("ST")) {
				// "ST" devices are not connected here: the address is only saved for
				// readCardBlueTooth and kept in shared preferences.
				isSt = true;
				Log.e("isst", isSt+"");
				String s=bluetoothDevice.getName() + "\n"
						+ bluetoothDevice.getAddress();
				Toast.makeText(activity,s,
						Toast.LENGTH_SHORT).show();
				// s is "name\naddress", and a colon-separated Bluetooth address is 17 characters,
				// so the last 17 characters are the address alone.
				Blueaddress=s.substring(s.length()-17);
				Log.e("ReadCardPopWindow", Blueaddress);
				ShareReferenceSaver.saveData(activity, BLUE_ADDRESSKEY, Blueaddress);
				btAdapt.cancelDiscovery();
			}
		}
	}

	/**
	 * cancel triggers the cancel listener set in showProgressDialog, which dismisses the dialog.
	 */
	public void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
	}

	private final static int REQUEST_ENABLE_BT = 2;

	private Plugin plugin;
	/**
	 * Handles every UI change on this handler's thread: 0/1 set the search button label, 2 adds a
	 * found device, 3 starts discovery, 4 reads, 5 disconnects, 6 shows the connected view, and 7
	 * shows card data.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// An interrupted thread drops the message, including the super call.
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			switch (msg.what) {
			case 0:
				btndis.setText("正在扫描");
				btndis.setTextColor(Color.RED);
				break;
			case 1:
				btndis.setText("搜索设备");
				btndis.setTextColor(Color.WHITE);

				break;
			case 5:
				breakLink();
				break;
			case 4:
				// Clears the last result first so OK sends ret_code 0 if this read fails.
				identificationCardBean = null;
				Log.e("isst", "-----------111111111111111111111111"+isSt);
				// "ST" readers read through BlueReaderHelper; other readers must report
				// getConnected() true, and a missing baseReadCard does nothing.
				if(isSt){
					readCardBlueTooth();
				}else{
					if (baseReadCard != null) {
						if (baseReadCard.getConnected()) {
							showProgressDialog("努力读取中...");
							baseReadCard.readCardInfo();
						} else {
							Toast.makeText(appContext, "请先连接设备", Toast.LENGTH_SHORT).show();
						}
					}
				}
				
				break;
			case 2:
				device = (BluetoothDevice) msg.obj;
				// Names that are null or shorter than 3 characters are skipped, which guards the
				// substring in onItemClick.
				if (device.getName() != null
						&& device.getName().length() >= 3) {
					Log.e("isst", device.getName());
					String tmpStr = device.getName().substring(0, 2);
					Log.w("ComShell",
							"In BroadcastReceiver device.getName() is:"
									+ device.getName());
					if (tmpStr.equalsIgnoreCase("SS")
							|| tmpStr.equalsIgnoreCase("KT")
							|| tmpStr.equalsIgnoreCase("ST")) {
						String str = device.getName();
						Log.w("ComShell", "In BroadcastReceiver str is:" + str);
						// devices must stay index-aligned with lstDevices
						if (lstDevices.indexOf(str.trim()) == -1) {
							// The device is added at the same index as its name.
							lstDevices.add(str.trim());
							devices.add(device);
							// Removes any later entry equal to an earlier one from both lists at
							// the same index. For example, ["SS01","KT02","SS01"] loses index 2 in
							// both lists.
							for (int i = 0; i < lstDevices.size() - 1; i++) {
								for (int j = lstDevices.size() - 1; j > i; j--) {
									if (lstDevices.get(j).equals(
											lstDevices.get(i))) {
										lstDevices.remove(j);
										devices.remove(j);
									}
								}
							}

						}
						devicesAdapter.notifyDataSetChanged();
					}
				} else {
					Log.w("ComShell", "In BroadcastReceiver device.getName() is null");
				}
				break;
			case 3:
				// Closes any current reader before a new search; discovery is not restarted while
				// one is already running.
				breakLink();
				if (!btAdapt.isDiscovering()) {
					headView.setVisibility(View.GONE);
					// Puts the device list back, since messages 6 and 7 may have replaced the
					// adapter with a card-info adapter.
					listView.setAdapter(devicesAdapter);
					btAdapt.startDiscovery();
				}
				break;
			case 6:
				bConnected = true;
				// Shows an empty info list and the info area and disconnect button once a reader
				// reports it is connected.
				listView.setAdapter(new ShowIdentificationInfoAdpter(activity, null));
				ll.setVisibility(View.VISIBLE);
				breakBtn.setVisibility(View.VISIBLE);
				break;
			case 7:
				// identificationCardBean is set in cardInfo before message 7 is sent, so it is not
				// null here.
				List<IdentificationCardBean.KeyValue> list = identificationCardBean.toMap();
				ListAdapter listAdpter = new ShowIdentificationInfoAdpter(activity, list);
				listView.setAdapter(listAdpter);
				if(isSt){
					  bitmap = null;
					  // For "ST" reads, each JSON array entry is copied as a byte into the
					  // 20480-byte avatar buffer before decoding, so the array must hold no more
					  // than 20480 entries. A JSONException only logs, leaving bitmap null.
					  if (null != javatar && javatar.length() > 0) { int js =
					  javatar.length(); try { for(int j=0; j<js; j++){
					  avatar[j]=(byte)javatar.getInt(j); } bitmap =
					  BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
					  
					  DisplayMetrics dm = new DisplayMetrics();
					  activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
					  headView.setVisibility(View.VISIBLE);
					  headView.setMinimumHeight(dm.heightPixels);
					  headView.setMinimumWidth(dm.widthPixels);
					  headView.setImageBitmap(bitmap); Log.e("SENTER.STAGE_LOG",
					  "图片成功"); }catch(JSONException ex){
					  Log.e("SENTER.STAGE_LOG", "图片失败"+ex.getMessage()); } }
					 
				}else{
					// Other readers give their own decoded photo.
					bitmap=baseReadCard.getPicBitmap();
				}
				
				// With no photo, the image view is hidden; either way, OK then becomes visible so
				// the result can be sent.
				if(bitmap!=null){
					headView.setVisibility(View.VISIBLE);
					headView.setImageBitmap(bitmap);
				} else {
					headView.setVisibility(View.GONE);
				}
				ok_Btn.setVisibility(View.VISIBLE);
				break;
			}
			super.handleMessage(msg);
		}
	};

	JSONObject JsonObj;

	/**
	 * Turns system discovery events into handler messages, so the device list and button label
	 * change only on the handler's thread.
	 */
	public BroadcastReceiver searchDevices = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothDevice.ACTION_FOUND)) {

				device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// The found device goes as the message object; message 2 reads it back from
				// msg.obj.
				handler.obtainMessage(2, device).sendToTarget();
			} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {

				handler.sendEmptyMessage(0);
			} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {

				handler.sendEmptyMessage(1);
			} else if (action.equals("sdses.android.action.readPayCardBack")) {
				// This custom action only shows a connection-failed toast, and the turn-off action
				// does nothing.
				Toast.makeText(appContext, "连接失败", 1000).show();
			} else if (action.equals("sdses.android.action.turnOffBlueTooth")) {

			}
		}
	};

	BluetoothDevice device;

	/**
	 * Called by the BaseReadCard reader after a connect attempt; false clears the connection state
	 * and hides the info area, and true posts message 6.
	 */
	@Override
	public void connectedState(boolean connectedState) {
		hideProgressDialog();
		if (!connectedState) {
			bConnected = false;
			connectedMac = null;
			ll.setVisibility(View.INVISIBLE);
			breakBtn.setVisibility(View.INVISIBLE);
			Toast.makeText(appContext, "连接断开，请重试", Toast.LENGTH_SHORT).show();
		} else {
			handler.sendEmptyMessage(6);
		}
	}

	private String connectedMac;
	private byte[] cardInfo = new byte[256];
	public Bitmap bitmap = null;
	byte[] avatar = new byte[1024 * 20];
	private boolean bRet = false;

	/**
	 * A null bean means the read failed: only a toast is shown. In both cases the progress dialog
	 * is hidden.
	 */
	@Override
	public void cardInfo(IdentificationCardBean identificationCardBean) {
		if (identificationCardBean != null) {
			this.identificationCardBean = identificationCardBean;
			handler.sendEmptyMessage(7);
		} else {
			Toast.makeText(appContext, "读取身份证失败", Toast.LENGTH_SHORT).show();
		}
		hideProgressDialog();
	}

	/**
	 * Maps the helper's JSON fields into a bean. Any missing key throws, and the catch passes null
	 * to cardInfo, which shows the failure toast.
	 */
	private void readCardSuccess(String strCardInfo){

		try {
			  // Spaces are stripped from the birth value and dots from the period value, so
			  // "2010.01.01" becomes "20100101".
			  JsonObj =new JSONObject(strCardInfo);
			  IdentificationCardBean result = new IdentificationCardBean();
			  result.setName(JsonObj.getString("name"));
			  result.setSex(JsonObj.getString("sex"));
			  result.setNation(JsonObj.getString("ethnicity"));
			  result.setBirth(JsonObj.getString("birth").replaceAll(" ",""));
			  result.setIdCardNo(JsonObj.getString("cardNo"));
			  result.setAuthority(JsonObj.getString("authority"));
			  result.setAddress(JsonObj.getString("address"));
			  result.setValidate(JsonObj.getString("period").replace(".", ""));
			 // cardInfo only queues message 7, so javatar is set before message 7 runs on the same
			 // main thread that runs onPostExecute.
			 cardInfo(result); javatar = JsonObj.optJSONArray("avatar");
			  
		} catch (JSONException e1) {
		  e1.printStackTrace(); cardInfo(null); }
	}
	
	
	//服务器保存的key
	 private static final String KEYNM       = "CN.COM.SENTER.KEY";
	 private static final String BLUE_ADDRESSKEY       = "CN.COM.SENTER.BLUEADDRESS";
	    
	    private static final String SERVER_KEY1 = "CN.COM.SENTER.SERVER_KEY1";
	    private static final String PORT_KEY1   = "CN.COM.SENTER.PORT_KEY1";
	    private static final String SERVER_KEY2 = "CN.COM.SENTER.SERVER_KEY2";
	    private static final String PORT_KEY2   = "CN.COM.SENTER.PORT_KEY2";
	    private static final String SERVER_KEY3 = "CN.COM.SENTER.SERVER_KEY3";   
	    private static final String PORT_KEY3   = "CN.COM.SENTER.PORT_KEY3"; 
	    private static final String SERVER_KEY4 = "CN.COM.SENTER.SERVER_KEY4";   
	    private static final String PORT_KEY4   = "CN.COM.SENTER.PORT_KEY4"; 
	    private static final String Server_Selected   = "CN.COM.SENTER.SelIndex";   
	    
	    private String Server_sel= "";
		private String server_address = "";
		private int server_port = 0;
		private String data = "";
		private BlueReaderHelper mBlueReaderHelper ;
		/**
		 * Chooses one of four stored server and port pairs by the saved index "0" to "3". Any
		 * empty stored value falls back to a built-in host and port 10002, and the result is
		 * passed to mBlueReaderHelper.
		 */
		private void initShareReference(){
			 //为空时，取默认值
	        if(ShareReferenceSaver.getData(activity, Server_Selected).trim().length()<1){
	               Server_sel = "0";
	        }else{
	        	Server_sel =ShareReferenceSaver.getData(activity,Server_Selected);
	        }
	        
	        // server_address starts empty, so this block always runs once during construction; an
	        // index outside "0" to "3" leaves the address empty and the port 0.
	        if(server_address.length()<=0){
	        	 if(Server_sel.equals("0")){
		            if(ShareReferenceSaver.getData(activity, SERVER_KEY1).trim().length()<=0){
		                server_address = "senter-online.cn";
		            }else{
		                server_address = ShareReferenceSaver.getData(activity, SERVER_KEY1);
		            }
		  
		            if(ShareReferenceSaver.getData(activity, PORT_KEY1).trim().length()<=0){
		                server_port = 10002;
		            }else{
		                // A stored port that is not numeric makes Integer.valueOf throw
		                // NumberFormatException here.
		                server_port = Integer.valueOf(ShareReferenceSaver.getData(activity, PORT_KEY1));
		            }
	        	 }
	            //2
	            if(Server_sel.equals("1")){
		            if(ShareReferenceSaver.getData(activity, SERVER_KEY2).trim().length()<=0){
		            	 server_address = "senter-online.cn";
		            }else{
		                server_address = ShareReferenceSaver.getData(activity, SERVER_KEY2);
		            }
		  
		            if(ShareReferenceSaver.getData(activity, PORT_KEY2).trim().length()<=0){
		                server_port = 10002;
		            }else{
		                server_port = Integer.valueOf(ShareReferenceSaver.getData(activity, PORT_KEY2));
		            }
	            }
	            //3
	            if(Server_sel.equals("2")){
		            if(ShareReferenceSaver.getData(activity, SERVER_KEY3).trim().length()<=0){
		            	 server_address = "senter-online.cn";
		            }else{
		                server_address =  ShareReferenceSaver.getData(activity, SERVER_KEY3);
		            }
		  
		            if(ShareReferenceSaver.getData(activity, PORT_KEY3).trim().length()<=0){
		                server_port = 10002;
		            }else{
		                server_port = Integer.valueOf(ShareReferenceSaver.getData(activity, PORT_KEY3));
		            }
	            }
	          //4
	            if(Server_sel.equals("3")){
		            if(ShareReferenceSaver.getData(activity, SERVER_KEY4).trim().length()<=0){
		            	 server_address = "senter-online.cn";
		            }else{
		                server_address =  ShareReferenceSaver.getData(activity, SERVER_KEY4);
		            }
		  
		            if(ShareReferenceSaver.getData(activity, PORT_KEY4).trim().length()<=0){
		                server_port = 10002;
		            }else{
		                server_port = Integer.valueOf(ShareReferenceSaver.getData(activity, PORT_KEY4));
		            }
	            }
        }
	        
	        mBlueReaderHelper.setServerAddress(server_address);
	        mBlueReaderHelper.setServerPort(server_port);
	}

	/**
	 * Status codes that BlueReaderHelper can send to uiHandler; MyHandler turns most of them into
	 * toasts.
	 */
	private static final int MSG_READ_CARD_SUCCESS = 10000001;
	private static final int MSG_READ_CARD_FAIL_TEXT = 20000002;
	private static final int MSG_DISCONNECT= 129;
	private static final int MSG_CONNECT_SUCESS= 112;
	private static final int MSG_CONNECT_FAIL= 113;
	
	private static final int MSG_GET_DEVICE= 144;
	
	private static final int MSG_RETURN_DATA_NULL = 90000009;
	
	/**
	 * Static, so the photo bytes from the last "ST" read are shared by all instances until the
	 * next read replaces them.
	 */
	public  static JSONArray javatar=null;
	/**
	 * Needs an address chosen in onItemClick or given by setBl; an empty or null address only
	 * shows a toast.
	 */
	protected void readCardBlueTooth() {
		if (Blueaddress == null) {
			Toast.makeText(activity, "请选择蓝牙设备，再读卡!", Toast.LENGTH_LONG).show();
		} else {
			if (Blueaddress.length() <= 0) {
				Toast.makeText(activity, "请选择蓝牙设备，再读卡!", Toast.LENGTH_LONG).show();
			} else {
				// Reading starts only if the helper accepts the address; each read builds a new
				// cached pool to run the task.
				if (mBlueReaderHelper.registerBlueCard(Blueaddress)) {
					new BlueReadTask().executeOnExecutor(Executors.newCachedThreadPool());
				} else {
					Toast.makeText(activity, "请确认蓝牙设备已经连接，再读卡!", Toast.LENGTH_LONG).show();
				}
			}

		}
	}
	 
	/**
	 * Runs the blocking helper read off the main thread and returns the card data as a JSON
	 * string.
	 */
	private class BlueReadTask extends AsyncTask<Void, Void, String> {
 
		@Override
		protected String doInBackground(Void... params) {
			return mBlueReaderHelper.read();
		}

		@Override
		protected void onPostExecute(String strCardInfo) {
			// An empty result posts MSG_RETURN_DATA_NULL, which MyHandler handles in its empty
			// default branch; a result of 1 or 2 characters is ignored.
			if (TextUtils.isEmpty(strCardInfo)) {
				uiHandler.sendEmptyMessage(MSG_RETURN_DATA_NULL);
			}else if (strCardInfo.length() > 2) {
			
              readCardSuccess(strCardInfo);
          
				super.onPostExecute(strCardInfo);
			} 
		}
	}
 
	/**
	 * Starts empty, and readCardBlueTooth treats empty the same as null.
	 */
	String Blueaddress="";

	/**
	 * Static and set by each constructor, so it always points to the handler of the newest
	 * instance.
	 */
	public static Handler uiHandler;

	/**
	 * Sets the "ST" reader address directly, the same field that onItemClick fills.
	 */
	public void setBl(String bl) {
		this.Blueaddress=bl;
	}
	/**
	 * Receives status messages from BlueReaderHelper and shows a toast for each known code;
	 * MSG_GET_DEVICE and unknown codes show nothing.
	 */
	class MyHandler extends Handler {
		private ReadCardPopWindow popWindow;

		MyHandler(ReadCardPopWindow popWindow) {
			this.popWindow = popWindow;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_READ_CARD_SUCCESS:
				Toast.makeText(activity, "正在读卡", Toast.LENGTH_SHORT).show();
				break;
			case MSG_READ_CARD_FAIL_TEXT:
				// For this code msg.obj must be an Integer, or the cast throws ClassCastException.
				int msgcodeText = (Integer) msg.obj;
				Toast.makeText(activity, "正在读卡。。。", Toast.LENGTH_SHORT).show();
				break;
			case MSG_DISCONNECT:

				Toast.makeText(activity, "断开链接", Toast.LENGTH_SHORT).show();
				break;
			case MSG_CONNECT_SUCESS:
				String connect_sucess_addr = (String) msg.obj;
				Toast.makeText(activity, "连接成功", Toast.LENGTH_SHORT).show();
				break;
			case MSG_CONNECT_FAIL:
				String connect_fail_addr = (String) msg.obj;
				Toast.makeText(activity, "连接失败", Toast.LENGTH_SHORT).show();
				
				break;
			case MSG_GET_DEVICE:
				String get_device_addr = (String) msg.obj;
				break;
			default:

			}
		}
	}

}
