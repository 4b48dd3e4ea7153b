/*
 * Wraps a service class loaded at runtime so the host MainService can forward its setup, creation
 * and destruction to it by reflection. Each On* call invokes the matching Method field on
 * mServiceInstance. Failures are printed and swallowed.
 */
package com.gardetia.club_launcher;

import android.app.Service;
import android.os.Handler;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

class MockService {

    // Host service
    public MainService	mHostService;
    public String		mClassName;
    /**
     * This is the receiver for every call. While it is null, invoking an instance method throws,
     * and the wrapper only prints it.
     */
    public Object		mServiceInstance;
    public DexClassLoader mDexClassLoader;
	
    // Service interfaces
    public Method onPreCreate;	// Service.onPreCreate(Service, Handler, String, String)
    public Method onCreate;	// Service.onCreate()
    public Method onDestroy;	// Service.onDestroy()

    public MockService( MainService hostService, String className ) {
        mHostService = hostService;
        mClassName   = className;
        return;
    }

    /**
     * onPreCreate
     * @param service
     * @param handler
     * @param apkPath
     * @param sdCardPath
     */
    public void OnPreCreate( Service service, Handler handler, String apkPath, String sdCardPath ){
        try {
            // There is no null check here, so a missing onPreCreate fails inside the try. The call
            // passes the host service, its mHostHandler and the MainCommon paths, not this
            // method's parameters.
            onPreCreate.invoke( mServiceInstance, mHostService, mHostService.mHostHandler, MainCommon.mApkPath, MainCommon.mSDCardPath );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return;
    }
    /**
     * onCreate
     */
    public void OnCreate(){
        try {
            Log.e(MainService.TAG, "OnCreate " + mClassName);
            // A null Method skips the callback without error.
            if( onCreate != null ) onCreate.invoke( mServiceInstance );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return;
    }
    /**
     * onDestroy
     */
    public void OnDestroy(){
        try {
            Log.e(MainService.TAG, "OnDestroy " + mClassName);
            if( onDestroy != null ) onDestroy.invoke( mServiceInstance );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return;
    }
}
