/*
 * Runs a splash screen that checks and repairs the game's downloaded data, then hands off to
 * MainActivity. A background RepairThread polls the shared Update object every 100 ms and posts
 * event codes to mHandler, which runs on the main thread and shows dialogs, retries or quits.
 * mRepairState is shared by both threads: the handler sets it back to 1 to restart polling, and
 * either side sets -1 to end the loop. After a successful download, CopyDataThread either offers a
 * newer self APK for install or moves the lobby data, copies libs and starts MainActivity. Any
 * pause finishes the activity and exits the process unless that hand-off has begun.
 */
package com.gardetia.club_launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class MainUpdate extends Activity {

	private static final String TAG = "MainUpdate";
	
	/**
	 * Event codes carried in Message.what and dispatched by mHandler; the dialogs and the two
	 * worker threads post them.
	 */
	public static final int EVENT_STARTREPAIR				= 0;
	public static final int EVENT_REPAIRFAIL				= 1;
	public static final int EVENT_REPAIRSUCCESS				= 2;
	public static final int EVENT_REPAIRFORBIDDEN			= 3;
	public static final int EVENT_PRESTARTLAUNCH			= 4;
	public static final int EVENT_QUITLAUNCH				= 5;
	public static final int EVENT_INSTALLAPKDIALOG			= 6;
	public static final int EVENT_RESUMEREPAIR				= 7;		// 恢复下载
	public static final int EVENT_FINISHSPLASH				= 8;
	public static final int EVENT_LOADINGIMAGE				= 10;
	public static final int EVENT_RETRYREPAIR				= 11;	
		
	UpdateView		mUpdateView;
	Update 			mSplashUpdate;	
	
	/**
	 * When true, onPause ends the whole process after finish(); only StartMainActivity clears it,
	 * so the process survives the hand-off to MainActivity.
	 */
	boolean			mDestroyApplication = true;
	/**
	 * The handler sets 1 on start, resume and retry, RepairThread moves 1 to 2 once the config is
	 * ready, sets 0 after reporting a failure, and sets -1 on completion; onPause and quit also
	 * set -1.
	 */
	int				mRepairState = 1;  // -1:停止  0:IDLE  1:check  2:下载 Lobby
	/**
	 * The config-failure path and the Lobby download-failure path share this counter, and it is
	 * reset only when they give up, not after a success.
	 */
	int				mRetryDownload = 0; // 记录重试次数, 累计3次后放弃并弹出提示
	
	/**
	 * Created with the no-argument constructor while the activity is built, so it binds to the
	 * main looper; dialogs and view changes requested by the worker threads therefore run on the
	 * UI thread.
	 */
	public Handler mHandler = new Handler() {
		
        @Override
        public void handleMessage(Message msg) {	 	
     	   
        final int uMsg = msg.what;
       
        Log.e(TAG, "MainUpdate mHandler: " + uMsg);
        
    	// Sent by the crash dialog's repair button; unlike the resume path, it first wipes the
    	// cached XML in all six data directories so that every component is checked again.
    	if ( uMsg == EVENT_STARTREPAIR )
    	{
    		mRepairState = 1;
    		
    		if (mSplashUpdate == null)
    		{
    	   	    mSplashUpdate = new Update(MainUpdate.this);
    		}
    		
    		// 清除本地所有 Xml 缓存
    		mSplashUpdate.ClearLocalXml(MainCommon.LOBBY_DIR, null);
    		mSplashUpdate.ClearLocalXml(MainCommon.ENGINE_DIR, null);
    		mSplashUpdate.ClearLocalXml(MainCommon.DEAMON_DIR, null);
    		mSplashUpdate.ClearLocalXml(MainCommon.UPDATE_DIR, null);
    		mSplashUpdate.ClearLocalXml(MainCommon.LIBS_DIR, null);
    		mSplashUpdate.ClearLocalXml(MainCommon.COMMON_DIR, null); 
    		
    		if ( mRepairThread == null )
    		{
    			mRepairThread = new RepairThread();
	    	}
	    	
	    	mRepairThread.start();						
    	}
    	else if ( uMsg == EVENT_RESUMEREPAIR ) // 由 onResume 抛出
    	{
    		mRepairState = 1;
    		
    		if (mSplashUpdate == null)
    		{
    	   	    mSplashUpdate = new Update(MainUpdate.this);
    		}
    		
    		if ( mRepairThread == null )
    		{
    			mRepairThread = new RepairThread();
	    	}
	    	
	    	mRepairThread.start();
    	}
    	else if ( uMsg == EVENT_RETRYREPAIR )
    	{
		    // Sent by the fail dialog or by RepairThread; after moving the lobby data it requests
		    // the config again, and state 1 makes the poll thread wait for that config and then
		    // request the lobby data once more.
		    MainCommon.moveLobbyData(MainUpdate.this);
		    
			if ( mSplashUpdate != null )
	    		mSplashUpdate.downloadUpdateConfig();
			
			mRepairState = 1;			
    	}
    	else if ( uMsg == EVENT_REPAIRFAIL )
    	{
    		// May be null when the Lobby task was missing; ShowRepairFailDialog then uses its
    		// default text.
    		String errorMsg = (String)msg.obj;
    		
    		ShowRepairFailDialog(errorMsg);
    	}    	    	 
    	else if ( uMsg == EVENT_REPAIRFORBIDDEN )
    	{
    		ShowRepairForbiddenDialog();
    	}
    	else if ( uMsg == EVENT_REPAIRSUCCESS )
    	{
    		// Posted 2 s after the download finishes; -1 keeps the poll loop stopped, and the APK
    		// check and file copying run on CopyDataThread rather than on the UI thread.
    		mRepairState = -1;
    		
    		mUpdateView.setVisibility(View.INVISIBLE);
    		mCopyDataThread.start();
    	}
    	else if( uMsg == EVENT_PRESTARTLAUNCH)
    	{
    		// 不做处理
    	}    
    	else if ( uMsg == EVENT_QUITLAUNCH )
    	{
    		// 【重要】恢复异常退出状态
    		
    		MainCommon.SetCrashFlag(MainUpdate.this, false);
    		
    		// Stops the poll loop before the download is halted and the process exits.
    		mRepairState = -1;
    		
    		if ( mSplashUpdate != null )
    			mSplashUpdate.StopUpdate();
    		
    		finish();
    		Log.e(TAG, "System.exit");
    		System.exit(0);
    	}
    	else if ( uMsg == EVENT_INSTALLAPKDIALOG )
    	{
    		ShowInstallApkDialog();
    	}
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.e(TAG, "++ ON CREATE ++");
		
		// requestWindowFeature only works before content is set, so it comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        mUpdateView  = findViewById(R.id.UpdateView);
	}

	@Override
	protected void onPause()
	{
		Log.e(TAG, "++ ON PAUSE ++");
		
		super.onPause();
		MobclickAgent.onPause(this);	
		
		// Clears the crash flag, so leaving the app this way does not count as an abnormal exit on
		// the next launch.
		MainCommon.SetCrashFlag(MainUpdate.this, false);
		
		mRepairState = -1;
		
		// Reads the Lobby speed before StopUpdate; an empty bucket (no task or no speed) sends no
		// event.
		String dstr = GetDownloadSpeedEx();    					    			    			
		
		{
	   		   if ( dstr.length() > 0 )
	   		   {
	   			   MainCommon.SetUMengEvent(this, "DownloadState", dstr);
	   		   }
		}
		
		if ( mSplashUpdate != null )
			mSplashUpdate.StopUpdate();
		
		if ( mUpdateView != null )
			mUpdateView.Destroy();
		
		// Any pause ends the splash; onResume can only restart polling while the activity is still
		// alive.
		finish();
		
		// Cleared by StartMainActivity, so the pause caused by opening MainActivity does not kill
		// the process.
		if ( mDestroyApplication )
		{
			Log.e(TAG, "System.exit");
			System.exit(0);
		}
	}

	@Override
	protected void onResume()
	{
		Log.e(TAG, "++ ON RESUME ++");
		
		if ( mUpdateView != null )
		{
			mUpdateView.setVisibility(View.VISIBLE);
		}
		
		super.onResume();
		MobclickAgent.onResume(this); 
		
		Log.e(TAG, "Start Resume Download");
		// Every resume, including the first, restarts polling through the handler rather than
		// directly.
		Message msg = mHandler.obtainMessage();
		msg.what = EVENT_RESUMEREPAIR;
		mHandler.sendMessage(msg);
	}
	
	@Override
	protected void onStart()
	{
		Log.e(TAG, "++ ON START ++");
		super.onStart();
	}
	
	
	@Override
	protected void onStop()
	{
		Log.e(TAG, "++ ON onStop ++");
		super.onStop();
		
		if ( mSplashUpdate != null )
			mSplashUpdate.StopUpdate();
		
		finish();
	}


	@Override
	protected void onDestroy()
	{
		Log.e(TAG, "++ ON DESTROY ++");
		super.onDestroy();		
	}
	
	/**
	 * Consuming every key, Back included, keeps the user from leaving the splash with hardware
	 * keys; the dialogs' buttons are the only way out.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{  
		return true;  
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{  
		return true;  
	}
		
	
	/**
	 * Buckets the Lobby task's speed after dividing by 1024, e.g. 1,500,000 gives 1464 and so "1m
	 * - 2m"; a missing Update, no Lobby task, or a speed of 0 or below returns "".
	 */
	public String GetDownloadSpeedEx()
	{
		if ( mSplashUpdate != null )
								
    	{
			 Update.TaskDownloadInfo di = mSplashUpdate.mTasksMap.get("Lobby");
			 
			 if ( di != null )
		   	 {
		   			 		 								 			 
		   		 Log.e("", "GetDownloadSpeedEx " + di.downloadSpeed);		   		 
	   			 int spKBs = di.downloadSpeed / 1024;
	   			 	   			 
	   			 if ( spKBs >= 2000 )
	   		   		 return "> 2m";
	   		   	 else if ( spKBs >= 1000 )
	   		   		   return "1m - 2m";
	   		   	 else if ( spKBs >= 500 )
	   		   		   return "500k - 1m";
	   		   	 else if ( spKBs >= 200 )
	   		   		   return "200k - 500k";
	   		   	 else if ( spKBs >= 100 )
	   		   		   return "100k - 200k";
	   		   	 else if ( spKBs > 0 )
	   		   		   return "< 100k"; 		
		   	 }		   	
    	}  
		
		return "";
	}
	
	RepairThread		mRepairThread;	
	// 检查新版 APK 并拷贝数据
	CopyDataThread		mCopyDataThread = new CopyDataThread();
	
	/**
	 * Polls the Update state until mRepairState becomes -1, turning config and download results
	 * into handler events and progress updates on mUpdateView.
	 */
	public class RepairThread extends Thread {
		
		public boolean bFirstDownload;
		
		public void run() {
			
			// Reset on each run, so the start-download analytics event and StartUpdate fire once
			// per thread run.
			bFirstDownload = true;			
			
			// 修复状态监测线程
		
			try{				
				
				// Any thread can end the loop by setting -1; each cycle that goes on sleeps 100 ms
				// at the bottom, or 1 s while idle.
				while (mRepairState != -1)
		    	{ 
					if ( mSplashUpdate == null )
					{
						sleep(1000);
						continue;
					}
					else
					{
						if ( mRepairState == 0 )
						{
							sleep(1000);
							continue;
						}
						else if ( mSplashUpdate.mMD5DownloadState == Update.UPDATE_FAIL )  // 出错状态
						{
							// Counts 0, 1 and 2 each post a retry; the fourth failure shows the
							// fail dialog, resets the counter and parks the loop in state 0 until
							// the dialog's retry sets 1 again.
							if ( mRetryDownload < 3 ) // 尝试重试3次
							{
								Message msg = mHandler.obtainMessage();
								msg.what = EVENT_RETRYREPAIR;
					    		mHandler.sendMessage(msg);
					    		
					    		mRetryDownload++;
					    		Log.e(TAG, "retry times " + mRetryDownload);
							}
							else
							{
								mRetryDownload = 0;
    			   		     	 	
					    		mRepairState = 0;
					    		
					    		Message msg = mHandler.obtainMessage();
					       		msg.what = EVENT_REPAIRFAIL;
					       		msg.obj = mSplashUpdate.mMD5ErrorMessage;
					       		mHandler.sendMessage(msg);		
					       		
					       		Log.e(TAG, "retry times over");
							}
						}			   
						else if ( mSplashUpdate.mMD5DownloadState == Update.DOWNLOAD_Forbidden ) // 不允许下载
						{
							// Parks the loop; the forbidden dialog's only button quits.
							mRepairState = 0;
				       		Message msg = mHandler.obtainMessage();
				       		msg.what = EVENT_REPAIRFORBIDDEN;    					       		
				       		mHandler.sendMessage(msg);
						}
				    	else if( mSplashUpdate.mMD5DownloadState == Update.UPDATE_OK && mRepairState == 1 ) // 下载更新配置文件完毕
				    	{
				    		mRepairState = 2;
				    		mSplashUpdate.downloadLobbyData();
				    	}
				    	else if ( mRepairState == 2 )
				    	{			    		
				    	  	 Update.TaskDownloadInfo di = mSplashUpdate.mTasksMap.get("Lobby");
				    	  	 // A missing Lobby task is treated as a failure, with no message, so
				    	  	 // the dialog shows its default text.
				    	  	 if ( di == null )
				    	  	 {
				    	  		 mRepairState = 0;
				       		     Message msg = mHandler.obtainMessage();
				       		     msg.what = EVENT_REPAIRFAIL;   					       								    					       			
				       		     mHandler.sendMessage(msg);
				    	  	 }
				    	  	 else
				    	  	 {
				    	  		 // 检查下载状态       	
				    	  		 if ( di.downloadState == Update.DOWNLOAD_FINISH ) // 下载成功
				    	  		 {			    	  	 
					    			 // The FirstEndDownload flag separates the first-ever
					    			 // completed download from later ones in analytics; clearing
					    			 // it makes later runs report NotFirst.
					    			 if ( MainCommon.GetFirstRun(MainUpdate.this, "FirstEndDownload") )
				   		    		 {
				   		    			MainCommon.ClearFirstRun(MainUpdate.this, "FirstEndDownload");
				   		    			MainCommon.SetUMengEvent(MainUpdate.this, "DownloadState", "EndDownloadIsFirst");
				   		    		 }
				   		    		 else
				   		    		 {
				   		    			MainCommon.SetUMengEvent(MainUpdate.this, "DownloadState", "EndDownloadNotFirst");
				   		    		 }			    	  		
					    			 
				    				 mRepairState = -1;
				    				 
				    				 // Shows 0 bytes left and 100 percent, then waits 2 s before
				    				 // EVENT_REPAIRSUCCESS starts the copy step.
				    				 mUpdateView.UpdateProcess(0, 100, di.downloadSpeed);
				    				 
				    				 Message msg = mHandler.obtainMessage();
				       		    	 msg.what = EVENT_REPAIRSUCCESS;
				       		    	 mHandler.sendMessageDelayed(msg, 2000);				       		     					    				
				    	  		 }	  
				    	  		 else if ( di.downloadState == Update.DOWNLOAD_NEWEST ) // 无需下载
				    	  		 {
				   				    // Nothing needed downloading; state -1 ends polling after the
				   				    // view is told to start the game.
				   				    mRepairState = -1;
				   				 
					   				mUpdateView.StartGame();
				    				  					    				 
				    				mUpdateView.UpdateProcess(0, 100, di.downloadSpeed);
				    	  		 }
				    	  		 else if ( di.downloadState == Update.DOWNLOADING ) // 正在下载中
				    	  		 {
				    	  			if ( bFirstDownload )
				    	  			{
				    	  				bFirstDownload = false;
				    	  				if ( MainCommon.GetFirstRun(MainUpdate.this, "FirstStartDownload") )
				       		    		{
				       		    			MainCommon.ClearFirstRun(MainUpdate.this, "FirstStartDownload");
				       		    			MainCommon.SetUMengEvent(MainUpdate.this, "DownloadState", "StartDownloadIsFirst");
				       		    		}
				       		    		else
				       		    		{
				       		    			MainCommon.SetUMengEvent(MainUpdate.this, "DownloadState", "StartDownloadNotFirst");
				       		    		}
				    	  				
				    	  				mUpdateView.StartUpdate();
				    	  			}  
				    	  			
				    	  			// Floats keep the percentage from truncating to 0, e.g. 3 MB
				    	  			// of 12 MB gives 100*3/12 = 25; the first argument is the
				    	  			// bytes still left.
				    	  			float downSize    = di.downloadSize;    
				    	  			float totalSize   = di.totalSize;
				    	  			float remain      = 100; 
				    	  			
				    	  			remain *= downSize;
				    	  			remain /= totalSize;			    				    	  			
				    	  				
									mUpdateView.UpdateProcess(di.totalSize - di.downloadSize, (int)(remain), di.downloadSpeed);			       		    					    
				    	  		 }
				    	  		 else if ( di.downloadState == Update.DOWNLOAD_FAIL ) // 下载失败
				    	  		 {
					    	  		// Waits until every download thread has reported success or
					    	  		// failure, so no retry starts while some threads are still
					    	  		// running.
					    	  		if ( di.successThreadNum + di.FailThreadNum == mSplashUpdate.mDownloadThreadNum )
				       		    	 {
				       		    		if ( mRetryDownload < 3 ) // 尝试重试3次
							    		{
							    			Message msg = mHandler.obtainMessage();
										    msg.what = EVENT_RETRYREPAIR;
								    		mHandler.sendMessage(msg);
								    		
								    		mRetryDownload++;
								    		
								    		Log.e(TAG, "retry times " + mRetryDownload);
							    		}
							    		else
							    		{
							    			mRetryDownload = 0;
								    		
								    		mRepairState = 0;
				
								    		Message msg = mHandler.obtainMessage();
								       		msg.what = EVENT_REPAIRFAIL;
								       		msg.obj = di.errorMsg;
								       		mHandler.sendMessage(msg);				       		    							       		    						    							    					       	
							    			
								    		Log.e(TAG, "retry times over");
							    		}				       		    							       		    						    							    					       	
				       		    	 }
				    	  		 }			       		    			        		   
				         	
				    	  	 } 
				    	} 
					}
			    	
			    	sleep(100);
		    	}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		} 
	};
	
	/**
	 * Runs once after a successful download; a newer self APK takes priority over starting the
	 * game.
	 */
	public class CopyDataThread extends Thread {
		public void run() {
						
			if ( CheckNewPatchApk() )
			{
				Message msg = mHandler.obtainMessage();
	   	     	msg.what = EVENT_INSTALLAPKDIALOG;
	   	     	mHandler.sendMessage(msg);
			}
			else
			{				
	       		 // Moves the lobby data and copies the libs before MainActivity starts, so it
	       		 // starts with the new files in place.
	       		 MainCommon.moveLobbyData(MainUpdate.this);
	       		           		 
	       		 copyLibs();
	       		 StartMainActivity();
			}					     					
		} 
	};
	
	/**
	 * Copies LIBS_DIR from the games-data folder on external storage into the app's internal files
	 * directory; nothing happens when the source directory is absent.
	 */
	public void copyLibs()
	{
		String srcFileName = MainCommon.mSDCardPath + File.separator;		
		srcFileName += MainCommon.PathLevel_GamesData + File.separator;
		srcFileName += MainCommon.LIBS_DIR;
	
		String destFileName = getFilesDir().toString() + File.separator + MainCommon.LIBS_DIR;	
		
		File src = new File(srcFileName);
		File dest = new File(destFileName);
		if (src.exists() && src.isDirectory())
		{
			MainCommon.copyDir(src, dest);
		}
	}
	
	
	/**
	 * Compares this app's versionCode with that of the APK at Update.SelfApkFile in the internal
	 * files directory; an APK that is not newer is deleted, so it is not offered again.
	 */
	public boolean CheckNewPatchApk()
	{
		boolean bNewVersion = false;
			   		   
		try
  		{
			PackageManager pm = this.getPackageManager();
	        PackageInfo pi = pm.getPackageInfo(getPackageName(),0);
	        int myversioncode = pi.versionCode;  
	       
	        String FileName = getFilesDir().toString() + File.separator + Update.SelfApkFile;
   		 
      		PackageInfo pi2 = pm.getPackageArchiveInfo(FileName, PackageManager.GET_ACTIVITIES);  	      
      		// A missing or unreadable archive gives null here, so the result stays false and
      		// nothing is deleted; exceptions also return false.
      		if (pi2 != null)
      	    {
      			int newversioncode = pi2.versionCode;
      			Log.e(TAG, "CheckNewPatchApk , my:" + myversioncode + " new:" + newversioncode );
      		    
      			if ( newversioncode > myversioncode )
      		    {
				   bNewVersion = true;
      		    }
      		    else
      		    {
      		    	File f = new File(FileName);
    				if (f.exists())
    				{
    					f.delete();
    				}	
      		    }
      	    }
  		 
  		}
  		catch (Exception e) 
  		{
  			e.printStackTrace();
  		}
	        
		return bNewVersion;
	}
	
	public void InstallPatchApk()
	{
		try
  		{
			// Cleared before the installer opens, because leaving for the installer is an expected
			// exit, not a crash.
			MainCommon.SetCrashFlag(MainUpdate.this, false);
			
			String FileName = getFilesDir().toString() + File.separator + Update.SelfApkFile;
			File apkFile;

		    Log.e(TAG, "InstallPatchAPK :" + FileName);
		    
		    apkFile = new File(FileName);
		   
			if (apkFile.exists() && apkFile.isFile())		 					
			{
				// 拉起更新 APK
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// NEW_TASK lets the package installer run as its own task; the package-archive
				// MIME type routes the file to it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				startActivity(intent);	 									
			}
 
      	} 
  		catch (Exception e) 
  		{
  			e.printStackTrace();
  		}       			 
	}

	/**
	 * True only when both the local XML in the games-data folder and the file at
	 * MainCommon.mApkPath exist; any exception leaves it false.
	 */
	public boolean CheckGamesDataExist() 
	{
		boolean bEnable = false;
		String localXmlPath;
		File localXmlFile, apkFile;
    	  	    	  	    
    	try
    	{
       	    localXmlPath = MainCommon.mSDCardPath + File.separator + MainCommon.PathLevel_GamesData + File.separator + Update.localXml;
       	    localXmlFile = new File(localXmlPath);                 
       	    apkFile = new File(MainCommon.mApkPath);
       	 
       	    Log.e(TAG, "CheckGamesDataExist " + localXmlPath + " " + MainCommon.mApkPath);
       	                        	 
       	    if (localXmlFile.exists() && apkFile.exists())
       	    {
       	    	bEnable = true;
       	    }
    	}
    	catch(Exception e)
    	{
    				    		
    	} 
    	
    	return bEnable;

	}
	
	public boolean CheckRepairBroken()
	{
		boolean bBroken = false;
		
		Log.e(TAG, "CheckRepairBroken");
		
		try{
			
			// MODE_MULTI_PROCESS lets this read a RepairBroken_FLAG written by another process; a
			// missing key or any exception gives false.
			SharedPreferences pref =  getSharedPreferences("config", MODE_MULTI_PROCESS);	
	    	bBroken =  pref.getBoolean("RepairBroken_FLAG", false);
		
		} catch (Exception e) {
		}
		
		return bBroken;
	}
	
	public boolean CheckAppCrash()
	{
		return MainCommon.GetCrashFlag(this);
	}
	
	public void StartMainActivity()
	{
		Log.e(TAG, "Update Finish Go StartMainActivity");
		
	    // Must be cleared before startActivity, because starting MainActivity pauses this activity
	    // and onPause checks the flag.
	    mDestroyApplication = false;	 	    	    						
	    // 拉起主界面
	    Intent targetIntent = new Intent(MainUpdate.this, MainActivity.class);
	    Bundle bundle = new Bundle();
        // Tells MainActivity which class launched it, as Class.toString() text.
        bundle.putString("LaunchName", MainActivity.class.toString());	    
        targetIntent.putExtras(bundle);
        startActivity(targetIntent);
	}
	
	//异常退出提示 Dialog
	public void ShowCrashDialog()
	{			
		// Not cancelable, so one button must be chosen: repair runs the full repair with cache
		// clearing, while direct start resumes polling if a repair was flagged as broken and
		// otherwise posts EVENT_PRESTARTLAUNCH, which the handler ignores.
		Dialog dialog = new AlertDialog.Builder(MainUpdate.this).setCancelable(false)
				.setTitle("注意").setMessage("检测到您上一次异常退出游戏！！是否进行游戏修复?").setNegativeButton( "修复游戏",
		new DialogInterface.OnClickListener() {
				
			public void onClick(DialogInterface dialog, int which) {
				
					dialog.dismiss(); 
					
				    Message msg = mHandler.obtainMessage();
			    	msg.what = EVENT_STARTREPAIR;
			    	mHandler.sendMessage(msg);						    					
					}
		}).setPositiveButton("直接开始", new DialogInterface.OnClickListener()
						{
							
				public void onClick(DialogInterface dialog, int which) {
							
					        if ( CheckRepairBroken() )
					        {
					        	Message msg = mHandler.obtainMessage();
						    	msg.what = EVENT_RESUMEREPAIR;
						    	mHandler.sendMessage(msg);
					        }
					        else
					        {
		    					Message msg = mHandler.obtainMessage();
						    	msg.what = EVENT_PRESTARTLAUNCH;
						    	mHandler.sendMessageDelayed(msg, 100);
						    	
						    	dialog.dismiss();
					        }
						}
							
		}).create();
				
		dialog.show();		
	}
	
	// 弹出安装新版 APK 对话框
	public void ShowInstallApkDialog()
	{			
		// The only way out of this non-cancelable dialog is to open the installer for the
		// downloaded APK.
		Dialog dialog = new AlertDialog.Builder(MainUpdate.this).setCancelable(false)
				.setMessage("APK已更新到最新版,请点击确定安装").setPositiveButton("确定",
		new DialogInterface.OnClickListener() {
				
			public void onClick(DialogInterface dialog, int which) {
				
					dialog.dismiss();  	   
					InstallPatchApk();
				}
		}).create();
				
		dialog.show();		
	}
	
	public void ShowRepairFailDialog(String error)
	{		
		// A null or empty message from either failure path falls back to a general network
		// message.
		if ( error == null || error.isEmpty() )
			error = "更新失败，请检查网络是否正常";  
		
		Dialog dialog = new AlertDialog.Builder(MainUpdate.this).setCancelable(false)
				.setTitle("网络连接异常，请检查网络并重试").setMessage(error).setPositiveButton("重试",
		new DialogInterface.OnClickListener() {
				
			public void onClick(DialogInterface dialog, int which) {
				
					// Retry runs EVENT_RETRYREPAIR, which sets state 1 and wakes the loop parked
					// in state 0.
					Message msg = mHandler.obtainMessage();
	           		msg.what = EVENT_RETRYREPAIR;
	           		mHandler.sendMessage(msg);				           		
				
				    dialog.dismiss();
				}
		}).setNegativeButton("退出",
				new DialogInterface.OnClickListener() {
					
			public void onClick(DialogInterface dialog, int which) {
						
					Message msg = mHandler.obtainMessage();
		           	msg.what = EVENT_QUITLAUNCH;
		           	mHandler.sendMessage(msg);  
							
				    dialog.dismiss();
			}
		}).create();
				
		dialog.show();	
	}
	
	public void ShowRepairSuccessDialog()
	{		
		// Its button posts EVENT_PRESTARTLAUNCH, which the handler ignores.
		Dialog dialog = new AlertDialog.Builder(MainUpdate.this).setCancelable(false)
				.setTitle("").setMessage("更新成功，点击确定启动游戏").setPositiveButton("启动游戏",
		new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
 		    	   	    dialog.dismiss();  	   
	 		    	    
	 		    	    Message msg = mHandler.obtainMessage();
				    	msg.what = EVENT_PRESTARTLAUNCH;
				    	mHandler.sendMessageDelayed(msg, 100);			    	    					    						    			
			
			}
		}).create();
				
		dialog.show();	
	}
	
	public void ShowRepairForbiddenDialog()
	{			
		// Quitting goes through EVENT_QUITLAUNCH, so the crash flag is cleared and the update
		// stopped before the process exits.
		Dialog dialog = new AlertDialog.Builder(MainUpdate.this).setCancelable(false)
				.setTitle("").setMessage("服务器正在进行版本更新，请稍候").setPositiveButton("退出",
		new DialogInterface.OnClickListener() {
				
			public void onClick(DialogInterface dialog, int which) {
					
					Message msg = mHandler.obtainMessage();
		           	msg.what = EVENT_QUITLAUNCH;
		           	mHandler.sendMessage(msg);
							
				    dialog.dismiss();
			}
		}).create();
				
		dialog.show();	
	}
	
	public void ShowLostSdcardDialog()
	{			
		// Like the forbidden dialog, it offers only quit, through the same handler path.
		Dialog dialog = new AlertDialog.Builder(MainUpdate.this).setCancelable(false)
				.setTitle("").setMessage("未找到数据存储路径, 请确认是否插入外置存储设备").setPositiveButton("退出",
		new DialogInterface.OnClickListener() {
				
			public void onClick(DialogInterface dialog, int which) {
					
					Message msg = mHandler.obtainMessage();
		           	msg.what = EVENT_QUITLAUNCH;
		           	mHandler.sendMessage(msg);
							
				    dialog.dismiss();
			}
		}).create();
				
		dialog.show();	
	}
}
