/*
 * Reports this app's install, engagement, device details and purchases to remote HTTP endpoints,
 * and keeps its progress in the "game_stat_data" shared preferences. init waits two seconds on a
 * background thread and resolves the channel from an APK entry or from manifest metadata. Unless
 * the channel is null or "none", it sends a one-time login, as a GET query when isAspServer is
 * true (as it is here) or as a Base64 POST. The POST path then starts a polling thread that adds
 * up foreground time and the touch-downs fed in by onTouchEvent, and reports "valid" once both
 * reach thresholds. All state is held in static fields shared by these threads, and chargeStat
 * looks a pay code up in a built-in table and reports it by GET.
 */
package com.game.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameStatAgent {
    private final static String TAG = "EsUtil GameStatAgent";
    private final static boolean DEBUG = true;
    /**
     * Fixed to true, so init calls aspLogin, and hasLogin and setLogin use the "&appid=" key form.
     * login is the only caller of startCheckValid and uploadDeviceInfo, so those run only when
     * this is false.
     */
    private final static boolean isAspServer = true;  //是服务器对接，否则是渠道对接
    /**
     * Base URL for the POST requests; each use appends one of the three path constants below.
     */
    private final static String SERVER = "http://203.0.113.10:20200";
    private final static String LOGIN = "/game/ws/login/player/";
    private final static String VALID_LOGIN = "/game/ws/upload/player/";
    private final static String UPLOADDEVICEINFO = "/game/ws/login/deviceinfo/";
    /**
     * Read once at class load. A JVM system property of that name replaces the default; the charge
     * URL below works the same way.
     */
    private final static String ASP_SERVER = System.getProperty("game.stat.asp.server", "http://203.0.113.20:8080/RegistInfo.ashx");
    private final static String ASP_CHARGE_SERVER = System.getProperty("game.stat.asp.charge.server", "http://203.0.113.20:8083/rececy.aspx");
	
	/**
	 * Foreground milliseconds and touch-down count. startCheckValid loads them from the
	 * preferences keys "utime" and "ctime", and updateStorage saves them back.
	 */
	private static long mUsetime = 0;
	private static long mClicktime = 0;
	/**
	 * In seconds; the polling loop multiplies it by 1000 before comparing it with mUsetime. A
	 * successful POST login replaces both thresholds with the server's "usetime" and "clicktime".
	 */
	private static int mValidUsetime = 60;//有效使用时间
	private static int mValidClicktime = 20;//有效点击次数
	private static Context mContext = null;
	/**
	 * Set by onTerminate and read by the polling thread after each sleep.
	 */
	private static boolean isExit = false;
	private static boolean isValid = false;
	/**
	 * Uptime at the previous poll; each poll measures its interval from here.
	 */
	private static long mBaseTime = 0;
	/**
	 * Shared retry budget that each retry loop decrements. aspLogin sets it to 2 before looping,
	 * while login and startCheckValid reset it to 3 after their loops.
	 */
	private static int mRetrycount = 3;
	/**
	 * Cached channel; chargeStat does nothing while it is null.
	 */
	private static String mChannel = null;
	/**
	 * Session cookie taken from the latest 200 response whose Set-Cookie header has one, and sent
	 * back as the Cookie header on every later request.
	 */
	public static String gSession = null;
	/**
	 * Returns the cache once it is set. Otherwise it scans the installed APK for an entry whose
	 * name contains "META-INF/channel_" and keeps the rest of that name, so "META-INF/channel_abc"
	 * gives "abc".
	 */
	public static String getChannel(Context context){		
		if(mChannel != null) return mChannel;
        ApplicationInfo appinfo = context.getApplicationInfo();  
        String sourceDir = appinfo.sourceDir;  
        ZipFile zipfile = null;  
        try{  
            zipfile = new ZipFile(sourceDir); 
            Enumeration<? extends ZipEntry> entries = zipfile.entries();
            while(entries.hasMoreElements()){
                 ZipEntry entry = entries.nextElement();
                 String entryName = entry.getName();
                 if(entryName.contains("META-INF/channel_")){
                     mChannel = entryName.replace("META-INF/channel_", "");
                     break;
                 }
           }
        }catch (IOException e){  
            e.printStackTrace();
        }finally{  
            if (zipfile != null){  
                try{  
                    zipfile.close();  
                }catch (IOException e){  
                    e.printStackTrace();  
                }  
            }  
        } 
        // An empty suffix counts as missing. If the metadata lookup also yields null, mChannel
        // stays null and the next call scans the APK again.
        if(mChannel == null || mChannel.length() <= 0){
             mChannel = getMetaData(context, "GAME_STAT_CHANNEL_CODE");
        }
        return mChannel;
	}
	
	/**
	 * Resets the exit and validity flags on every call, so calling init again after onTerminate
	 * lets polling resume.
	 */
	public static void init(Context context)
	{
		mContext = context;
		isExit = false;
		isValid = false;
		new Thread(new Runnable() {					
			@Override
			public void run() {
				try {
					// The delay runs on the new thread, so init itself returns at once.
					Thread.sleep(2000);
				    getChannel(mContext);
				    // A channel of "none" turns reporting off; chargeStat applies the same test.
				    if(mChannel != null && !mChannel.equals("none")){
					if(isAspServer) {
					    aspLogin(mContext);
					}else{
					    login(mContext);
					}
				    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * The polling thread's foreground check, updateStorage, hasLogin, setLogin and chargeStat all
	 * read mContext, so this swap changes the context they use.
	 */
	public static void setMainActivity(Activity activity){
		mContext = activity;
	}
	
	/**
	 * Stops the polling thread at its next five-second wake-up. A login or report already running
	 * keeps going.
	 */
	public static void onTerminate(){
		isExit = true;
	}
	
	//asp服务器回传
	private static void aspLogin(final Context context){
		// Skipped when offline, or when the flag for this uuid and app id is already stored, so
		// each device and app pair logs in once until the server answers "ok".
		if (isConnected(context) && !hasLogin()){
			new Thread(new Runnable() {					
				@Override
				public void run() {
					try {
						Thread.sleep(5000);
						// Values are joined without encoding except appname and model. cid and
						// pupchannelid both carry the channel.
						String loginInfo = "cid=" + mChannel 
							+ "&uuid=" + getUUID(context) 
							+ "&appid=" + getMetaData(context, "GAME_STAT_APP_ID") 
                                                        + "&pupchannelid=" + mChannel
							+ "&pkgname=" + context.getPackageName() 
							+ "&version=" + getVersionName(context)
							+ "&appname=" + getAppNameEncode(context)
					        + "&imsi=" + getImsi(context)
							+ "&imei=" + getImei(context)
							+ "&model=" + getModelEncode(context)
							+ "&sdkversion=" + 1;
						
						logd(TAG, "postData:"+ loginInfo);
						byte[] data = null;
						// Trace: 2 passes the test and becomes 1, the first attempt fails and
						// sleeps; 1 passes and becomes 0, the second attempt runs; 0 fails the
						// test. So there are at most two attempts, and the counter ends at -1.
						mRetrycount = 2;
						while(mRetrycount-- > 0){
						     data = reciveFromHttpData(ASP_SERVER + "?" + loginInfo, false);
						     if(data != null){
							   break;
						     }else{
							   Thread.sleep(3000);
							   logd(TAG, "retry");
						     }
						}		
						if(data == null ){
							logd(TAG, "return:null" + ASP_SERVER);
							return;
						}
						String jsonStr = new String(data);
						logd(TAG, "Login response data:" + jsonStr);
						// Only an exact body of "ok" stores the flag; any other reply leaves it
						// unset, so the next init tries again.
						if(jsonStr != null && jsonStr.equals("ok")){
							logd(TAG, "Login success!");
							setLogin();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	/**
	 * POST form of the login. Its reply sets the validity thresholds, and it starts the polling
	 * loop and the device-info upload.
	 */
	private static void login(final Context context)	{
	        if (isConnected(context) && !hasLogin())
		{
		        new Thread(new Runnable() {					
			@Override
			public void run() {
				try {
					Thread.sleep(5000);
					String postData = "uuid=" + getUUID(context) 
							+ "&app_id=" + getMetaData(context, "GAME_STAT_APP_ID") 
							+ "&channel_code=" + mChannel
							+ "&pkgname=" + context.getPackageName() 
							+ "&version=" + getVersionName(context)
							+ "&appname=" + getAppName(context)
							+ "&imsi=" + getImsi(context)
							+ "&imei=" + getImei(context)
							+ "&model=" + android.os.Build.MODEL 
							+ "&sdkversion=" + 1;
					
					logd(TAG, "postData:"+ postData);
					byte[] data = null;
					// Uses whatever budget is left, 3 on first use, which means three attempts two
					// seconds apart; the budget is reset afterwards.
					while(mRetrycount-- > 0){
					      data = postDataAndReciveFromHttpData(SERVER + LOGIN, postData, false);
					      if(data != null){
						break;
					      }else{
						Thread.sleep(2000);
						logd(TAG, "retry");
					      }
					}
					mRetrycount = 3;
					if(data == null ){
						logd(TAG, "return:null" + LOGIN);
						// Polling still starts when the server can't be reached, using the default
						// 60-second and 20-tap thresholds.
						startCheckValid(context);
						return;
					}
					String jsonStr = new String(data);
					logd(TAG, "Login response data:" + jsonStr);
					if(jsonStr != null)
					{
						HashMap<String, Object> result = fromJson(jsonStr);
						// fromJson returns an empty map for a body that isn't JSON, so get gives
						// null and equals throws. The catch below then starts polling anyway.
						if(result.get("result").equals("ok")){
							// The casts need whole-number JSON values. A decimal or a string
							// throws ClassCastException into the same catch, after any earlier
							// assignment has already taken effect.
							mValidUsetime = (Integer)result.get("usetime");
							mValidClicktime = (Integer)result.get("clicktime");
							logd(TAG, "mValidUsetime:" + mValidUsetime + " mValidClicktime:" + mValidClicktime);							
							startCheckValid(context);
							// Device info is sent only after the server has accepted the login.
							uploadDeviceInfo(context);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure in this thread still ends by starting the validity check.
					startCheckValid(context);
				}
			}
		}).start();
		}
	}
	/**
	 * Compares the package of the top activity in the first running task with this app's package.
	 * An empty task list makes get(0) throw, and inside the polling thread that ends the loop
	 * through its catch.
	 */
	private static boolean isRunningForeground(Context context) {   
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
            ComponentName cn = am.getRunningTasks(1).get(0).topActivity;  
            String currentPackageName = cn.getPackageName();  
            if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName())) {  
                return true;  
            }           
            return false;  
        }  
	/**
	 * Returns at once if validity is already stored. Otherwise it reloads the saved counters, so
	 * progress carries over across launches until the threshold is reached.
	 */
	private static void startCheckValid(final Context context){
		SharedPreferences data = context.getSharedPreferences("game_stat_data", Context.MODE_PRIVATE);
		isValid = data.getBoolean("isValid", false);
		logd(TAG, "isValid:" + isValid);
		if(isValid) {
			return;
		}
		// Set before the thread starts, so the first interval is measured from this call.
		mBaseTime = SystemClock.uptimeMillis();
		mUsetime = data.getLong("utime", 0);
		mClicktime = data.getLong("ctime", 0);
		new Thread(new Runnable() {					
			@Override
			public void run() {
				try {
					while(true)
					{
						// Polls every five seconds and tests isExit only after sleeping, so
						// stopping can take up to five seconds.
						Thread.sleep(5000);
						logd(TAG, "startCheckValid handle");
						if(isExit){
							logd(TAG, "startCheckValid isExit");
							break;
						}
						logd(TAG, "startCheckValid before mUsetime:" + mUsetime + " mClicktime:" + mClicktime);
                                                // The interval since the last poll is added only
                                                // when the app is in front, but the base always
                                                // moves on, so background time is dropped. Example:
                                                // base 10000 and current 15000 in the foreground add
                                                // 5000 ms.
                                                long current =SystemClock.uptimeMillis();
						if(isRunningForeground(mContext)){
                                                	   mUsetime += (current - mBaseTime);
					        }
                                                mBaseTime = current;
						logd(TAG, "startCheckValid after mUsetime:" + mUsetime + " mClicktime:" + mClicktime);
						// With the defaults, this needs 60000 ms and 20 taps, for example twelve
						// foreground polls and twenty touch-downs.
						if(mUsetime >= mValidUsetime * 1000L && mClicktime >= mValidClicktime){
							// Set in memory before the report. The stored flag is written only
							// after an "ok" reply.
							isValid = true;
							String postData = "uuid=" + getUUID(context) 
									+ "&app_id=" + getMetaData(context, "GAME_STAT_APP_ID") 
									+ "&channel_code=" + mChannel;
							logd(TAG, "postData:"+ postData);
							byte[] data = null;
							// Same retry pattern as login: three attempts two seconds apart, then
							// the budget is reset to 3.
							while(mRetrycount-- > 0){
							     data = postDataAndReciveFromHttpData(SERVER + VALID_LOGIN, postData, false);
							     if(data != null){
							     	break;
							     }else{
									Thread.sleep(2000);
									logd(TAG, "retry");
							     }
							}
							mRetrycount = 3;
							// On total failure the counters are saved and polling ends. The stored
							// flag stays false, so the next startCheckValid picks up from the
							// saved counts.
							if(data == null ){
								logd(TAG, "return:null" + VALID_LOGIN);
								updateStorage();
								break;
                            }
							String jsonStr = new String(data);
							logd(TAG, "Login response data:" + jsonStr);
							if(jsonStr != null)
						    {  
								HashMap<String, Object> result = fromJson(jsonStr);
								// An "ok" result stores isValid, which makes later startCheckValid
								// calls return at once. Any other reply keeps the loop going, and
								// since the thresholds are still met, the next poll sends the
								// report again.
								if(result.get("result").equals("ok")){
									SharedPreferences prefs = context.getSharedPreferences("game_stat_data", Context.MODE_PRIVATE);  
		            				SharedPreferences.Editor edit = prefs.edit();  
		            				edit.putBoolean("isValid", true);  
		            			    edit.commit();  
									break;
								}
							}
						}else{
							// Below the thresholds, the counters are saved on every poll, so at
							// most about five seconds of progress is lost.
							updateStorage(); 
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	
	}	
	/**
	 * Writes through mContext rather than a passed context, so it needs init or setMainActivity to
	 * have run.
	 */
	private static void updateStorage(){
		SharedPreferences data = mContext.getSharedPreferences("game_stat_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = data.edit();  
		edit.putLong("utime", mUsetime);  
	    edit.putLong("ctime", mClicktime);  
	    edit.commit(); 
	}
	
	/**
	 * Sends the device info once per install. The stored flag is set only when the reply equals
	 * "ok", ignoring case, and a failed send isn't retried within this call.
	 */
	private static void uploadDeviceInfo(final Context context){
		if (isConnected(context))
		{
			SharedPreferences data = context.getSharedPreferences("game_stat_data", Context.MODE_PRIVATE);  
			boolean hasUploadDeviceInfo = data.getBoolean("hasUploaddeviceinfo", false);  
			if(!hasUploadDeviceInfo){
		        new Thread(new Runnable() {					
			   @Override
			   public void run() {
				try {
					String postData = getDeviceInfo(context);
					logd(TAG, "uploadDeviceinfo postData:" + postData);
					byte[] data = postDataAndReciveFromHttpData(SERVER + UPLOADDEVICEINFO, postData, false);
					if(data != null){
						String jsonStr = new String(data);
						logd(TAG, "uploadDeviceinfo response data:" + jsonStr);
						if(data != null && jsonStr != null && jsonStr.equalsIgnoreCase("ok"))
						{
							SharedPreferences prefs = context.getSharedPreferences("game_stat_data", Context.MODE_PRIVATE);  
		            		SharedPreferences.Editor edit = prefs.edit();  
		            		edit.putBoolean("hasUploaddeviceinfo", true);  
		            		edit.commit(); 
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		}
		}
	}
	
    /**
     * Builds a form-style string. getAvailMemory and getCpuName add their own "&key=" prefixes, so
     * their output is appended without a separator. No value is URL-encoded; the POST helper sends
     * the whole string as Base64.
     */
    private static String getDeviceInfo(Context context)
    {
		StringBuilder sB = new StringBuilder();
		sB.append("uuid=" + getUUID(context));
                sB.append(getAvailMemory(context));
                sB.append("&pv=" + android.os.Build.VERSION.RELEASE);
                sB.append("&cv=" + android.os.Build.MANUFACTURER);
                sB.append("&lan=" + Locale.getDefault().getLanguage());
                sB.append("&imsi=" + getImsi(context));
                sB.append("&imei=" + getImei(context));
                sB.append("&nw=" + getCurrentNetwork(context));
                sB.append("&apn=" + getConnectApn(context));
                sB.append("&fp=" + Build.FINGERPRINT);
                sB.append("&cpuc=" + getNumCores());
                sB.append(getCpuName());
                sB.append("&pt=" + getPhoneType(context));
                sB.append("&cpuf=" + getMaxCpuFreq());
                sB.append("&model=" + Build.MODEL);
                sB.append("&kernel=" + getSystemVersion());
		String info = sB.toString();
		logd(TAG, "getDeviceInfo info :" + info);
		return info;
    }
    
    private static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        return networkinfo != null && networkinfo.isConnected();
    }
    
    /**
     * DEBUG is a compile-time true, so every call logs.
     */
    private static void logd(String tag, String msg){
		if(DEBUG)
		    Log.d(tag, msg);
	}
	
    /**
     * Returns the first line of /proc/version with spaces turned into underscores. A read error
     * returns an empty string, and an empty file gives "null", because a null line is appended as
     * text.
     */
    private static String getSystemVersion() {
        String retVal = "";
        File versionFile = new File( "/" + "proc" + "/" + "version");
        try {
            BufferedReader input = new BufferedReader(new FileReader( versionFile));
            retVal += input.readLine();
            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal.replace(" ", "_");
    }
    
    /**
     * Runs cat on the cpu0 maximum-frequency file and reads its output in 24-byte chunks. trim
     * removes the line end and the zero bytes left in the unused tail of a short chunk. An
     * IOException gives "N/A".
     */
    private static String getMaxCpuFreq() {
        String result = "";
        ProcessBuilder cmd;
        Process process = null;
        try {
            String[] args = { "/system/bin/cat",
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
            cmd = new ProcessBuilder(args);
            process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[24];
            while (in.read(re) != -1) {
                result = result + new String(re);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "N/A";
        } finally {
            // Runs on both paths so the child process is always destroyed.
            if (process != null)
                process.destroy();
        }
        return result.trim();
    }
    
    /**
     * Returns TelephonyManager's phone-type constant as a plain int.
     */
    private static int getPhoneType(Context context){
    	TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	return manager.getPhoneType();
	}
	
    /**
     * Splits each /proc/cpuinfo line at the first colon followed by whitespace. The value of a
     * line whose key contains "Processor" is appended right after "&Processor=", and a "Hardware"
     * line adds "&Hardware=value". Matching lines are concatenated, so several Processor lines run
     * together.
     */
    private static String getCpuName(){
		FileReader fr = null;
		BufferedReader br = null;
		String value = "&Processor=";
        try {
                fr = new FileReader("/proc/cpuinfo");
                br = new BufferedReader(fr);
                String text = br.readLine();
                while (text != null) {                       
                        String[] array = text.split(":\\s+", 2);
                        for (int i = 0; i < array.length; i++) {
                                if(array[0].contains("Processor")){
                                    value += array[1];
                                    break;
                                }else if(array[0].contains("Hardware")){
                                    value += "&Hardware=" + array[1];
                                    break;
                                }

                        }
                        text = br.readLine();
                }
        } catch (FileNotFoundException e) {
                e.printStackTrace();
        } catch (IOException e) {
                e.printStackTrace();
        }finally{
                // Both readers are closed separately; each close catches its own IOException.
                if(fr != null){
                    try {
                        fr.close();
                    } catch (IOException e) {
                          e.printStackTrace();                        
                    }
                }
                if(br != null){
                    try {
                        br.close();
                    } catch (IOException e) {
                          e.printStackTrace();                        
                    }
                }                
        }      
		return value;
	}
	
    /**
     * Counts entries whose whole name is "cpu" plus one digit, so "cpufreq" and "cpu10" are not
     * counted. Any exception, including a null listing, leaves the default of 1.
     */
    private static int getNumCores() {
        int numCores = 1;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            class CpuFilter implements FileFilter {

                @Override
                public boolean accept(File pathname) {
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }

            }
            File[] files = dir.listFiles(new CpuFilter());
            numCores = files.length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return numCores;
    }
  
    /**
     * Returns the active network's extra info, or null when there is no active network.
     */
    private static String getConnectApn(Context context) {  
		String apn = null;  
		ConnectivityManager conManager =(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);   
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();   
		if(networkInfo != null)  
		{    
			apn = networkInfo.getExtraInfo();    
		}   
		return apn; 
	}

    /**
     * Returns the active network's type name, such as "WIFI" or "MOBILE", or an empty string when
     * there is none.
     */
    private static String getCurrentNetwork(Context context){
    	ConnectivityManager connectionManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
		String str = "";
		if(networkInfo!=null){
			str = networkInfo.getTypeName();
			if(str==null){
				str="";
			}
		}
		return str;
    }
        
	/**
	 * Both branches report availMem. Below Jelly Bean, MemoryInfo has no totalMem field, so the
	 * total comes from /proc/meminfo. Any exception leaves the zero defaults.
	 */
	private static String getAvailMemory(Context context) {  
	    String s = "&free_mem=0&total_mem=0";
	    try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                long total = 0;
                try{
                    total = getTotalMemory();
                }catch(Exception e){
                    e.printStackTrace();
                }
                s = "&free_mem=" + mi.availMem + "&total_mem="+ total;
            }else{
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                s = "&free_mem=" + mi.availMem + "&total_mem="+ mi.totalMem;
            }          
	    }catch(Exception ex) {
	    	
	    }
        return s; 
	}  
	
	/**
	 * Reads only the first line of /proc/meminfo and parses the text between the first ':' and the
	 * first 'k' as kB. Example: "MemTotal: 2048000 kB" gives 2048000 × 1024 = 2097152000. If the
	 * file can't be read, content stays null and the NullPointerException reaches the caller's
	 * catch, which reports 0.
	 */
	private static long getTotalMemory(){
        String path = "/proc/meminfo";
        String content = null;
        long mTotal = 0;
        BufferedReader br = null;
        try {
                br = new BufferedReader(new FileReader(path), 8);
                String line;
                if ((line = br.readLine()) != null) {
                        content = line;
                }
        } catch (FileNotFoundException e) {
                e.printStackTrace();
        } catch (IOException e) {
                e.printStackTrace();
        }finally{
                if(br != null){
                        try {
                                br.close();
                        } catch (IOException e) {
                                e.printStackTrace();                            
                        }
                }                
        }
        int begin = content.indexOf(':');
        int end = content.indexOf('k');
        content = content.substring(begin + 1, end).trim();
        mTotal = Integer.parseInt(content);
        return mTotal * 1024;
	} 

	/**
	 * Tries the value as a string first, then as an int. For a key that is absent, getInt returns
	 * 0, so the result is "0", not null. null comes back only when the package lookup fails or the
	 * manifest has no metadata.
	 */
	public static String getMetaData(Context ctx, String name) {
            String msg = null;
            try {
                    ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                    if (appInfo != null && appInfo.metaData != null) {
                            try {
                            	msg = appInfo.metaData.getString(name);
                            	if(msg == null){
                                	msg = Integer.toString(appInfo.metaData.getInt(name));
                            	}
                            }catch(Exception e){
                            	msg = Integer.toString(appInfo.metaData.getInt(name));
                            }
                    }
            } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
            }
            logd(TAG, "getMetaData:" + name + " return: " + msg);
			return msg;
	} 

	/**
	 * A null subscriber id becomes an empty string.
	 */
	private static String getImsi(Context context){
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tm.getSubscriberId();
		if(imsi==null||imsi.equals("")){
			imsi="";
		}
		return imsi;
	}

	/**
	 * Returns the raw label for the POST body, or null on any failure; getAppNameEncode below
	 * returns the UTF-8 URL-encoded label for GET queries.
	 */
	private static String getAppName(Context context){
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			
			if(packInfo!=null){
				return packageManager.getApplicationLabel(packInfo.applicationInfo).toString();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String getAppNameEncode(Context context){
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			
			if(packInfo!=null){
				return URLEncoder.encode(packageManager.getApplicationLabel(packInfo.applicationInfo).toString(), "UTF-8");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
    
    /**
     * URL-encodes the device model as UTF-8 for the GET query; returns null if encoding fails.
     */
    private static String getModelEncode(Context context){
		try {
			return URLEncoder.encode(Build.MODEL, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
    
	/**
	 * Returns versionName, or null if the package lookup fails.
	 */
	private static String getVersionName(Context context){
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			
			if(packInfo!=null){
				return packInfo.versionName;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // 有的设备会返回一个固定字符串9774d56d682e549c
        if ("9774d56d682e549c".equals(androidId)) {
            androidId = "2222222222222222";// 返回测试id
        }
        return androidId;

    }
	
	/**
	 * Joins the IMEI (or its fallback), the first 16 characters of ANDROID_ID and "g". A 15-digit
	 * IMEI and a 16-character id give 32 characters. It is recomputed on every call and forms part
	 * of the preferences key in hasLogin and setLogin, so a changed IMEI or ANDROID_ID makes the
	 * device look not yet logged in.
	 */
	public static String getUUID(Context context) {
        String androidId = getAndroidId(context);
        if (androidId.length() > 16) {
            androidId = androidId.substring(0, 16);
        }
        String userIdentify = getImei(context) + androidId + "g";
        return userIdentify;
    }
	
	/**
	 * With no device id, it uses the first 15 characters of ANDROID_ID. A shorter or null id makes
	 * substring throw, and the catch falls back to a fixed 15-character value.
	 */
	private static String getImei(Context context){
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		if(imei==null||imei.equals("")){
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if ("9774d56d682e549c".equals(androidId)) {
				imei = "111111111111111";// 返回测试id
			}else{
				try {
					imei = androidId.substring(0, 15);
				} catch (Exception e) {
					e.printStackTrace();					
					imei = "111111111111111";
				}	
			}
		}
		return imei;
	}
	
	/**
	 * Splits on ";" and keeps the first segment that starts with "jsessionid", ignoring case.
	 * "JSESSIONID=ab12; Path=/" gives "JSESSIONID=ab12". Later segments keep their leading space,
	 * so only a session cookie listed first matches. With no match, the previous session is kept.
	 */
	private static void parseSession(String cookie_value){
	     if(cookie_value != null) {
			String [] cookies = cookie_value.split(";");
			int i = 0;
		        for(i = 0; i < cookies.length; i++) {
				String cookie = cookies[i];
				if(cookie.toLowerCase().startsWith("jsessionid")) {
					gSession = cookie;
                                        logd(TAG, "JSESSIONID:" + gSession);
					break;
				}
			}
	    }
	}
	
	/**
	 * GET helper. For a 200 status it returns the whole body, gunzipping it when Content-Encoding
	 * contains "gzip"; any other status or any exception returns null. With isbreak set, it stops
	 * after the first read of at most 1024 bytes, but every caller passes false.
	 */
	private static byte[] reciveFromHttpData(String destUrl, boolean isbreak){
			HttpURLConnection httpUrl = null;
			byte[] buf = new byte[1024];
	        try {
	        	logd( TAG , "real destUrl:"+destUrl);
	        	// This static setter changes the default for every HttpURLConnection in the
	        	// process, not just this one.
	        	HttpURLConnection.setFollowRedirects(true);
	            URL url=new URL(destUrl);
	            httpUrl= (HttpURLConnection) url.openConnection();
	            httpUrl.setDoOutput(false);
	            httpUrl.setDoInput(true);
	            httpUrl.setRequestMethod("GET");
	            httpUrl.setUseCaches(false);
	            httpUrl.setInstanceFollowRedirects(true);
	            httpUrl.setConnectTimeout(20000);
	            httpUrl.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    if(gSession != null){
                        httpUrl.setRequestProperty("Cookie", gSession);
                    }
                    httpUrl.setRequestProperty("Connection", "Keep-Alive");
	            httpUrl.connect();
	            int responeCode = httpUrl.getResponseCode();
	            if (responeCode == HttpURLConnection.HTTP_OK) {
			    String cookie_value = httpUrl.getHeaderField("Set-Cookie");
                            parseSession(cookie_value);
                            BufferedInputStream bis = null;
			    String contentEncodingField = httpUrl.getHeaderField("Content-Encoding");
                            if (contentEncodingField != null && contentEncodingField.indexOf("gzip") != -1) {
                                InputStream urlStream = new GZIPInputStream(httpUrl.getInputStream());
                                bis = new BufferedInputStream(urlStream);
                            }else{
                                bis = new BufferedInputStream(httpUrl.getInputStream());
                            }
	            	ByteArrayOutputStream fos = new ByteArrayOutputStream();
	            	int size;
	            	while ((size = bis.read(buf)) != -1) {
	            		fos.write(buf, 0, size);
                                if(isbreak) break;
	            	}
	            	byte[] data = fos.toByteArray();
	            	fos.close();
	            	bis.close();
	            	return data;
	            } else if(responeCode == HttpURLConnection.HTTP_MOVED_TEMP||responeCode == HttpURLConnection.HTTP_MOVED_PERM ){
	            	logd(TAG, "destUrl"+destUrl + "responeCode:" + responeCode);
	            } else{
	            	logd(TAG, "destUrl"+destUrl + "responeCode:" + responeCode);
	            }
	        }catch (Exception e) {
	        	e.printStackTrace();
	        }finally{
	                if(httpUrl != null)
	                    httpUrl.disconnect(); 
	        }
	        return null;
	}
	
	/**
	 * POST helper. The body is postData in Base64 using the platform default charset, and
	 * Base64.DEFAULT adds line breaks and a trailing newline: "uuid=1" is sent as "dXVpZD0x\n".
	 * Replies are handled as in the GET helper, and null means failure.
	 */
	private static byte[] postDataAndReciveFromHttpData(String destUrl, String postData, boolean isbreak){
		logd( "postDataAndReciveFromHttpData" , "real destUrl:"+destUrl);
	        String desUrlPostData =  Base64.encodeToString(postData.getBytes(),  Base64.DEFAULT);
		HttpURLConnection httpUrl = null;
		byte[] buf = new byte[1024];
	        try {
	        	HttpURLConnection.setFollowRedirects(true);
	            URL url=new URL(destUrl);
	            httpUrl= (HttpURLConnection) url.openConnection();
	            httpUrl.setDoOutput(true);
	            httpUrl.setDoInput(true);
	            httpUrl.setRequestMethod("POST");
	            httpUrl.setUseCaches(false);
	            httpUrl.setInstanceFollowRedirects(true);
	            httpUrl.setConnectTimeout(20000);
	            httpUrl.setRequestProperty("Content-Type", "text/plain");
                    if(gSession != null){
                        httpUrl.setRequestProperty("Cookie", gSession);
                    }
                    // Asks for gzip; the gzip branch below decompresses such replies.
                    httpUrl.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    httpUrl.setRequestProperty("Connection", "Keep-Alive");
	            httpUrl.connect();	           
	            // The body must be written after connect and before getResponseCode, which sends
	            // the request and waits for the status.
	            DataOutputStream out = new DataOutputStream(httpUrl.getOutputStream()); 	            
	            out.write(desUrlPostData.getBytes("UTF-8")); 
	            out.flush();
	            out.close();	            
	            int responeCode = httpUrl.getResponseCode();
	            if (responeCode == HttpURLConnection.HTTP_OK) {
			    String cookie_value = httpUrl.getHeaderField("Set-Cookie");
                            parseSession(cookie_value);
                            BufferedInputStream bis = null;
			    String contentEncodingField = httpUrl.getHeaderField("Content-Encoding");
                            if (contentEncodingField != null && contentEncodingField.indexOf("gzip") != -1) {
                                InputStream urlStream = new GZIPInputStream(httpUrl.getInputStream());
                                bis = new BufferedInputStream(urlStream);
                            }else{
                                bis = new BufferedInputStream(httpUrl.getInputStream());
                            }
	            	ByteArrayOutputStream fos = new ByteArrayOutputStream(); 
	            	int size;
	            	while ((size = bis.read(buf)) != -1) {
	            		fos.write(buf, 0, size);
                                if(isbreak) break;
	            	}
	            	byte[] data = fos.toByteArray();
	            	fos.close();
	            	bis.close();		            	
	            	return data;
	            } else if(responeCode == HttpURLConnection.HTTP_MOVED_TEMP||responeCode == HttpURLConnection.HTTP_MOVED_PERM ){
	            	logd("util", "destUrl"+destUrl + "responeCode:" + responeCode);
	            }else{
	            	logd("util", "destUrl"+destUrl + "responeCode:" + responeCode);
	            }
	        }catch (Exception e) {
	        	e.printStackTrace();
	        }finally{
	                if(httpUrl != null) 
	                    httpUrl.disconnect(); 
	        }
	        return null;
	}
	
    /**
     * Wraps a top-level array under the key "fakelist": "[1,2]" becomes {"fakelist":[1,2]} and
     * then a map holding a list of [1,2]. Any Throwable, including a null string, returns an empty
     * map, never null.
     */
    public static HashMap<String, Object> fromJson(String jsonStr)
    {
        HashMap<String, Object> map  = null;
        try
        {   
        	if(jsonStr.startsWith("[") && jsonStr.endsWith("]")){
        		jsonStr = "{\"fakelist\":" + jsonStr + "}";	        		
        	}
            final JSONObject json = new JSONObject(jsonStr);
            map  = fromJson(json);
        }
        catch(Throwable t)
        {
            t.printStackTrace();
	    map = new HashMap<String, Object>();
        }
  
        return map;
    }
   
    /**
     * Converts the object recursively. JSON null values are left out, so their keys are absent and
     * get returns null for them.
     */
    private static HashMap<String, Object> fromJson(JSONObject json) throws JSONException
    {
        HashMap<String, Object> map = new HashMap<String, Object>();

        Iterator<String> iKey = json.keys();

        while(iKey.hasNext())
        {
            String key = iKey.next();

            Object o = json.opt(key);

            if(JSONObject.NULL.equals(o))
                o = null;

            if(o != null)
            {
                if(o instanceof JSONObject)
                {
                    o = fromJson((JSONObject) o);
                }
                else if(o instanceof JSONArray)
                {
                    o = fromJson((JSONArray) o);
                }

                map.put(key, o);
            }
        }

        return map;
    }

    /**
     * Converts nested objects and arrays recursively but keeps JSONObject.NULL elements as they
     * are. Numbers stay as opt returns them; small whole numbers come back as Integer, which the
     * casts in login depend on.
     */
    private static ArrayList<Object> fromJson(JSONArray array) throws JSONException
    {
        ArrayList<Object> list = new ArrayList<Object>();

        int size = array.length();
  
        for(int i=0; i<size; i++)
        {
            Object o = array.opt(i);

            if(o instanceof JSONObject)
            {
                o = fromJson((JSONObject) o);
            }
            else if(o instanceof JSONArray)
            {
                o = fromJson((JSONArray) o);
            }

            list.add(o);
        }

        return list;
    }
    
    /**
     * Counts only touch-downs, so a tap adds one however many move events follow. The host must
     * pass its touch events in for the click threshold ever to be reached.
     */
    public static void onTouchEvent(MotionEvent ev){
    	if (ev.getAction() == MotionEvent.ACTION_DOWN) {
		    mClicktime++;
	    }
    }
    
    /**
     * One chargeable item: its pay code, point id, fee as a string, name and description.
     * chargeStat reads the pay code and fee.
     */
    private static class PayInfo{
    	String mPayCode;
    	String mChargeSDKPointid;
    	String mFee;
    	String mName;
    	String mDes;
    	
    	public PayInfo(String payCode,String aPointId, String fee, String name, String des){
    		mPayCode = payCode;
    		mFee = fee;
    		mName = name;
    		mDes = des;
    		mChargeSDKPointid = aPointId;
    	}
    }
    
    /**
     * Codes are not unique ("010" and "011" each appear twice), so getPayInfo's first match
     * decides which fee is reported.
     */
    private static PayInfo mPayinfo[] = {
    	new PayInfo("001", "4187","600","新角色-齐天大圣","新角色-齐天大圣"),
    	new PayInfo("002", "4188","1000","新角色-斗战胜佛","新角色-斗战胜佛"),
    	new PayInfo("003", "4189","400","仙侣-牛魔王","仙侣-牛魔王"),
    	new PayInfo("004", "4190","600","仙侣-哪吒","仙侣-哪吒"),
    	new PayInfo("005", "4191","800","仙侣-紫霞仙子","仙侣-紫霞仙子"),
    	new PayInfo("006", "4192","2000","豪华大礼包","豪华大礼包"),
    	new PayInfo("010", "4193","200","等级提升","等级提升"),
    	new PayInfo("011", "4194","200","角色复活","角色复活"),
    	new PayInfo("009", "4195","200","体力+2","体力+2"),
    	new PayInfo("010", "4196","400","体力+5","体力+5"),
    	new PayInfo("011", "4197","600","无限体力","无限体力"),
    	new PayInfo("012", "4198","600","VIP大礼包","VIP大礼包"),
    	new PayInfo("013", "4199","200","复活道具","复活道具"),
    	new PayInfo("014", "4200","800","复活道具＊5","复活道具＊5"),
    	new PayInfo("015", "4201","1200","复活道具＊10","复活道具＊10"),
    	new PayInfo("016", "4202","1200","飞升金丹","飞升金丹"),
    	new PayInfo("017", "4203","2000","飞升金丹＊3","飞升金丹＊3"),
    	new PayInfo("018", "4204","200","金币50000","金币50000"),
    	new PayInfo("019", "4205","400","金币120000","金币120000"),
    	new PayInfo("020", "4206","1000","金币999999","金币999999"),
    	new PayInfo("021", "4207","600","vip大礼包","vip大礼包"),
    	new PayInfo("022", "4207","600","vip大礼包","vip大礼包"),
    	new PayInfo("023", "4207","600","vip大礼包","vip大礼包"),
    	new PayInfo("024", "4207","600","vip大礼包","vip大礼包"),
    	new PayInfo("025", "4207","600","vip大礼包","vip大礼包")
    };
    /**
     * Matches on the end of each table code and returns the first entry in table order. "5" finds
     * "005". "10" finds the first "010", fee 200, not the second one at 400.
     */
    private static PayInfo getPayInfo(String payCode){
    	for(int i = 0;i < mPayinfo.length;i++){
    		if(mPayinfo[i].mPayCode.endsWith(payCode))
    			return mPayinfo[i];
    	}
    	return null;
    }
    
    /**
     * Does nothing unless the channel is resolved and not "none", and the device is online. The
     * transaction id is the uuid followed by the current milliseconds, and the fee is sent as both
     * the app fee and the paid fee. There are two GET attempts three seconds apart, and a body of
     * "0" counts as success, which is only logged.
     */
    public static void chargeStat(String payCode) {
    	if(mChannel != null && !mChannel.equals("none") && isConnected(mContext)){
    		final  PayInfo payInfo = payCode != null ? getPayInfo(payCode) : null;
    		if (payCode != null && payInfo != null){
    	   	   new Thread(new Runnable(){
			   @Override
			   public void run() {
				try{
					String orderId = getUUID(mContext) + System.currentTimeMillis();
					String cpParam = getMetaData(mContext, "GAME_STAT_APP_ID") + "," + mChannel;
					String uploadInfo = "orderid=" + getUUID(mContext)
					        + "&transeid=" + orderId
					        + "&cporderid=" + cpParam
					        + "&feemode=1000200150000000"
					        + "&appfeeid=" + payInfo.mPayCode
					        + "&appfee="+payInfo.mFee
					        + "&paidfee="+payInfo.mFee
					        + "&pushtype=1&imsi="+getImsi(mContext)
					        + "&appid="+getMetaData(mContext, "GAME_STAT_APP_ID")
					        + "&qd="+ mChannel
					        + "&appname=" + getAppNameEncode(mContext);
					logd(TAG, "uploadInfo:" + uploadInfo);
					byte[] data = null;
					int retrycount = 2;
					while(retrycount-- > 0){									
					      data = reciveFromHttpData(ASP_CHARGE_SERVER + "?" + uploadInfo, false);
					      if(data != null){
						    break;
					      }else{
						Thread.sleep(3000);
						logd(TAG, "chargeStat retry");
					     }
					}
					if(data == null ){
						logd(TAG, "return:null" + ASP_CHARGE_SERVER);
						return;
					}
					String jsonStr = new String(data);
					logd(TAG, "charge report response data:" + jsonStr);
					if(jsonStr != null && jsonStr.equals("0"))
					{
						logd(TAG, "charge report success!");
					}
    				}catch(Exception e){
					e.printStackTrace();
			    	}
    			   }
    		}).start();
    		}else{
    			// Logs with Log.d directly, so this message bypasses the DEBUG switch in logd.
    			Log.d(TAG, "chargeStat param error!!!!!! billingIndex:" + payCode);
    		}
    	}
    }
    
    /**
     * The flag's key is built from the uuid and app id, so uuid "X" and app id "7" give
     * "uuid=X&appid=7". It reads through mContext, so init must have set it first; setLogin writes
     * the same key.
     */
    private static boolean hasLogin(){
        SharedPreferences data = mContext.getSharedPreferences("game_stat_data", Context.MODE_PRIVATE);
        boolean hasLogin = false;
        if(isAspServer){
            hasLogin = data.getBoolean("uuid=" + getUUID(mContext) + "&appid=" + getMetaData(mContext, "GAME_STAT_APP_ID"), false);
        }else{
            hasLogin = data.getBoolean("uuid=" + getUUID(mContext) + "&app_id=" + getMetaData(mContext, "GAME_STAT_APP_ID"), false);
        }
        return hasLogin;
    }
    
    /**
     * Commits the flag synchronously, on the reporting thread that called it.
     */
    private static void setLogin(){
    	SharedPreferences data = mContext.getSharedPreferences("game_stat_data", Context.MODE_PRIVATE); 
        SharedPreferences.Editor edit = data.edit();  
        if(isAspServer){
            edit.putBoolean("uuid=" + getUUID(mContext) + "&appid=" + getMetaData(mContext, "GAME_STAT_APP_ID"), true);
        }else{
            edit.putBoolean("uuid=" + getUUID(mContext) + "&app_id=" + getMetaData(mContext, "GAME_STAT_APP_ID"), true);
        }
        edit.commit();  
    }
}
