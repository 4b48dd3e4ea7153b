/*
 * Shared static state and helpers for the launcher: choosing a storage root, reading update
 * settings, copying files and assets, and keeping flags in the multi-process "config" preferences.
 * ReadUpdateConfig may call SetGameDatabase, which rebuilds GamePathRoot and the GamesData paths.
 * It must therefore run before loadSetting, which probes storage roots with those paths and then
 * derives mApkPath from mSDCardPath. renameGamesData and moveLobbyData move staged folders from
 * GamesData_Cache into GamesData under mSDCardPath. All fields are static, so every caller in the
 * process sees the same values.
 */
package com.gardetia.club_launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

public class MainCommon
{
	// Update Flag BEGIN
    public static final int HOST_MESSAGE_RESTARTACTIVITY 	= 0x1005;
    public static final int HOST_MESSAGE_SYSTEMEXIT		    = 0x1004;
    public static final int HOST_MESSAGE_STARTSERVICE	    = 0x1002;
    public static final int HOST_MESSAGE_STOPSERVICE	    = 0x1003;
    public static final int HOST_MESSAGE_STARTACTIVITY	    = 0x1001;
    public static final int HOST_MESSAGE_PAYMENT            = 0x1100;
    public static final int HOST_MESSAGE_PAYMENTREPLY       = 0x1101;
    // Update Flag END

    public static final String TAG = "MainCommon";
    /**
     * Key in the "config" preferences under which SetCrashFlag and GetCrashFlag keep a boolean;
     * until it is first set, it reads as false.
     */
    public static final String CRASH_FLAG = "CrashFlag";

    /**
     * Subfolder names that moveLobbyData moves one at a time from GamesData_Cache into GamesData;
     * UPDATE_DIR is also the folder under GamesData that holds mApkName.
     */
    public static final String ENGINE_DIR = "Engine";
    public static final String DEAMON_DIR = "DeamonApp";
    public static final String LOBBY_DIR  = "Lobby";
    public static final String UPDATE_DIR = "Update";
    public static final String LIBS_DIR   = "MyLibs";
    public static final String COMMON_DIR = "Common";

    /**
     * Storage root chosen by loadSetting; it stays null until then, and also when every candidate
     * fails. Every data path is this root plus GamePathRoot.
     */
    public static String mSDCardPath = null;

    /**
     * GetChannel replaces this with the UMENG_CHANNEL meta-data value, and ReadUpdateConfig reads
     * the element whose tag matches it, ignoring case.
     */
    public static String mChannel = "gardetia";	// 默认渠道

    public static final String mApkName = "launcher-javapatch.apk";	// 保存更新时所需自身应用，及其位置
    /**
     * Set at the end of loadSetting to mSDCardPath, then the GamesData path, then Update, then
     * mApkName; MainService loads classes and resources from this file.
     */
    public static String mApkPath;

    /**
     * The paths below are built from GameDataBase when the class loads, and SetGameDatabase
     * recomputes all of them together, so change the name only through that method.
     */
    public static String GameDataBase = "launcher_data";
    public static String GamePathRoot = "www.launcher.example" + File.separator + GameDataBase;
    public static String PathLevel_GamesData = GamePathRoot + File.separator + "GamesData";
    public static String PathLevel_GamesData_Cache = GamePathRoot + File.separator + "GamesData_Cache";
    public static String PathLevel_UserData = GamePathRoot + File.separator + "UserData";

    public static Context mMainActivityContext = null;

    /**
     * Creates only the missing parent folders of filePath, not filePath itself, so a file can then
     * be opened for writing there. A bare name has no parent; the exception that follows is caught
     * and printed.
     */
    public static synchronized void makeDirs(String filePath)
    {
        try
        {
            File file = new File(filePath);
            File parentFile = file.getParentFile();
            if( !parentFile.exists() )
                parentFile.mkdirs();
        }			
	    catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Recursively copies a file or a folder tree. A folder is created at dest and each child is
     * copied under the same name; a plain file is copied in 1 KB chunks and overwrites dest. Any
     * exception stops the copy at that point and is printed, so part of the tree may already
     * exist.
     */
    public static synchronized void copyDir(File src, File dest)
    {
        try
        {
            if (src.isDirectory())      // 判断是文件还是文件夹
            {
                if(!dest.exists())      // 如果文件夹不存在，则建立新文件夹
                    dest.mkdirs();

                String files[] = src.list();    // 读取文件夹下文件
                for( String file : files )
                {
                    File srcFile = new File(src, file); // 依次复制文件夹中的文件
                    File destFile = new File(dest, file);
                    copyDir(srcFile,destFile);
                }
            }
            else
            {
                Log.e("", dest.getPath());
                InputStream in = new FileInputStream(src);
                OutputStream out = new FileOutputStream(dest);      // 为输出文件，如果文件不存在，则建立该文件

                byte[] buffer = new byte[1024]; // 缓冲数组
                int readNum = 0;
                try
                {
                    // read returns -1 at end of stream, and only the readNum bytes actually read
                    // are written from the buffer.
                    while( (readNum = in.read(buffer)) > 0 )
                        out.write(buffer, 0, readNum);
                }
                finally
                {
                    // Closing in finally releases the handles even when a read or write throws.
                    in.close();
                    out.close();
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Moves a tree by renaming each plain file into place, then deleting each source folder after
     * its children. Because the move works file by file, it also works when dest already holds
     * some of the same folders.
     */
    public static synchronized void moveDir(File src, File dest)
    {
        try
        {
            if (src.isDirectory())      // 判断是文件还是文件夹
            {
                if(!dest.exists())      // 如果文件夹不存在，则建立新文件夹
                    dest.mkdirs();

                String files[] = src.list();    // 读取文件夹下文件
                for ( String file : files)
                {
                    File srcFile = new File(src, file); // 依次移动文件夹中的文件
                    File destFile = new File(dest, file);
                    moveDir(srcFile, destFile);
                }

                // File.delete removes a folder only when it is empty, so the source folder stays
                // if any child was not moved.
                src.delete();
            }
            else
            {
                src.renameTo(dest);
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Moves PathRoot/GamesData_Cache/SrcPath onto PathRoot/GamesData/SrcPath, with both paths
     * taken from the current GamePathRoot. For example, SrcPath "Engine" moves the staged Engine
     * folder over the live one; when nothing is staged, the method returns without changes.
     */
    public static synchronized void renameGamesData(String PathRoot, String SrcPath)
    {
        try
        {
            String srcDir = PathRoot + File.separator + PathLevel_GamesData_Cache + File.separator + SrcPath;
            String destDir = PathRoot + File.separator + PathLevel_GamesData + File.separator + SrcPath;
            File srcFile = new File(srcDir);
            if (!srcFile.exists())
                return;

            File destFile = new File(destDir);
            moveDir(srcFile, destFile);
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Promotes every staged folder into GamesData under mSDCardPath in the fixed order Engine,
     * DeamonApp, Lobby, Update, MyLibs, Common, then stores false under Lobby_updated. loadSetting
     * must already have set mSDCardPath.
     */
    public static void moveLobbyData(Context ctx)
    {
        SharedPreferences shared = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        String UpdateName = "Lobby_updated";
        shared.getBoolean(UpdateName, false);
        Log.e(TAG, "moveLobbyData begin to " + mSDCardPath);

        renameGamesData(mSDCardPath, ENGINE_DIR);
        renameGamesData(mSDCardPath, DEAMON_DIR);
        renameGamesData(mSDCardPath, LOBBY_DIR);
        renameGamesData(mSDCardPath, UPDATE_DIR);
        renameGamesData(mSDCardPath, LIBS_DIR);
        renameGamesData(mSDCardPath, COMMON_DIR);
        shared.edit().putBoolean(UpdateName, false).commit();
        Log.e(TAG, "moveLobbyData end");
    }

    /**
     * commit writes synchronously, so another process reading the multi-process "config" file can
     * see the new value once this returns.
     */
    public static void SetCrashFlag(Context ctx, boolean bCrash)
    {
        SharedPreferences shared = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
        shared.edit().putBoolean(CRASH_FLAG, bCrash).commit();
    }

    public static boolean GetCrashFlag(Context ctx)
    {
        return ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean(CRASH_FLAG, false);
    }

    /**
     * Chooses mSDCardPath in four passes and stops at the first success. First it takes a
     * configured candidate whose data folder already exists, then the app files folder if its data
     * folder exists. Next it takes the first configured candidate where the data folder can be
     * created, and last it creates the folder under the app files folder. A value already in
     * mSDCardPath is kept.
     */
    public static void loadSetting(Context context)
    {
        XmlResourceParser	xrp = null;
        int eventType = -1, i = 0;

        xrp = context.getResources().getXml(R.xml.systeminfo);
        try
        {
            Vector<String> storagePath = new Vector<String>();
            // 收集配置中的候选存储路径
            for(eventType = xrp.next(); eventType!= XmlPullParser.END_DOCUMENT; eventType = xrp.next())
            {
                switch(eventType)
                {
                    case XmlPullParser.START_TAG:
                    {
                        // getDepth counts the root element as 1, so depth 3 means a grandchild of
                        // the root.
                        switch(xrp.getDepth())
                        {
                            case 3:
                                if (xrp.getName().compareToIgnoreCase("DefaultStoragePath")==0)
                                {
                                    String strPath = xrp.getAttributeValue(null, "path");
                                    storagePath.add(strPath);
                                }
                        }
                    }
                    break;
                }
            }

            // Candidates are tried in file order, so the first listed path whose GamePathRoot
            // folder exists wins.
            for(i = 0; (mSDCardPath == null) && (i < storagePath.size()); ++i)
            {
                if (CheckStoragePath(storagePath.get(i)))
                {
                    mSDCardPath=storagePath.get(i);
                    break;
                }
            }

            if (mSDCardPath == null)
            {
                String getPath = getDefaultSDPath(context);
                Log.e("", "default Get Utility.getSDPath: "+getPath);
                if (getPath != null)
                {
                    if (CheckStoragePath(getPath))
                        mSDCardPath = getPath;
                    else
                        mSDCardPath = null;
                }
            }

            // CreateStoragePath returns false when the folder already exists as well as when it
            // can't be made, but the passes above have already accepted existing folders.
            if(mSDCardPath == null)
            {
                for(i = 0; (i < storagePath.size()); ++i)
                {
                    if (CreateStoragePath(storagePath.get(i)))
                    {
                        mSDCardPath=storagePath.get(i);
                        Log.e(TAG, "create path In Setting: "+storagePath.get(i));
                        break;
                    }
                    else
                    {
                        Log.e(TAG, "Not create path In Setting: "+storagePath.get(i));
                    }
                }
            }

            if(mSDCardPath==null)
            {
                String getPath = getDefaultSDPath(context);
                Log.e("", "Get Utility.getSDPath: "+getPath);
                if(getPath == null)
                    mSDCardPath=null;
                else
                {
                    if(CreateStoragePath(getPath))
                        mSDCardPath = getPath;
                    else
                        mSDCardPath = null;
                }

            }
        }
        catch (Exception e) { e.printStackTrace(); }
        finally
        {
            // Runs even after an exception, so mApkPath is always rebuilt from whatever
            // mSDCardPath holds.
            xrp.close();
            Log.e(TAG, "load SDCardPath from setting = " + mSDCardPath);
            mApkPath = mSDCardPath + File.separator + PathLevel_GamesData + File.separator
                       + UPDATE_DIR + File.separator + mApkName;
        }
    }

    /**
     * True only when strPath/GamePathRoot exists and is a folder; a plain file with that name does
     * not count.
     */
    public static boolean CheckStoragePath(String strPath)
    {
        String StoragePathString = strPath + File.separator + MainCommon.GamePathRoot;
        File dir = new File(StoragePathString);
        boolean IsTrue = dir.exists() && dir.isDirectory();
        Log.e(TAG, "CheckStoragePath " + StoragePathString + " " + IsTrue);
        return IsTrue;
    }

    /**
     * mkdirs creates every missing level and returns true only if the final folder was newly
     * created.
     */
    public static boolean CreateStoragePath(String strPath)
    {
        String StoragePathString = strPath + File.separator + MainCommon.GamePathRoot;
        File dir = new File(StoragePathString);
        return dir.mkdirs();
    }

    /**
     * The app's internal files folder, used as the fallback root when no configured candidate
     * works.
     */
    public static String getDefaultSDPath(Context context)
    {
        return context.getFilesDir().toString();
    }

    /**
     * Returns true until ClearFirstRun has stored false for this flag, and false if reading the
     * preferences throws.
     */
    public static boolean GetFirstRun(Context context, String Flag)
    {
        try
        {
            SharedPreferences shared = context.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
            return shared.getBoolean(Flag, true);
        }
        catch (Exception e)
        {}
        return false;
    }

    public static void ClearFirstRun(Context context, String Flag)
    {
        try
        {
            SharedPreferences shared = context.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
            shared.edit().putBoolean(Flag, false).commit();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reports an analytics event through MobclickAgent. A non-empty key is passed as the event
     * label; otherwise the event is sent plain.
     */
    public static void SetUMengEvent(Context context, String id, String key)
    {
        if (key!=null && !key.isEmpty())
        {
            MobclickAgent.onEvent(context, id, key);
            Log.e("MainCommon UMeng event", " ==== OnEvent("+id+","+key+") ==== ");
        }
        else
        {
            MobclickAgent.onEvent(context, id);
            Log.e("MainCommon UMeng event", " ==== OnEvent("+id+") ====");
        }
    }

    /**
     * Rebuilds GamePathRoot from the new folder name, then GamesData, GamesData_Cache and UserData
     * under it, keeping all four consistent.
     */
    public static void SetGameDatabase(String GameDatabase)
    {
        GameDataBase = GameDatabase;
        GamePathRoot = "www.launcher.example" + File.separator + GameDataBase;
        PathLevel_GamesData = GamePathRoot + File.separator + "GamesData";
        PathLevel_GamesData_Cache = GamePathRoot + File.separator + "GamesData_Cache";
        PathLevel_UserData = GamePathRoot + File.separator + "UserData";
    }

    /**
     * Parses the bundled host list asset and stores the type and url attributes of each Host child
     * of the root into Update, so with several Host elements the last one wins. Parsing finishes
     * before the loop, so a parse failure leaves the Update fields unchanged.
     */
    public static void ReadHostList(Context ctx)
    {
        InputStream is = null;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            is = ctx.getAssets().open(Update.HostListXml);
            Document doc = builder.parse(is);
            Element root = doc.getDocumentElement();    // 获取根元素
            NodeList Nodes = root.getChildNodes();

            // getChildNodes also returns text and comment nodes, so only element nodes are cast
            // and checked.
            for (int i = 0; i < Nodes.getLength(); ++i)
            {
                if (Nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
                {
                    Element item = (Element) Nodes.item(i);
                    if (item.getNodeName().equalsIgnoreCase("Host"))
                    {
                        Update.UpdateConfigType = item.getAttribute("type");
                        Update.UpdateConfigUrl = item.getAttribute("url");
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try { if (is != null) is.close(); } catch (IOException e) { e.printStackTrace(); }
            Log.e(TAG, "ReadHostList UpdateConfigUrl=" + Update.UpdateConfigUrl + " , Type=" + Update.UpdateConfigType);
        }
    }

    /**
     * Parses the update config kept in the app files folder and copies its values into Update and
     * MainCommon. Returns false if the file is missing or can't be parsed, and true once the whole
     * loop has run.
     */
    public static boolean ReadUpdateConfig(Context ctx)
    {
        String ConfigFile = ctx.getFilesDir().toString() + File.separator + Update.UpdateConfigName;
        Log.e(TAG, "ReadUpdateConfig " + ConfigFile);
        try
        {
            File fConfig = new File(ConfigFile);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(fConfig);
            Element root = doc.getDocumentElement();    // 获取根元素
            NodeList Nodes = root.getChildNodes();

			//读取配置文件内容
            for(int i = 0; i < Nodes.getLength(); ++i)
            {
                if (Nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
                {
                    Element item= (Element)Nodes.item(i);
                    String NodeName = item.getNodeName();
                    if(NodeName.equalsIgnoreCase("MainDir"))
                    {
                        Update.UpdateMainUrl = item.getAttribute("value");
                    }
                    else if(NodeName.equalsIgnoreCase("SubDir"))
                    {
                        Update.UpdateSubUrl = item.getAttribute("value");
                    }
                    else if(NodeName.equalsIgnoreCase("DataRootDir"))
                    {
                        // A DataRootDir entry changes GamePathRoot for every later path lookup,
                        // including the storage checks in loadSetting.
                        MainCommon.SetGameDatabase(item.getAttribute("value"));
                    }
                    else if(NodeName.equalsIgnoreCase(mChannel))
                    {
                        Update.SelfApkFile = item.getAttribute("ApkName");
                        // ApkUrl is treated as a prefix: ApkUrl "u/" and ApkName "a.apk" give
                        // "u/a.apk".
                        Update.SelfApkUrl = item.getAttribute("ApkUrl") + Update.SelfApkFile;
                        item.getAttribute("ApkVersion");
                        item.getAttribute("ApkSize");
                    }
                }
            }
            // Joins the main and sub parts and adds a trailing separator: MainDir "m/" and SubDir
            // "s" give "m/s/".
            Update.UpdateDataUrl = Update.UpdateMainUrl + Update.UpdateSubUrl + File.separator;
            return true;
        }
        catch (Exception e) { e.printStackTrace(); }
        return false;
    }

    /**
     * Replaces mChannel with this package's UMENG_CHANNEL meta-data entry. When the entry is
     * absent, or the app has no meta-data and the lookup throws, the default channel stays.
     */
    public static void GetChannel(Context ctx)
    {
        try
        {
            ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            String msg = appInfo.metaData.getString("UMENG_CHANNEL");
            Log.e(TAG, "GetMetaData = " + msg);
            if (msg != null)
                mChannel = msg;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 此方法描述的是：将assets中的资源复制到SDCARD中。
     * @param context    上下文
     * @param oldPath    ASSETS中的路径名字
     * @param newPath    复制到SDCARD的路径名字
     */
    public static boolean copyAssetData(Context context, String oldPath,String newPath)
    {
        // Writes to newPath/oldPath, so the asset's relative path is recreated under newPath. Its
        // parent folder must already exist, which copyAssetsDir ensures. The result turns true
        // only after the whole asset is copied.
        boolean result=false;
        try
        {
            InputStream is = context.getAssets().open(oldPath);
            FileOutputStream fos = new FileOutputStream(new File(newPath + File.separator + oldPath));
            // 10 KB buffer; only the byteCount bytes of each read are written.
            byte[] buffer = new byte[10240];
            int byteCount = 0;
            try
            {
                while( (byteCount = is.read(buffer)) > 0)
                    fos.write(buffer, 0, byteCount);// 将读取的输入流写入到输出流
            }
            finally
            {
                fos.close();
                is.close();
            }
            result = true;
        }
        catch (IOException e) { e.printStackTrace(); }
        return result;
    }

    /**
     * Mirrors an asset folder into SDcardPath/AssetsPath recursively. Each listed entry is first
     * opened as a file. If that succeeds, it is a file and copyAssetData copies it; if it throws,
     * it is a folder and the method recurses into it.
     */
    public static void copyAssetsDir(Context ctx, String AssetsPath, String SDcardPath)
    {
        try
        {
            File f = new File(SDcardPath + File.separator + AssetsPath);
            // Creates the target folder only when nothing exists at that path yet.
            if (!f.exists() && !f.isDirectory())
            {
                Log.e("Utility", f.getName());
                f.mkdirs();
            }
            String[] filenames = ctx.getAssets().list(AssetsPath);
            for(String filename : filenames)
            {
                filename = AssetsPath + File.separator + filename;
                InputStream is = null;
                try
                {
                    is = ctx.getAssets().open(filename);
                    // The probe stream is closed at once, and copyAssetData opens the asset again
                    // for the real copy.
                    is.close();
                    copyAssetData(ctx, filename, SDcardPath);    //is有数据，所以能进入这个类，filename是文件名
                }
                catch (Exception e)
                {
                    // Recursion ends at folders whose listing is empty.
                    copyAssetsDir(ctx, filename, SDcardPath);    //filename是文件夹名字
                }
            }
        }
        catch (IOException e) { e.printStackTrace(); }
    }
}
