/*
 * Wraps an activity class loaded at runtime so the host MainActivity can drive it through its
 * lifecycle and input callbacks by reflection. Each public On* method forwards one call to the
 * matching Method field on mActivityInstance. It logs the call, except for motion events and
 * messages, and returns false from the input hooks when no result is obtained. Any failure is
 * printed and swallowed, so a faulty loaded class cannot crash the host through these calls.
 */
package com.gardetia.club_launcher;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

class MockActivity {

    // Host activity
    public MainActivity	mHostActivity;
    public String		mClassName;
    /**
     * This is the receiver for every reflected call. While it is null, invoking an instance method
     * throws, and the wrapper only prints the stack trace.
     */
    public Object		mActivityInstance;
    public DexClassLoader mDexClassLoader;

    // Activity interfaces
    public Method	onPreCreate;	// Activity.onPreCreate(Activity, Handler, String, String)
    public Method	onCreate;		// Activity.onCreate(Bundle)
    public Method	onStart;		// Activity.onStart()
    public Method	onResume;	// Activity.onResume()
    public Method	onPause;		// Activity.onPause()
    public Method	onStop;		// Activity.onStop()
    public Method	onDestroy;	// Activity.onDestroy()

    public Method	onKeyDown;	// Activity.onKeyDown(int, KeyEvent)
    public Method	onKeyUp;		// Activity.onKeyUp(int, KeyEvent)
    /**
     * Expected to take one MotionEvent and return a boolean, since OnGenericMotionEvent casts its
     * result to Boolean.
     */
    public Method	onGenericMotionEvent;

    /**
     * Invoked by SendMessage with a single Message argument; its return value is never read.
     */
    public Method	sendMessage;
    
    /**
     * Sets only the host and class name. The instance and every Method field stay null until
     * assigned through the public fields.
     */
    public MockActivity( MainActivity hostActivity, String className ) {
        mHostActivity = hostActivity;
        mClassName	= className;
        return;
    }

    /**
     * onPreCreate
     * @param activity
     * @param handler
     * @param apkPath
     * @param sdCardPath
     */
    public void OnPreCreate( Activity activity, Handler handler, String apkPath, String sdCardPath ) {
        try {
            Log.e(MainActivity.TAG, "OnPreCreate " + mClassName);
            // There is no null check on onPreCreate here, so a missing method throws inside the
            // try and is only printed. The arguments passed are the host activity, its
            // mHostHandler and the MainCommon paths, not this method's parameters.
            onPreCreate.invoke( mActivityInstance, mHostActivity, mHostActivity.mHostHandler, MainCommon.mApkPath, MainCommon.mSDCardPath );
        } catch( Exception e ) {
            // Catches every reflection failure, including an exception thrown by the loaded method
            // and wrapped by invoke, so the host's own lifecycle carries on.
            e.printStackTrace();
        }
        return;
    }
    /**
     * onCreate
     * @param savedInstanceState
     */
    public void OnCreate( Bundle savedInstanceState ){
        try {
            Log.e(MainActivity.TAG, "OnCreate " + mClassName);
            // A null Method means the loaded class offers no such callback, and the step is
            // skipped without error.
            if( onCreate != null ) onCreate.invoke( mActivityInstance, savedInstanceState );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return;
    }
    /**
     * onStart
     */
    public void OnStart(){
        try {
            Log.e(MainActivity.TAG, "OnStart " + mClassName);
            if( onStart != null ) onStart.invoke( mActivityInstance );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return;
    }
    /**
     * onResume
     */
    public void OnResume(){
        try {
            Log.e(MainActivity.TAG, "OnResume " + mClassName);
            if( onResume != null ) onResume.invoke( mActivityInstance );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return;
    }
    /**
     * onPause
     */
    public void OnPause(){
        try {
            Log.e(MainActivity.TAG, "OnPause " + mClassName);
            if( onPause != null ) onPause.invoke( mActivityInstance );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return;
    }
    /**
     * onStop
     */
    public void OnStop(){
        try {
            Log.e(MainActivity.TAG, "OnStop " + mClassName);
            if( onStop != null ) onStop.invoke( mActivityInstance );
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
            Log.e(MainActivity.TAG, "OnDestroy " + mClassName);
            if( onDestroy != null ) onDestroy.invoke( mActivityInstance );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return;
    }
    /**
     * OnKeyDown
     * @param keyCode
     * @param event
     */
    public boolean OnKeyDown( int keyCode, KeyEvent event ){
        try {
            Log.e(MainActivity.TAG, "OnKeyDown " + mClassName);
            // The cast unboxes the reflected result. A null or non-Boolean result throws inside
            // the try and ends in the false below.
            if( onKeyDown != null ) return (Boolean) onKeyDown.invoke( mActivityInstance, keyCode, event );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        // What the loaded method returns, so a key it consumes is not handled again by the host;
        // false when it is missing or fails.
        return false;
    }
    /**
     * OnKeyUp
     * @param keyCode
     * @param event
     */
    public boolean OnKeyUp( int keyCode, KeyEvent event ){
        try {
            Log.e(MainActivity.TAG, "OnKeyUp " + mClassName);
            // Same rule as OnKeyDown: the loaded method's answer if it exists and succeeds,
            // otherwise false.
            if( onKeyUp != null ) return (Boolean) onKeyUp.invoke( mActivityInstance, keyCode, event );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * OnGenericMotionEvent
     * @param event
     */
    public boolean OnGenericMotionEvent( MotionEvent event ) {
        try {
            // Gives the loaded method's Boolean when present; a missing method, a failed call or a
            // null result yields false.
            if( onGenericMotionEvent != null ) return (Boolean) onGenericMotionEvent.invoke( mActivityInstance, event );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Forwards a Message to the loaded activity
     * @param msg
     */
    public void SendMessage( Message msg ) {
        try {
            // Any value returned by the loaded method is discarded.
            if( sendMessage != null ) sendMessage.invoke( mActivityInstance, msg );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return;
    }
}
