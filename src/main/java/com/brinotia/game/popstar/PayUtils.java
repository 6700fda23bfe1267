/*
 * Bridges game-side purchase and exit requests to the billing SDK. A lazy singleton keeps the main
 * activity, a map from game pay codes to SDK billing indexes, and a Handler that shows toasts and
 * runs exits. pay moves to the UI thread, order translates the code and starts billing, and each
 * result is handed to the GL thread and reported to native payResult. init must run first so
 * mActivity is set, and getInstance must have run before the async exits, because mHandler is
 * created only in the constructor.
 */
package com.brinotia.game.popstar;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import com.game.common.GameStatAgent;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PayUtils {

	/**
	 * Also serves as the lock object for getInstance.
	 */
	private static final String TAG = "com.game.pay.mmtog.Purchase";

	private static PayUtils mInstance=null;

	private static Activity mActivity=null;
	
	//外部计费点到SDK计费点的映射
	private static Map<String,String> mCodeInfo;
	
	/**
	 * Last requested game code and its mapped SDK index; each order overwrites both, so callback
	 * logs show the latest request.
	 */
	private String mMMPayCode=null;
	private String mGPayCode=null;
	
	//处理结果通知消息
	private static final int MSG_BILLING_SUCCESS=1;
	private static final int MSG_BILLING_FAIL=2;
	private static final int MSG_BILLING_EXIT=3;
	private static final int MSG_BILLING_EXIT_CALL=4;
	private static final int MSG_BILLING_EXITALL_CALL=5;
	
	/**
	 * Bound to the looper of the thread that constructs PayUtils; through pay that is the UI
	 * thread.
	 */
	private static Handler mHandler=null;
	/**
	 * Drops repeat exit requests while one is queued or its dialog is open; cleared on confirm or
	 * cancel.
	 */
	private static boolean isHandling=false;

	public static PayUtils getInstance(){
		synchronized(TAG) {  
			if (mInstance == null) {  
				mInstance = new PayUtils();  
			}  
			return mInstance;
		}   
	}
	/**
	 * Each construction replaces the shared static map and handler.
	 */
	public PayUtils(){
		mCodeInfo = new HashMap<String,String>();
		// Codes may share an index, e.g. "80000" and "80030" both map to "003".
		mCodeInfo.put("80000", "003");
		mCodeInfo.put("80010", "005");
		mCodeInfo.put("80020", "004");
		mCodeInfo.put("80030", "003");
		mCodeInfo.put("80040", "002");
		mCodeInfo.put("80050", "001");
		mCodeInfo.put("80100", "010");
		mCodeInfo.put("80110", "006");
		mCodeInfo.put("80120", "011");
		mCodeInfo.put("80130", "009");
		
		mCodeInfo.put("30000887614511", "011");
		mCodeInfo.put("30000887614512", "012");
		mCodeInfo.put("30000887614513", "013");
		mCodeInfo.put("30000887614514", "014");
		mCodeInfo.put("30000887614515", "015");
		mCodeInfo.put("30000887614516", "016");
		mCodeInfo.put("30000887614517", "017");
		mCodeInfo.put("30000887614518", "018");
		mCodeInfo.put("30000887614519", "019");
		mCodeInfo.put("30000887614520", "020");
		mCodeInfo.put("30000887614521", "021");
		mCodeInfo.put("30000887614522", "022");
		
		mHandler = new Handler(){
			public void handleMessage(Message msg){
				// Exceptions from toasts or exit calls are caught so the looper keeps running.
				try{
					switch(msg.what){
					case MSG_BILLING_SUCCESS:
					{
						Toast.makeText(mActivity, "购买成功！", Toast.LENGTH_SHORT).show();
					}
						break;
					case MSG_BILLING_FAIL:
					{
						Toast.makeText(mActivity, "购买失败！", Toast.LENGTH_SHORT).show();
					}
						break;
					case MSG_BILLING_EXIT:
					{
						isHandling = false;
						System.exit(0);
					}
						break;
					case MSG_BILLING_EXIT_CALL:
					{
						exit();
					}
						break;
					case MSG_BILLING_EXITALL_CALL:
					{
						exitAll();
					}
						break;
					default:
						break;
					}
				}catch(Exception e){
					
				}
			}
		};
	}

	/**
	 * 功能说明：初始化计费SDK。
	 * 参数说明：main Activity的实例。
	 *
	 * @param main
	 */

	public static void init(Activity main) {  
		try{
			// Assigned before SDK setup, so it stays set even if initialization throws.
			mActivity=main;
			GameInterface.initializeApp(mActivity);
			GameStatAgent.setMainActivity(mActivity);
			Log.d(TAG, "init isMusicEnabled:"+GameInterface.isMusicEnabled());
		}catch(Exception e){
			Log.d(TAG, "init error");
			e.printStackTrace();
		}
	}
	/**
	 * 功能说明：购买指令。
	 * 参数说明：paycode 计费的ID,于游戏中指定。
	 */

	public  String order(String paycode){
		Log.d(TAG, "order4");
		mMMPayCode = paycode;
		mGPayCode = mCodeInfo.get(mMMPayCode);
		Log.d(TAG, "order mGPayCode:"+mGPayCode+" mMMPayCode:"+mMMPayCode);
		// An unmapped code such as "99999" gives a null index, returns "error" and starts no
		// billing; success returns null.
		if(mMMPayCode==null || mGPayCode==null)
		{
			Log.d(TAG, "param error!!!!!! mMMPayCode:"+mMMPayCode);
			return "error";
		}
		
		GameInterface.doBilling(mActivity, true, true, mGPayCode, null, new GameInterface.IPayCallback() {
			@Override
			public void onResult(final int resultCode, final String billingIndex, Object obj) {
			    // Requires mActivity to be a Cocos2dxActivity; the result is handled on the
			    // engine's GL thread.
			    final Cocos2dxActivity activity=(Cocos2dxActivity)mActivity;
				activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "GameInterface.doBilling onResult:"+resultCode+billingIndex+" mMMPayCode:"+mMMPayCode);
					String result = "";

					boolean mmResultCode = false;
					Message msg = mHandler.obtainMessage();

					// 判断购买结果，执行相应操作。
					switch (resultCode) {

						// Only result code 1 counts as success; every other code is reported as
						// failure.
						case 1: {
							result = "购买道具：[" + billingIndex + "] 成功！";
							mmResultCode = true;
							msg.obj = resultCode;
							msg.what = MSG_BILLING_SUCCESS;
							// Toasts go through mHandler rather than being shown from the GL
							// thread.
							mHandler.sendMessage(msg);
							break;
						}
						default: {
							result = "购买道具：[" + billingIndex + "] 失败！";
							msg.obj = resultCode;
							msg.what = MSG_BILLING_FAIL;
							mHandler.sendMessage(msg);
							break;
						}
					}
					// payResult is called once per callback, with true only for code 1.
					Log.d(TAG,  "onBillingFinish:"+mmResultCode+" mMMPayCode:"+mMMPayCode+" result:"+result);
					//回调付款结果
					payResult(mmResultCode);

				}
			});
			}
		});
		// Recorded for every order that reaches billing, regardless of its result.
		GameStatAgent.chargeStat(mGPayCode);
		return null;
	}
	public static void exit(){
		Log.d(TAG, "exit");
		// Confirming ends the process; cancelling clears isHandling so another exit can be queued.
		GameInterface.exit(mActivity, new GameInterface.GameExitCallback(){
            public void onConfirmExit() {    	
            	isHandling = false;
   				System.exit(0);
            }
            public void onCancelExit() {
            	isHandling = false;
           }
         });
	}
	public static void exitAll(){
		Log.d(TAG, "exitAll");
		// Cancel still exits: a toast, then MSG_BILLING_EXIT ends the process 2000 ms later.
		GameInterface.exit(mActivity, new GameInterface.GameExitCallback(){
            public void onConfirmExit() {    	
            	isHandling = false;
   				System.exit(0);
            }
            public void onCancelExit() {
            	Toast.makeText(mActivity, "正在为您退出....", Toast.LENGTH_SHORT).show();
            	Message msg = mHandler.obtainMessage();
					msg.what = MSG_BILLING_EXIT;
					mHandler.sendMessageDelayed(msg,2000); 
           }
         });
	}
	
	public static void asynexit(){
		// Posts the exit 100 ms later and sets isHandling, so calls before it runs are ignored.
		if(!isHandling){
			Log.d(TAG, "asynexit");
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_BILLING_EXIT_CALL;
			mHandler.sendMessageDelayed(msg,100);
			isHandling = true;
		}
	}
	
	public static void asynexitAll(){
		if(!isHandling){
			    Log.d(TAG, "asynexitAll");
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_BILLING_EXITALL_CALL;
				mHandler.sendMessageDelayed(msg,100); 
				isHandling = true;
		}
	}
	
	/**
	 * Always true, independent of the SDK value logged in init.
	 */
	public static boolean isMusicEnabled(){
		return true;
	}

	/**
	 * Native callback invoked on the GL thread with the purchase outcome.
	 */
	public native static void payResult(boolean result);

	/**
	 * The result of order is dropped, so an unmapped code only logs and never reaches payResult.
	 */
	public static void pay(final String paycode) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PayUtils.getInstance().order(paycode);
			}
		});
	}
}
