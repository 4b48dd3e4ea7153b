/*
 * Runs the launcher's resource update in a fixed order. A background thread fetches a config XML.
 * When it succeeds, ReadUpdateConfig sets the base URLs, the app-package entry and patch lists,
 * and then an online manifest of folders and files (name, md5, size) is downloaded. compareXml
 * checks that manifest against a locally kept manifest and the files on storage, and
 * buildTaskDownloadInfo groups the pending bytes into one task per game folder plus a combined
 * "Lobby" task. DownloadThread workers report chunk progress, per-file completion, all-done and
 * failure by sending messages to mHandler. The handler then updates mFoldersMap, mTasksMap and the
 * local manifest. Callers poll mMD5DownloadState and mMD5ErrorMessage for the config and manifest
 * phase, and read mTasksMap for task progress.
 */
package com.gardetia.club_launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the update state for one launcher instance; the download entry points find nothing to do
 * until the manifest message has been handled and mTasksMap built.
 */
public class Update {
	public static final String TAG = "MainUpdate";
	
	/**
	 * Serves both as the manifest's file name and as its task name; the handler recognises
	 * manifest messages by this value in msg.obj, case-insensitively.
	 */
	public static final String onlineXml = "update_ol.xml";
	public static final String localXml = "update_local.xml";
	public static final String HostListXml = "HostList.xml";
    public static final String  UpdateConfigName="update_config.xml";	

    /**
     * These share the Message.what space with the DOWNLOAD_* codes, and 0 to 3 coincide
     * numerically (UPDATE_OK equals DOWNLOAD_FINISH, UPDATE_FAIL equals DOWNLOAD_FAIL), so
     * mMD5DownloadState can be set from either family.
     */
    public static final int UPDATE_INIT            = 0;
	public static final int UPDATE_PROGRESS        = 1;
	public static final int UPDATE_OK              = 2;
	public static final int UPDATE_FAIL            = 3;
	public static final int UPDATE_OK_ALL          = 99;
	public static final int UPDATE_CONFIG_OK       = 100;
	public static final int UPDATE_CONFIG_FAIL     = 101;
	
	/**
	 * ReadUpdateConfig fills MainDir, SubDir and the derived data URL; UpdateDataUrl is the prefix
	 * getOnlineFileName puts before every file that has no explicit online name.
	 */
	public static String UpdateMainUrl="";
	public static String UpdateSubUrl="";
	public static String UpdateDataUrl="";
	/**
	 * The config thread reads this when it runs, so it must hold the config address before the
	 * constructor is called.
	 */
	public static String UpdateConfigUrl="";
	public static String UpdateConfigType="test";
	public static String SelfApkFile="";
	public static String SelfApkUrl="";
	public static String SelfVersionUrl="";
	
	/**
	 * Connect timeout in milliseconds; both download paths use double this (10000 ms) as the read
	 * timeout.
	 */
	public static final int CONNECT_TIMEOUT       = 5000;
	public static final String ERROR_NOSPACE = "保存文件失败,请确认存储卡有足够剩余空间";

	

	/**
	 * States shared by FileInfo.fileState and TaskDownloadInfo.downloadState; DOWNLOAD_NEWEST
	 * marks a task whose bytes are all already present.
	 */
	public static final int DOWNLOAD_INIT     = 0;
	public static final int DOWNLOADING       = 1;
	public static final int DOWNLOAD_FINISH   = 2;
	public static final int DOWNLOAD_FAIL     = 3;
	public static final int DOWNLOAD_Forbidden= 4;
	public static final int DOWNLOAD_NEWEST   = 5;
	public static final int DOWNLOAD_ABORT  = 6;
	
	/**
	 * Workers check this before each file, so a stop takes effect only between files;
	 * downloadGameData and downloadLobbyData clear it again.
	 */
	private boolean bAbortUpdate=false;

	private Context mContext = null;
	/**
	 * Maps each manifest folder to its files, with fileState set to DOWNLOAD_FINISH for files that
	 * already match; compareXml fills it, clearFolderInfo prunes it, and the download methods copy
	 * their work lists from it.
	 */
	private HashMap<String, ArrayList<FileInfo>> mFoldersMap = new HashMap<String, ArrayList<FileInfo>>();
	/**
	 * Maps a game folder name, or "Lobby" for the shared folders plus the package, to its progress
	 * record; buildTaskDownloadInfo replaces the whole map.
	 */
	public HashMap<String, TaskDownloadInfo> mTasksMap = new HashMap<String, TaskDownloadInfo>();
	/**
	 * Patch file lists from the channel's config entry, keyed by folder; compareXml merges them
	 * over the online manifest.
	 */
	private HashMap<String, ArrayList<FileInfo>> mPatchMap = new HashMap<String, ArrayList<FileInfo>>();
	/**
	 * The number of all-done messages a task needs before the handler marks it finished: 1 for a
	 * game and 5 for Lobby. It is one field for all tasks, so the most recent download call sets
	 * it.
	 */
	public int mDownloadThreadNum;
	public HashMap<String, ArrayList<FileInfo>> olXmlMap=null;
	public HashMap<String, ArrayList<FileInfo>> localXmlMap=null;
	
	/**
	 * Progress of the config and manifest phase as callers see it; it is reset to UPDATE_PROGRESS
	 * each time either download starts.
	 */
	public int mMD5DownloadState  = UPDATE_PROGRESS;
	public String mMD5ErrorMessage = "";
	
	
	/**
	 * The app-package entry; ReadUpdateConfig gives it a nonzero size only when the config's
	 * version is newer than the installed one, and only then does it count toward and join the
	 * Lobby task.
	 */
	FileInfo mApkFileInfo=new FileInfo();


	
	/**
	 * Field initializers, mHandler included, run before this body, so the handler exists when the
	 * config thread first sends to it.
	 */
	public Update(Context con) {
		mContext = con;
		this.StartUpdate();
	}

	/**
	 * Restarts the whole chain from the config download; the config handler step starts the
	 * manifest download after it.
	 */
	public void StartUpdate() {
		bAbortUpdate=false;
		downloadUpdateConfig();
	}
	

	
	/**
	 * Workers stop before their next file and then skip the all-done message, so the task's
	 * success count never reaches mDownloadThreadNum for this run.
	 */
	public void StopUpdate() {
		bAbortUpdate=true;
		
	}

	/**
	 * msg.obj always carries the task name. The manifest name is tested first, so manifest
	 * progress and all-done messages fall into that branch and are ignored; config messages carry
	 * UpdateConfigName and reach only the 100 and 101 branches.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String TaskName = (String) msg.obj;
			if (TaskName == null)
				return;

			int what = msg.what;
			// After the manifest is saved to the cache directory, the comparison must run before
			// the task build, because buildTaskDownloadInfo reads the mFoldersMap that compareXml
			// fills.
			if (TaskName.equalsIgnoreCase(onlineXml)) {
				if (what == DOWNLOAD_FINISH) {
					compareXml();
					buildTaskDownloadInfo();
					mMD5DownloadState = UPDATE_OK;
				} else if (what == DOWNLOAD_FAIL) {
					mMD5DownloadState = UPDATE_FAIL;
				}
			}
			else if(what==UPDATE_OK_ALL)
			{
				// Each worker of a task sends exactly one all-done, even with an empty file list.
				// Lobby always starts five workers, so with 3 files five messages still arrive and
				// the fifth one completes it.
				TaskDownloadInfo task = mTasksMap.get(TaskName);
				if(task!=null)
				{
					task.successThreadNum++;
					Log.e(TAG,"update ok all "+TaskName+" "+task.successThreadNum);
					if(task.successThreadNum==mDownloadThreadNum)
					{
		        		// Saves a "<task>_updated" flag in the "config" preferences, then drops
		        		// the task's folders from mFoldersMap. updateTaskDownloadState leaves a
		        		// task that already failed in DOWNLOAD_FAIL.
		        		String strflag = TaskName + "_updated";		 
		        		SharedPreferences.Editor sharedata = mContext.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).edit();
		        		sharedata.putBoolean(strflag, true).commit();

						clearFolderInfo(TaskName);
		        		updateTaskDownloadState(TaskName,DOWNLOAD_FINISH,"");
					}
				}
			}
			else if (what == DOWNLOAD_FINISH) {
				// Here "fileSize" is the manifest size, and it is written into the local manifest
				// together with the md5, so the next compareXml counts the file as current.
				Bundle data = msg.getData();
				String filename = data.getString("fileName");
				String foldername = data.getString("folderName");
				String md5 = data.getString("md5");
				int filesize = data.getInt("fileSize");
				setFileInfo(foldername, filename,
						DOWNLOAD_FINISH, 0);
				updateLocalXml(foldername, filename, md5, filesize);
			} else if (what == DOWNLOADING) {
				// For progress messages "fileSize" carries the length of one read chunk (at most
				// 1024 bytes), and it is added to both the file's and the task's running totals.
				Bundle data = msg.getData();
				String filename = data.getString("fileName");
				String foldername = data.getString("folderName");
				String md5 = data.getString("md5");
				int filesize = data.getInt("fileSize");
				setFileInfo(foldername, filename, DOWNLOADING,
						filesize);
				updateTaskDownloadProgress(TaskName, filesize);
			} else if (what == DOWNLOAD_FAIL) {
				// One failed worker is enough to put the whole task in DOWNLOAD_FAIL; other
				// workers of the same task keep running.
				TaskDownloadInfo task = mTasksMap.get(TaskName);
				if (task != null) {
					task.FailThreadNum++;
					Log.e(TAG,"update fail "+TaskName+" "+task.FailThreadNum);
					Bundle data = msg.getData();
					String errormsg = data.getString("ErrorMsg", "Unkonw Error");
					updateTaskDownloadState(TaskName,DOWNLOAD_FAIL, errormsg);
				}
			}
			else if (what == UPDATE_CONFIG_OK) {
				// A false return means ReadUpdateConfig has already set the failure state and
				// message, so the manifest is not requested.
				if (ReadUpdateConfig()) {
					MainCommon.loadSetting(mContext);
					MainCommon.moveLobbyData(mContext);
					downloadMD5();
				}
			} 
			else if (what == UPDATE_CONFIG_FAIL) {
				mMD5DownloadState = DOWNLOAD_FAIL;
				Bundle data = msg.getData();
				mMD5ErrorMessage = data.getString("ErrorMsg", "Unkonw Error");
			}

		}
	};
	
	
	/**
	 * Called from the worker thread once per read chunk; the handler applies the change on its own
	 * thread.
	 */
	public void onDownloadProgress(FileInfo file, int downloadsize,String TaskName) {

		Message msg = mHandler.obtainMessage();
		msg.what = DOWNLOADING;
		msg.obj = TaskName;

		Bundle data = new Bundle();
		data.putString("fileName", file.fileName);
		data.putString("folderName", file.folderName);
		data.putString("md5", file.md5);
		data.putInt("fileSize", downloadsize);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	/**
	 * Sent only after the md5 check passes.
	 */
	public void onDownloadFinish(FileInfo file,String TaskName) {
		Message msg = mHandler.obtainMessage();
		msg.what = DOWNLOAD_FINISH;
		msg.obj = TaskName;

		Bundle data = new Bundle();
		data.putString("fileName", file.fileName);
		data.putString("folderName", file.folderName);
		data.putString("md5", file.md5);
		data.putInt("fileSize", file.fileSize);

		msg.setData(data);
		mHandler.sendMessage(msg);
		Log.e(TAG, "send onDownload success:" + file.fileName);
	}
	
	/**
	 * Sent once per worker, and only when the worker was not aborted and is not a single-file
	 * download.
	 */
	public void onDownloadAllFinish(String TaskName) {
		Message msg = mHandler.obtainMessage();
		msg.what = UPDATE_OK_ALL;
		msg.obj = TaskName;
		mHandler.sendMessage(msg);
	}

	public void onDownloadFail(String TaskName,String errormsg) {
		Bundle data = new Bundle();
		Message msg = mHandler.obtainMessage();
		msg.what = DOWNLOAD_FAIL;
		msg.obj = TaskName;
		data.putString("ErrorMsg", errormsg);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	/**
	 * Sums manifest sizes per folder. Any folder other than the six shared ones becomes its own
	 * task if it has bytes. The shared folders, plus the package size, are summed into "Lobby".
	 * Example: shared folders total 300 bytes with all 300 finished and the package is 50, so
	 * Lobby gets total 350 against 300 done and stays DOWNLOAD_INIT rather than NEWEST.
	 */
	public void buildTaskDownloadInfo() {
		HashMap<String,TaskDownloadInfo> taskmap=new HashMap<String,TaskDownloadInfo>();
		Iterator<Map.Entry<String, ArrayList<FileInfo>>> iter = mFoldersMap
				.entrySet().iterator();
		int lobbytotalBytes=0;
		int lobbyDownloadBytes=0;
		while (iter.hasNext()) {
			int totalBytes=0;
			int DownloadBytes=0;
			Map.Entry<String, ArrayList<FileInfo>> entry = iter.next();
			String key = entry.getKey();
			ArrayList<FileInfo> list = mFoldersMap.get(key);
			for (FileInfo fi : list) {
				totalBytes+=fi.fileSize;
				if(fi.fileState==DOWNLOAD_FINISH)
				{
					DownloadBytes+=fi.fileSize;
				}
			}
			
			if(key.equalsIgnoreCase(MainCommon.LOBBY_DIR)==false&&
			   key.equalsIgnoreCase(MainCommon.LIBS_DIR)==false&&
			   key.equalsIgnoreCase(MainCommon.ENGINE_DIR)==false&&
			   key.equalsIgnoreCase(MainCommon.DEAMON_DIR)==false&&
			   key.equalsIgnoreCase(MainCommon.UPDATE_DIR)==false&&
			   key.equalsIgnoreCase(MainCommon.COMMON_DIR)==false)
			{
				if(totalBytes>0)
				{

					TaskDownloadInfo task=new TaskDownloadInfo();
					task.totalSize=totalBytes;
					if (totalBytes==DownloadBytes)
					{
						task.downloadState=DOWNLOAD_NEWEST;
					}
					taskmap.put(key, task);
				}
			}
			else
			{
				lobbytotalBytes+=totalBytes;
				lobbyDownloadBytes+=DownloadBytes;
			}
		}
		
		lobbytotalBytes+=mApkFileInfo.fileSize;
		if(lobbytotalBytes>0)
		{
			TaskDownloadInfo task=new TaskDownloadInfo();
			task.totalSize=lobbytotalBytes;
			if (lobbytotalBytes==lobbyDownloadBytes)
			{
				task.downloadState=DOWNLOAD_NEWEST;
			}
			taskmap.put("Lobby", task);
		}
		
		// Swapping in a fresh map discards all earlier progress, counters and error text.
		mTasksMap=taskmap;
	}
	
	/**
	 * DOWNLOAD_FAIL stays in place; only TaskDownloadInfo.Ready, which sets DOWNLOAD_INIT, clears
	 * it so that a later state can be recorded.
	 */
	public void updateTaskDownloadState(String taskName,int newstatus,String errorMsg)
	{
		if(this.mTasksMap.containsKey(taskName))
		{
			TaskDownloadInfo task = this.mTasksMap.get(taskName);
			if(task.downloadState!=DOWNLOAD_FAIL)
			{
				task.downloadState=newstatus;
				task.errorMsg=errorMsg;
			}
		}
	}
	
	/**
	 * startDownloadSize counts bytes since Ready, so the speed is an average in bytes per second
	 * over the whole run. Example: 204800 bytes after 2.0 s gives 102400. An elapsed time of zero
	 * gives infinity, which the int cast turns into Integer.MAX_VALUE.
	 */
	public void updateTaskDownloadProgress(String taskName,int newDownloadSize)
	{
		if(this.mTasksMap.containsKey(taskName))
		{
			TaskDownloadInfo task = this.mTasksMap.get(taskName);
			task.startDownloadSize+=newDownloadSize;
			task.downloadSize+=newDownloadSize;
			float timenow=(System.currentTimeMillis()-task.startDownloadTime)/1000.0f;
			task.downloadSpeed=(int) ((float)task.startDownloadSize/timenow);
		}
	}

	public boolean downloadApkVersion()
	{
		return false;
	}
	
	
	/**
	 * Returns true as soon as the thread starts; the result arrives later as UPDATE_CONFIG_OK or
	 * UPDATE_CONFIG_FAIL.
	 */
	public boolean downloadUpdateConfig() {
		mMD5ErrorMessage="";
		mMD5DownloadState = UPDATE_PROGRESS;

		Thread dlthread = new Thread() {
			public void run() {
				final String strUrl = UpdateConfigUrl;
				try {
					URL myURL = new URL(strUrl);
					URLConnection conn = myURL.openConnection();
					conn.setConnectTimeout(CONNECT_TIMEOUT);
					conn.setReadTimeout(CONNECT_TIMEOUT * 2);
					
					Log.e(TAG, "con="+conn+" HeaderFields="+conn.getHeaderFields());
					
					// A header value containing both "HTTP" and "403", such as a status line
					// "HTTP/1.1 403 Forbidden", ends the attempt with HttpForbiddenException,
					// whose message becomes the error shown to callers.
					if (conn != null && conn.getHeaderFields() != null
							&& conn.getHeaderFields().keySet() != null)
					{
						for (String key : conn.getHeaderFields().keySet()) {
							List<String> valuelist = conn.getHeaderFields().get(key);
							if (valuelist == null)
								continue;
							for (String value : valuelist) {
								if (!value.contains("HTTP")
										|| !value.contains("403"))
									continue;

								// 请求的资源被禁止
								throw new HttpForbiddenException("服务器正在维护, 请稍候登录");
							}
						}
					}

					// openFileOutput writes into the app's files directory, which is where
					// ReadUpdateConfig later looks for UpdateConfigName.
					InputStream is = conn.getInputStream();
					FileOutputStream fos = mContext.openFileOutput(
							UpdateConfigName, Context.MODE_PRIVATE);

					byte[] buffer = new byte[1024];
					int len = 0;
					try {
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
					} finally {
						fos.close();
						is.close();
					}

					Message msg = mHandler.obtainMessage();
					msg.obj = UpdateConfigName;
					msg.what = UPDATE_CONFIG_OK;
					mHandler.sendMessage(msg);
					Log.e(TAG, "downloadUpdateConfig Success, " + strUrl);

				} catch (HttpForbiddenException e) {
					e.printStackTrace();
					String err = e.getMessage();

					Message msg = mHandler.obtainMessage();
					msg.obj = UpdateConfigName;
					msg.what = UPDATE_CONFIG_FAIL;

					Bundle data = new Bundle();
					data.putString("ErrorMsg", err);
					msg.setData(data);
					mHandler.sendMessage(msg);
					Log.e(TAG, "downloadUpdateConfig fail, " + strUrl);
				} catch (Exception e) {
					e.printStackTrace();

					String err = "Unkown Error";
					if (e != null) {
						err = "下载文件:[" + UpdateConfigUrl + "] 出错。  ";
						err += "错误原因:[" + e.getMessage() + "]";
					}

					Message msg = mHandler.obtainMessage();
					msg.obj = UpdateConfigName;
					msg.what = UPDATE_CONFIG_FAIL;

					Bundle data = new Bundle();
					data.putString("ErrorMsg", err);
					msg.setData(data);
					mHandler.sendMessage(msg);
					Log.e(TAG, "downloadUpdateConfig fail, " + strUrl);
				}
			}
		};
		dlthread.start();

		return true;
	}

	/**
	 * The worker has no folder, an empty md5 and no explicit paths. So it fetches UpdateDataUrl
	 * plus the manifest name into the root of the cache directory, where compareXml reads it, and
	 * the md5 check is skipped.
	 */
	public boolean downloadMD5() {
		boolean success = false;
		try {
			mMD5ErrorMessage="";
			mMD5DownloadState = UPDATE_PROGRESS;
			DownloadThread t = new DownloadThread(onlineXml);
			t.start();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	
	/**
	 * The task name doubles as the folder key in mFoldersMap, so only game tasks can be served;
	 * "Lobby" has no folder entry of its own. Only the first exact-name match is queued, as a
	 * copy. The task's state and mDownloadThreadNum are left unchanged, and success sends no
	 * all-done.
	 */
	public void downloadSingleFile(String TaskName,String FileName)
	{
		try {
			if (mTasksMap.containsKey(TaskName))
			{
				ArrayList<FileInfo> list = mFoldersMap.get(TaskName);
				ArrayList<FileInfo> files = new ArrayList<FileInfo>();
				if(list!=null)
				{
					Iterator<FileInfo> iterator = list.iterator();
					while (iterator.hasNext()) {
						FileInfo info = iterator.next();

						if (info.fileName.equals(FileName)) {
							FileInfo file = new FileInfo();
							file.fileName = info.fileName;
							file.folderName = TaskName;
							file.md5 = info.md5;
							file.fileSize = info.fileSize;
							file.onlinefilename =info.onlinefilename;
							file.localfilename =info.localfilename;
							files.add(file);
							break;
						}
					}
				}
				if(files.size()>0)
				{
					DownloadThread t = new DownloadThread(files,TaskName,true);
					t.start();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	

	/**
	 * Tasks that are running, up to date or finished are left alone; INIT and FAIL tasks start
	 * again. Files that are already finished are counted into downloadSize first, so progress
	 * starts from them. With nothing left to fetch, the single worker sends all-done at once and
	 * the task is marked finished.
	 */
	public void downloadGameData(String gameName) {
		try {
			TaskDownloadInfo task = mTasksMap.get(gameName);
			if (task != null)
			{
				bAbortUpdate=false;
				TaskDownloadInfo di=this.mTasksMap.get(gameName);
				if(di!=null)
				{
					if(   di.downloadState==DOWNLOADING
					   || di.downloadState==DOWNLOAD_NEWEST
					   || di.downloadState==DOWNLOAD_FINISH
					   )
					{
						return;
					}
				}
				else
				{
					return;
				}
				
				
				task.Ready();
				task.downloadSize=0;
				task.errorMsg="";
				task.downloadState = DOWNLOADING;
				// Workers get copies, so their FileInfo objects are separate from the records in
				// mFoldersMap. setFileInfo finds the records by folder and name.
				ArrayList<FileInfo> list = mFoldersMap.get(gameName);
				ArrayList<FileInfo> files = new ArrayList<FileInfo>();
				if(list!=null)
				{
					Iterator<FileInfo> iterator = list.iterator();
					while (iterator.hasNext()) {
						FileInfo info = iterator.next();

						if (info.fileState != DOWNLOAD_FINISH) {
							FileInfo file = new FileInfo();
							file.fileName = info.fileName;
							file.folderName = gameName;
							file.md5 = info.md5;
							file.fileSize = info.fileSize;
							file.onlinefilename =info.onlinefilename;
							file.localfilename =info.localfilename;
							files.add(file);
						}
						else
						{
							di.downloadSize+=info.fileSize;
						}
					}
				}

				Log.e(TAG, "downloadGameData "+gameName+", now "+di.downloadSize+" total "+di.totalSize);
				mDownloadThreadNum = 1;
				DownloadThread t = new DownloadThread(files,gameName,false);
				t.start();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same start rules as downloadGameData, but gathers the six shared folders into one
	 * task served by five workers.
	 */
	public void downloadLobbyData() {
		
		try
		{
			TaskDownloadInfo task = mTasksMap.get("Lobby");
			if (task != null)
			{
				bAbortUpdate=false;
				TaskDownloadInfo di=this.mTasksMap.get("Lobby");
				if(di!=null)
				{
					if(   di.downloadState==DOWNLOADING
					   || di.downloadState==DOWNLOAD_NEWEST
					   || di.downloadState==DOWNLOAD_FINISH
					   )
					{
						return;
					}
				}
				else
				{
					return;
				}
				task.Ready();
				// Ready has just set DOWNLOAD_INIT, so this call is not blocked by the
				// sticky-failure rule.
				updateTaskDownloadState("Lobby",DOWNLOADING, "");
				ArrayList<FileInfo> files = new ArrayList<FileInfo>();
				
				// The blocks below take the folders in index order 0, 1, 2, 4, 3, 5, so lobby
				// files are queued before libs files; a missing folder adds nothing.
				final String[] pathName = { MainCommon.ENGINE_DIR, MainCommon.DEAMON_DIR, MainCommon.UPDATE_DIR, MainCommon.LIBS_DIR, MainCommon.LOBBY_DIR, MainCommon.COMMON_DIR };

				{
					ArrayList<FileInfo> list = mFoldersMap.get(pathName[0]);
					if(list==null) list = new ArrayList<FileInfo>();
					Iterator<FileInfo> iterator = list.iterator();
					while (iterator.hasNext()) {
						FileInfo info = iterator.next();

						if (info.fileState != DOWNLOAD_FINISH) {
							FileInfo file = new FileInfo();
							file.fileName = info.fileName;
							file.folderName = pathName[0];
							file.md5 = info.md5;
							file.fileSize = info.fileSize;
							file.onlinefilename =info.onlinefilename;
							file.localfilename =info.localfilename;
							files.add(file);
						}
						else
						{
							di.downloadSize+=info.fileSize;
						}
					}
				}
				{
					ArrayList<FileInfo> list = mFoldersMap.get(pathName[1]);
					if(list==null) list = new ArrayList<FileInfo>();
					Iterator<FileInfo> iterator = list.iterator();
					while (iterator.hasNext()) {
						FileInfo info = iterator.next();

						if (info.fileState != DOWNLOAD_FINISH) {
							FileInfo file = new FileInfo();
							file.fileName = info.fileName;
							file.folderName = pathName[1];
							file.md5 = info.md5;
							file.fileSize = info.fileSize;
							file.onlinefilename =info.onlinefilename;
							file.localfilename =info.localfilename;
							files.add(file);
						}
						else
						{
							di.downloadSize+=info.fileSize;
						}
					}
				}
				{
					ArrayList<FileInfo> list = mFoldersMap.get(pathName[2]);
					if(list==null) list = new ArrayList<FileInfo>();
					Iterator<FileInfo> iterator = list.iterator();
					while (iterator.hasNext()) {
						FileInfo info = iterator.next();

						if (info.fileState != DOWNLOAD_FINISH) {
							FileInfo file = new FileInfo();
							file.fileName = info.fileName;
							file.folderName = pathName[2];
							file.md5 = info.md5;
							file.fileSize = info.fileSize;
							file.onlinefilename =info.onlinefilename;
							file.localfilename =info.localfilename;
							files.add(file);
						}
						else
						{
							di.downloadSize+=info.fileSize;
						}
					}
				}
				{
					ArrayList<FileInfo> list = mFoldersMap.get(pathName[4]);
					if(list==null) list = new ArrayList<FileInfo>();
					Iterator<FileInfo> iterator = list.iterator();
					while (iterator.hasNext()) {
						FileInfo info = iterator.next();

						if (info.fileState != DOWNLOAD_FINISH) {
							FileInfo file = new FileInfo();
							file.fileName = info.fileName;
							file.folderName = pathName[4];
							file.md5 = info.md5;
							file.fileSize = info.fileSize;
							file.onlinefilename =info.onlinefilename;
							file.localfilename =info.localfilename;
							files.add(file);
						}
						else
						{
							di.downloadSize+=info.fileSize;
						}
					}
				}
				
				{
					ArrayList<FileInfo> list = mFoldersMap.get(pathName[3]);
					if(list==null) list = new ArrayList<FileInfo>();
					Iterator<FileInfo> iterator = list.iterator();
					while (iterator.hasNext()) {
						FileInfo info = iterator.next();

						if (info.fileState != DOWNLOAD_FINISH) {
							FileInfo file = new FileInfo();
							file.fileName = info.fileName;
							file.folderName = pathName[3];
							file.md5 = info.md5;
							file.fileSize = info.fileSize;
							file.onlinefilename =info.onlinefilename;
							file.localfilename =info.localfilename;
							files.add(file);
						}
						else
						{
							di.downloadSize+=info.fileSize;
						}
					}
				}
				{
					ArrayList<FileInfo> list = mFoldersMap.get(pathName[5]);
					if(list==null) list = new ArrayList<FileInfo>();
					Iterator<FileInfo> iterator = list.iterator();
					while (iterator.hasNext()) {
						FileInfo info = iterator.next();

						if (info.fileState != DOWNLOAD_FINISH) {
							FileInfo file = new FileInfo();
							file.fileName = info.fileName;
							file.folderName = pathName[5];
							file.md5 = info.md5;
							file.fileSize = info.fileSize;
							file.onlinefilename =info.onlinefilename;
							file.localfilename =info.localfilename;
							files.add(file);
						}
						else
						{
							di.downloadSize+=info.fileSize;
						}
					}
				}
				{
					// The package entry is added as it is, not copied. Its empty folder name makes
					// the worker's finish step skip the local-manifest update, because
					// updateLocalXml returns on an empty folder name.
					if(mApkFileInfo.fileSize>0)
					{
						files.add(mApkFileInfo);
					}
				}
				

				mDownloadThreadNum = 5;
				ArrayList<FileInfo> files1 = new ArrayList<FileInfo>();
				ArrayList<FileInfo> files2 = new ArrayList<FileInfo>();
				ArrayList<FileInfo> files3 = new ArrayList<FileInfo>();
				ArrayList<FileInfo> files4 = new ArrayList<FileInfo>();
				ArrayList<FileInfo> files5 = new ArrayList<FileInfo>();
				
				// Shares the files out round-robin by index. Example: 7 files give indices 0 and 5
				// to the first worker, 1 and 6 to the second, and 2, 3 and 4 to one worker each.
				int allsize = files.size();
				for (int i = 0; i < allsize; i++) {
					if (i % mDownloadThreadNum == 0) {
						files1.add(files.get(i));
					} else if (i % mDownloadThreadNum == 1) {
						files2.add(files.get(i));
					} else if (i % mDownloadThreadNum == 2) {
						files3.add(files.get(i));
					} else if (i % mDownloadThreadNum == 3) {
						files4.add(files.get(i));
					} else {
						files5.add(files.get(i));
					}
				}
				DownloadThread t1 = new DownloadThread(files1,"Lobby",false);
				t1.start();
				DownloadThread t2 = new DownloadThread(files2,"Lobby",false);
				t2.start();
				DownloadThread t3 = new DownloadThread(files3,"Lobby",false);
				t3.start();
				DownloadThread t4 = new DownloadThread(files4,"Lobby",false);
				t4.start();
				DownloadThread t5 = new DownloadThread(files5,"Lobby",false);
				t5.start();
				Log.e(TAG, "downloadLobbyData now "+di.downloadSize+", total "+di.totalSize);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	

	/**
	 * Treats each child of the root as a folder and each element inside it as a file. Whitespace
	 * text nodes have no children and are skipped. A missing file, a parse error or a non-numeric
	 * size makes the whole load return null. The online and local names stay empty, so workers
	 * derive the URL and path themselves.
	 */
	public HashMap<String, ArrayList<FileInfo>> loadUpdateInfo(String filePath) {
		Log.e("", "loadmd5: "+filePath);
		try {
			File f = new File(filePath);
			if (!f.exists()) {
				return null;
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(f);
			Element root = doc.getDocumentElement();
			NodeList games = root.getChildNodes();
				
			HashMap<String, ArrayList<FileInfo>> updateinfo = new HashMap<String, ArrayList<FileInfo>>();
				
			for (int i = 0; i < games.getLength(); i++) {
				Node game = games.item(i);
				String gameName = game.getNodeName();

				NodeList files = game.getChildNodes();
				if (files.getLength() == 0) {
					continue;
				}

				ArrayList<FileInfo> list = new ArrayList<FileInfo>();
				for (int k = 0; k < files.getLength(); k++) {
					Node fileNode = files.item(k);
					if (fileNode.getNodeType() == Node.ELEMENT_NODE) {
						Element file = (Element) fileNode;
						FileInfo info = new FileInfo();
						info.fileName = file.getAttribute("name");
						info.folderName = gameName;
						info.md5 = file.getAttribute("md5");
						info.fileSize = Integer.parseInt(file
								.getAttribute("size"));
						list.add(info);
					}
				}
				updateinfo.put(gameName, list);
			}
			return updateinfo;

		} catch (Exception e) {
				e.printStackTrace();
		}
		return null;

	}
	
	/**
	 * Needs a GamesData descendant and a non-empty FileUrl attribute on the channel element, and
	 * reads only the first GamesData. Each entry's online name is FileUrl + folder + separator +
	 * name, so a FileUrl of "B/" gives "B/Game1/a.bin" for Game1's a.bin. mPatchMap is cleared
	 * first, so a config without patches leaves it empty.
	 */
	public void loadPatchUpdateInfo(Element xmlelement) {
		if(xmlelement!=null)
		{
			try
			{
				mPatchMap.clear();
				NodeList root =xmlelement.getElementsByTagName("GamesData");
				if(root==null||root.getLength()==0)
				{				
					return;
				}				
				String mainurl=xmlelement.getAttribute("FileUrl");
				if(mainurl==null ||mainurl.length()==0)
				{
					return ;
				}
				
				Node root1=root.item(0);
				
				NodeList games =root1.getChildNodes();

				for (int i = 0; i < games.getLength(); i++) {
					Node game = games.item(i);
					String gameName = game.getNodeName();

					NodeList files = game.getChildNodes();
					if (files.getLength() == 0) {
						continue;
					}

					ArrayList<FileInfo> list = new ArrayList<FileInfo>();
					for (int k = 0; k < files.getLength(); k++) {
						Node fileNode = files.item(k);
						if (fileNode.getNodeType() == Node.ELEMENT_NODE) {
							Element file = (Element) fileNode;
							FileInfo info = new FileInfo();
							info.fileName = file.getAttribute("name");
							info.folderName = gameName;
							info.md5 = file.getAttribute("md5");
							info.fileSize = Integer.parseInt(file
									.getAttribute("size"));							
							info.onlinefilename =mainurl+ info.folderName + File.separator
									+ info.fileName;
							
							Log.e(TAG,"loadPatchUpdateInfo "+info.folderName+info.fileName+info.onlinefilename+info.md5); 
							list.add(info);
						}
					}
					mPatchMap.put(gameName, list);
				}
				
			}
			catch(Exception e)
			{
		   		 e.printStackTrace();
		         return ;  					
			}
		}
		return ;
	}

	/**
	 * Merges the patches into the online manifest. A patch entry replaces same-named entries,
	 * matched case-insensitively, or is appended if none match. A folder missing from the online
	 * manifest takes the patch list whole. The result is then checked against the local manifest
	 * and storage. mFoldersMap is not cleared here; RebuildDownloadInfo clears it first.
	 */
	public void compareXml() {
		try
		{
			String onlineFilePath = this.getLocalCacheFileName(null, onlineXml);
			String localFilePath = this.getLocalFileName(null, localXml);
			
			olXmlMap=loadUpdateInfo(onlineFilePath);
			localXmlMap=loadUpdateInfo(localFilePath);
			if(olXmlMap==null)
			{
				mMD5DownloadState = DOWNLOAD_FAIL;
				return;
			}
			
			if(mPatchMap!=null)
			{
				Iterator<Map.Entry<String, ArrayList<FileInfo>>> patchiter = mPatchMap.entrySet().iterator();
				while (patchiter.hasNext())
				{
					Map.Entry<String, ArrayList<FileInfo>> patchentry = patchiter.next();
					String patchkey = patchentry.getKey();
					ArrayList<FileInfo> olList = olXmlMap.get(patchkey);
					ArrayList<FileInfo> patchlist = mPatchMap.get(patchkey);

					if (patchlist == null || patchlist.size() == 0)
						continue;

					if (olList == null) {
						olXmlMap.put(patchkey, patchlist);
						continue;
					}

					for (int i = 0; i < patchlist.size(); i++) {
						boolean bfind = false;
						for (int j = 0; j < olList.size(); j++) {
							if (patchlist.get(i).fileName.equalsIgnoreCase(olList
									.get(j).fileName)) {
								Log.e(TAG, "cover patchupdateinfo "
										+ patchlist.get(i).fileName + " "
										+ patchlist.get(i).onlinefilename);
								bfind = true;
								olList.set(j, patchlist.get(i));
							}
						}
						if (bfind == false) {

							
							Log.e(TAG, "add patchupdateinfo "
									+ patchlist.get(i).fileName);
							olList.add(patchlist.get(i));
						}
					}
				}
			}
			
			// A local manifest that is missing or unreadable is deleted if present, and every
			// online file is treated as pending. The copy is shallow, so the lists stay shared
			// with olXmlMap.
			if(localXmlMap==null)
			{
				File localfile=new File(localFilePath);
				if (localfile.exists() && localfile.isFile())
					localfile.delete();
				mFoldersMap=new HashMap<String, ArrayList<FileInfo>>(olXmlMap);
				Log.e(TAG, "not find  "+localXml);				
			}
			else
			{
				Iterator<Map.Entry<String, ArrayList<FileInfo>>> iter = olXmlMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, ArrayList<FileInfo>> entry = iter.next();
					String key = entry.getKey();
					ArrayList<FileInfo> olList = olXmlMap.get(key);
					ArrayList<FileInfo> localList = localXmlMap.get(key);
					File gamebase=new File(getLocalFileName(key,null));
					Log.e(TAG, "compareXml "+gamebase.getAbsolutePath());
					// If a folder's directory is missing on storage, all of its files are pending,
					// whatever the local manifest says.
					if (!gamebase.exists()) {
						Log.e(TAG, "not find  "+gamebase.getAbsolutePath());
						mFoldersMap.put(key, olList);	
						continue;
					}
					if(localList!=null)
					{
						ArrayList<FileInfo> templist=new ArrayList<FileInfo>();
						for(int i=0;i<olList.size();i++)
						{				
							FileInfo olinfo=olList.get(i);
							File file=new File(getLocalFileName(key,olinfo.fileName));
							String fmd5=getFileMD5(localList,olinfo.fileName);
							
							// A file counts as current only if it exists on storage and the md5 in
							// the local manifest equals the online one, ignoring case. The entry
							// is changed in place, so olXmlMap sees the finished state too.
							if(file==null||!file.exists()||fmd5==null||fmd5.compareToIgnoreCase(olinfo .md5)!=0)
							{
								Log.e(TAG, "put to mFoldersMap "+olinfo.fileName +" of "+key);
								templist.add(olinfo);
							}
							else
							{
								olinfo.fileState=DOWNLOAD_FINISH;
								templist.add(olinfo);
							}
						}
						mFoldersMap.put(key, templist);
					}
					else
					{
						mFoldersMap.put(key, olList);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Returns the md5 of the first case-insensitive name match. It returns null for a null list or
	 * no match, and compareXml treats null as out of date.
	 */
	public String getFileMD5(ArrayList<FileInfo> list,String fileName)
	{
		 String md5=null;
		 if(list!=null)
		 {
			 for(int i=0;i<list.size();i++)
			 {
				 FileInfo info=list.get(i);
				 if(info.fileName.compareToIgnoreCase(fileName)==0)
				 {
					 return info.md5;
				 }
			 }
		 }
		 return md5;
	}
	
	/**
	 * Does nothing for a null folder or a missing manifest. With a file name, it removes the first
	 * File element with exactly that name from the first matching folder. With a null file name,
	 * it removes the folder elements from the root. The document is rewritten only when the folder
	 * was found.
	 */
	public void ClearLocalXml(String foldername,String filename)
	{
		Log.e("", "ClearLocalXml");
		if(foldername==null)
		{
			return ;
		}
		try
		{
			
			final String localFile = getLocalFileName(null, localXml);
			File localfilefullpath=new File(localFile);
			if(!localfilefullpath.exists()||localfilefullpath.isDirectory())
			{
				return;
			}
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(localfilefullpath);
			Element root = doc.getDocumentElement();
			
			
			NodeList folders = root.getElementsByTagName(foldername);
			
			Log.e(TAG, "Update."+"delete "+foldername);
 
			if(folders.getLength() > 0) {
				if(filename!=null)
				{
					NodeList files = folders.item(0).getChildNodes();
					
					for (int i = 0; i < files.getLength(); i++) 
					{
						Node file = files.item(i);
						if(file.getNodeType()==Node.ELEMENT_NODE)
						{
							Element element= (Element)file;
							String name = element.getAttribute("name");

							if (name.equals(filename)) {
								element.getParentNode().removeChild(element);
								break;
							}
						}
					}
				}
				else
				{
					for(int i = 0; i < folders.getLength(); i++) {
						root.removeChild(folders.item(i));
					}
				
				}
				Transformer tf = TransformerFactory.newInstance().newTransformer();
				tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	            tf.setOutputProperty(OutputKeys.INDENT, "yes");

	            tf.transform(new DOMSource (doc), new StreamResult(localfilefullpath));
		      }				
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the manifest with a GamesData root if it is absent, then finds or creates the folder
	 * element and upserts the File entry by case-insensitive name. An existing entry gets only its
	 * md5 updated; its size is kept. The whole document is rewritten on every finished file.
	 */
	public void updateLocalXml(String foldername, String filename, String md5,int filesize) {
		
		Log.e("", "receive on download success:" + filename);
		try {
			if(foldername==null || filename==null ||  foldername.length() == 0 || filename.length() == 0)
				return;
			
			final String localFile = getLocalFileName(null, localXml);
			File localfilefullpath=new File(localFile);
			Document doc=null;
			Element root=null;
			if (!localfilefullpath.exists()) {
				
				MainCommon.makeDirs(localFile);
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				doc = builder.newDocument();
				root = doc.createElement("GamesData");
				doc.appendChild(root);
			}
			else
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				doc = builder.parse(localfilefullpath);
					
				root = doc.getDocumentElement();
			}

			Node folderNode = null;
			NodeList folders = root.getElementsByTagName(foldername);

			if (folders.getLength() > 0) {
				folderNode = folders.item(0);
			}
			if (folderNode == null) {
				folderNode = doc.createElement(foldername);
				root.appendChild(folderNode);
			}
			
			{
				boolean bFound =false;
				NodeList files = folderNode.getChildNodes();
				for (int i = 0; i < files.getLength(); i++)
				{
					Node fileNode = files.item(i);
					if(fileNode.getNodeType()==Node.ELEMENT_NODE)
					{
						Element file=(Element)fileNode;
						String name = file.getAttribute("name");
						String md5temp = file.getAttribute("md5");
						
						if (name.compareToIgnoreCase(filename) == 0)
						{
							if(md5temp.compareToIgnoreCase(md5) != 0)
							{
								file.setAttribute("md5", md5);
							}
							bFound=true;
							break;
						}
					}
				}
				
				if(bFound==false)
				{
					Element file = doc.createElement("File");
					file.setAttribute("name", filename);
					file.setAttribute("md5", md5);
					file.setAttribute("size", filesize+"");
					
					folderNode.appendChild(file);
				}
				
			}


			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            tf.setOutputProperty(OutputKeys.INDENT, "yes");

            tf.transform(new DOMSource (doc), new StreamResult(localfilefullpath));
            
		} catch (Exception e) {
	         e.printStackTrace();
	         return ;  
		}
	}
	
	/**
	 * "Lobby" removes all six shared folders; any other name removes that one folder. The task
	 * record in mTasksMap stays.
	 */
	public void clearFolderInfo(String gamename)
	{
		if (gamename.equalsIgnoreCase("Lobby")) 
		{

			mFoldersMap.remove(MainCommon.ENGINE_DIR);
			mFoldersMap.remove(MainCommon.DEAMON_DIR);
			mFoldersMap.remove(MainCommon.LOBBY_DIR);
			mFoldersMap.remove(MainCommon.UPDATE_DIR);
			mFoldersMap.remove(MainCommon.LIBS_DIR);
			mFoldersMap.remove(MainCommon.COMMON_DIR);
		} else {
			mFoldersMap.remove(gamename);
		}
	}
	
	/**
	 * Updates the first exact-name match in the folder. downloadsize is added, not assigned, so
	 * finish and fail calls pass 0 to leave the running total alone.
	 */
	public void setFileInfo(String folderName, String fileName, int state,int downloadsize) {

		ArrayList<FileInfo> list = mFoldersMap.get(folderName);
		if (list != null && list.size() > 0) {
			Iterator<FileInfo> iterator = list.iterator();
			while (iterator.hasNext()) {
				FileInfo file = iterator.next();

				if (file.fileName.equals(fileName)) {
					file.fileState = state;
					file.downloadSize+=downloadsize;
					break;
				}
			}
		}
	}

	/**
	 * Returns the live record from mFoldersMap, so changes made by the caller affect later task
	 * builds.
	 */
	public FileInfo getFileInfo(String gameName, String fileName) {
		ArrayList<FileInfo> list = mFoldersMap.get(gameName);
		if (list == null || list.size() <= 0) {
			return null;
		}

		Iterator<FileInfo> iterator = list.iterator();
		while (iterator.hasNext()) {
			FileInfo file = iterator.next();

			if (file.fileName.equals(fileName)) {
				return file;
			}
		}
		return null;
	}

	private String getOnlineFileName(String foldername, String filename) {
		String name = "";

		if (foldername == null) {
			name = filename;
		} else {
			name = foldername + File.separator + filename;
		}
		return UpdateDataUrl + name;
	}

	/**
	 * With both arguments null, the result is the data directory itself with a trailing separator;
	 * compareXml uses the folder-only form to check that a game directory exists.
	 */
	private String getLocalFileName(String foldername, String filename) {
		String name = "";

		if (foldername == null && filename == null) {
			name = "";
		} else if (foldername == null) {
			name = filename;
		} else if (filename == null) {
			name = foldername;
		} else {
			name = foldername + File.separator + filename;
		}


		return MainCommon.mSDCardPath + File.separator  + MainCommon.PathLevel_GamesData + File.separator + name;
	}
	
	/**
	 * Canonical paths resolve ".." segments and symbolic links before the prefix test. The
	 * appended separator stops a sibling such as "/x/ab2" from matching base "/x/ab".
	 */
	private static boolean isInsideFolder(String baseDir, String path) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return target.startsWith(base);
	}

	private String getLocalCacheFileName(String foldername, String filename) {
		String name = "";

		if (foldername == null) {
			name = filename;
		} else {
			name = foldername + File.separator + filename;
		}
		return MainCommon.mSDCardPath + File.separator  + MainCommon.PathLevel_GamesData_Cache + File.separator + name;
	}
	

	/**
	 * Works only from files already on storage: it uses the cached online manifest and the current
	 * mPatchMap, and does not download the config or manifest again.
	 */
	public void RebuildDownloadInfo() {
		Log.e(TAG, "RebuildDownloadInfo");
		mFoldersMap.clear();
		mTasksMap.clear();
		compareXml();
		buildTaskDownloadInfo();
	}
	
	/**
	 * Checks the merged online manifest by exact name, so it returns false until the manifest
	 * message has been handled.
	 */
	public boolean CheckSingleFileValid(String folderName, String fileName) {
		if(olXmlMap!=null && olXmlMap.size()!=0) {
			ArrayList<FileInfo> olList = olXmlMap.get(folderName);
			if (olList != null) {
				for (int i = 0; i < olList.size(); i++) {
					FileInfo olInfo = olList.get(i);
					if (olInfo.fileName.equals(fileName)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	class HttpForbiddenException extends Exception
	  {
	      public HttpForbiddenException(String msg)
	      {
	          super(msg);
	      }
	  }
	 /**
	  * Reads the file that downloadUpdateConfig saved in the files directory. Unless the root's
	  * ShutDown attribute is "0", it records a maintenance message and returns false; a missing
	  * attribute reads as "" and also fails. Any parse or number error becomes a failure message
	  * that names the config path.
	  */
	 public boolean ReadUpdateConfig() {
		 String ConfigFile=mContext.getFilesDir().toString()+File.separator+UpdateConfigName;
		  Log.e(TAG, "ReadUpdateConfig "+ConfigFile);
	     try {
	         NodeList Nodes;  
	             Element root;   		             
	    	 File f = new File(ConfigFile);
	         DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
	         DocumentBuilder builder=factory.newDocumentBuilder();
	         Document doc=builder.parse(f);
	         root=doc.getDocumentElement();
	         
	         String str = root.getAttribute("ShutDown");
	
	         
	         if(str.equalsIgnoreCase("0"))
	         {	        		        
	             Nodes =root.getChildNodes();
	             for(int i=0;i<Nodes.getLength();i++)
	             {
	            	 if(Nodes.item(i).getNodeType()==Node.ELEMENT_NODE)
	            	 {
	            		 Element item= (Element)Nodes.item(i);
	                     String NodeName=item.getNodeName();
	                     if(NodeName.equalsIgnoreCase("MainDir"))
	                     {
	                     	UpdateMainUrl =item.getAttribute("value");
	                     }
	                     else
	                     if(NodeName.equalsIgnoreCase("SubDir"))
	                     {
	                     	UpdateSubUrl =item.getAttribute("value"); 
	                     }
	                     else
	                     if(NodeName.equalsIgnoreCase("DataRootDir"))
	                     {
	                    	 MainCommon.SetGameDatabase(item.getAttribute("value"));
	                     }
	                     else if(NodeName.equalsIgnoreCase(MainCommon.mChannel))
	                     {
	                     	SelfApkFile =item.getAttribute("ApkName");
	                     	SelfApkUrl=item.getAttribute("ApkUrl");
	                     	SelfApkUrl+=SelfApkFile;
	                     	String apkversion=item.getAttribute("ApkVersion");
	                     	String apksize=item.getAttribute("ApkSize");
	                     	PackageManager pm=mContext.getPackageManager();
	                     	PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0); 
	                		int mycode = pi.versionCode;
	                		int newcode = Integer.parseInt(apkversion);
	                		Log.e(TAG,"ReadUpdateConfig, newcode="+newcode+" mycode="+mycode);
	                		// The config's version is compared with the installed versionCode; for
	                		// example, 12 against 11 queues the package, while an equal or lower
	                		// version clears the entry to size 0.
	                		if(newcode>mycode)
	                		{
	                			mApkFileInfo.fileName=SelfApkFile;
	                			mApkFileInfo.onlinefilename=SelfApkUrl;
	                			mApkFileInfo.localfilename=mContext.getFilesDir().toString()+File.separator+SelfApkFile;
	                			mApkFileInfo.fileSize=Integer.parseInt(apksize);
	                		}
	                		else
	                		{
	                			mApkFileInfo.fileName="";
	                			mApkFileInfo.fileSize=0;
	                		}
	                		loadPatchUpdateInfo(item);
	                     	Log.e(TAG,"ReadUpdateConfig, SelfApkFile="+mApkFileInfo.fileName+" SelfApkUrl="+SelfApkUrl+" apkversion="+apkversion+" apksize="+mApkFileInfo.fileSize);
	                     }

	            	 }
	            	 

	             }
				
	             // Built after the loop, so the order of children doesn't matter. MainDir "M/" and
	             // SubDir "S" give "M/S/".
	             UpdateDataUrl =UpdateMainUrl+ UpdateSubUrl+File.separator;
	             Log.e(TAG, "ReadUpdateConfig, UpdateDataUrl = " + UpdateDataUrl);
	             return true;
	         }
	         else
	         {
	         	mMD5DownloadState=DOWNLOAD_FAIL;
	         	mMD5ErrorMessage="[服务器正在维护, 请稍候登陆]";
	         	return false;
	         }

	     } catch (Exception e) {
	         e.printStackTrace();
	         mMD5DownloadState=DOWNLOAD_FAIL;
	         mMD5ErrorMessage="["+ConfigFile+"]"+"  Error"+"["+e.getMessage()+"]";
	         return false;  
	     }
	     
	 }
	 
	/*
	 * 下载线程,下载完成一个文件回调一次
	 */
	public class DownloadThread extends Thread {

		/**
		 * This list is used directly, without a copy; the single-file failure path reads its first
		 * element.
		 */
		private ArrayList<FileInfo> updateFiles = null;
		private String currTaskName="";
		private boolean singleFile=false;

		private long startTime = 0;
		private long endTime = 0;

		/**
		 * Creates the manifest download: one entry with no folder and an empty md5.
		 */
		public DownloadThread(String fileName) {
			FileInfo info = new FileInfo();
			info.fileName = fileName;
			info.folderName = null;
			updateFiles = new ArrayList<FileInfo>();
			updateFiles.add(info);
			currTaskName=fileName;
		}

		/**
		 * bSingle suppresses the all-done message and, on failure, marks the one file as failed in
		 * mFoldersMap.
		 */
		public DownloadThread(ArrayList<FileInfo> infos,String TaskName,boolean bSingle) {
			updateFiles = infos;
			currTaskName=TaskName;
			singleFile=bSingle;
		}

		public void run() {

			Log.e("", this.toString() + " threadstart " + updateFiles.size());

			String olFileName = "";
			try {
				// Files are handled one after another. The first exception abandons the rest of
				// this worker's list and sends a single failure for the task.
				for (FileInfo file : updateFiles) {

					if(bAbortUpdate==true)
					{
						break;
					}
					int downloaded = 0;
					
					if(file.onlinefilename!=null&&file.onlinefilename.length()>0)
					{
						olFileName = file.onlinefilename;
					}
					else
					{
						olFileName = getOnlineFileName(file.folderName,
								file.fileName);
					}
					
					String localFileName=null;
					
					// An explicit local name must resolve inside the app's files directory; a
					// derived name must resolve inside the cache root, whose parent folders are
					// then created.
					if(file.localfilename!=null&&file.localfilename.length()>0)
					{
						localFileName=file.localfilename;
						if (!isInsideFolder(mContext.getFilesDir().getAbsolutePath(), localFileName)) {
							throw new IOException("invalid file name: " + file.fileName);
						}
					}
					else
					{
						localFileName = getLocalCacheFileName(file.folderName,
								file.fileName);
						if (!isInsideFolder(getLocalCacheFileName(null, ""), localFileName)) {
							throw new IOException("invalid file name: " + file.fileName);
						}
						MainCommon.makeDirs(localFileName);
					}
					Log.e(TAG, "Start download: " + olFileName + " to: "
							+ localFileName);

					URL myURL = new URL(olFileName);

					URLConnection conn = myURL.openConnection();
					conn.setConnectTimeout(CONNECT_TIMEOUT);
					conn.setReadTimeout(CONNECT_TIMEOUT * 2);

					InputStream is = conn.getInputStream();
					byte[] buffer = new byte[1024];
					int len = 0;

					FileOutputStream fos = null;
					// A target that is the files directory plus the bare file name, as for the
					// package, is opened through openFileOutput; every other target goes through a
					// plain FileOutputStream.
					String fullpathname=mContext.getFilesDir().getAbsolutePath() + File.separator + file.fileName;
					if (localFileName
							.equalsIgnoreCase(fullpathname)) {
						Log.e(TAG, " openFileOutput "+localFileName);
						fos = mContext.openFileOutput(file.fileName,
								Context.MODE_WORLD_READABLE);
					} else {
						
						  fos = new FileOutputStream(localFileName);// 写入存储卡
					}

					// The digest covers exactly the bytes written. It is formatted as 32
					// zero-padded lowercase hex digits and compared ignoring case. An empty
					// expected md5 skips the check, and a mismatch deletes the file before the
					// failure is raised.
					MessageDigest digest = MessageDigest.getInstance("MD5");
					try {
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
							digest.update(buffer, 0, len);
							downloaded += len;
							onDownloadProgress(file, len,currTaskName);
						}
					} finally {
						fos.close();
						is.close();
					}
					if (file.md5.length() > 0 && !file.md5.equalsIgnoreCase(String.format("%032x", new BigInteger(1, digest.digest())))) {
						new File(localFileName).delete();
						throw new IOException("md5 mismatch: " + file.fileName);
					}
					
					
					// Pauses 300 ms before reporting the file and 500 ms after it, so each file
					// adds 0.8 s to the worker's run.
					sleep(300);
					onDownloadFinish(file,currTaskName);
					sleep(500);
				}

				Log.e("", this.toString() + " threadend success");
				// An aborted worker reaches this point too, but sends nothing, so the task is left
				// in its current state.
				if(!bAbortUpdate)
				{
					if(singleFile==false)
					{
						onDownloadAllFinish(currTaskName);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				String err = "Unkown Error";
				if (e != null) {
					err = "从 [" + olFileName + "]  ";
					err += "下载到 [" + MainCommon.mSDCardPath + "] 出错。";
					err += " 错误原因:["+e.toString()+"]";
				}
				onDownloadFail(currTaskName, err);
				if(singleFile==true)
				{
					// Posted to the handler's queue after the failure message, so it runs on the
					// handler thread and after that message.
					mHandler.post(new Runnable() {
						public void run() { setFileInfo(currTaskName,updateFiles.get(0).fileName, DOWNLOAD_FAIL, 0); }
					});
				}
				
				Log.e(TAG, "onDownloadFail:"+currTaskName+" ["+err+"]");
				Log.e("", this.toString() + " threadend fail");
			}
		}
	}

	/**
	 * One manifest entry, and also the per-download copy of it; downloadSize accumulates received
	 * bytes and fileState holds a DOWNLOAD_* value.
	 */
	public class FileInfo {

		public String fileName = "";
		public String folderName = null;
		public String md5 = "";
		/**
		 * An empty onlinefilename means the URL is derived from UpdateDataUrl; an empty
		 * localfilename means the file goes to the cache directory.
		 */
		public String onlinefilename = "";
		public String localfilename = "";

		public int fileSize = 0;
		public int downloadSize = 0;
		public int fileState = DOWNLOAD_INIT;
	}
	
	/**
	 * Progress record for one task, read by callers and updated by the handler and the download
	 * entry points.
	 */
	public class TaskDownloadInfo implements Serializable{
		
		public long startDownloadTime = 0;				//启动下载的时间，以毫秒计(用于计算下载速度)
		public int startDownloadSize=0;					//启动下载的大小,以字节计(用于计算下载速度)
		
		public int successThreadNum = 0;				//下载任务完成的线程数
		public int FailThreadNum = 0;					//下载任务错误的线程数
		
		public int totalSize = 0;						//下载文件总大小
		public int downloadSize = 0;					//下载已完成大小	
		public int downloadState = DOWNLOAD_INIT;			//当前下载状态
		/**
		 * Average bytes per second since Ready, recomputed with every progress chunk.
		 */
		public int downloadSpeed = 0;
		public String errorMsg = "";					//错误信息

		
		/**
		 * 准备一次下载任务
		 */
		public void Ready() {
			// Resetting the start time makes the speed measure this run only, and setting
			// DOWNLOAD_INIT clears a failure that would otherwise block updateTaskDownloadState.
			startDownloadTime = System.currentTimeMillis();
			startDownloadSize = 0;
			
			successThreadNum = 0;
			FailThreadNum = 0;
			
			downloadSize = 0;
			downloadState = DOWNLOAD_INIT;
			downloadSpeed = 0;
			errorMsg = "";
		}
	}
}
