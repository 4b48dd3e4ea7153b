package com.gardetia.stubs;

import android.app.Activity;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Device stand-in: Robolectric has no dex runtime, so this shadow makes a DexClassLoader load the
 * JVM classes zipped into the APK it is given (the lobby APK stand-in, stubs/lobby), with the
 * Android classes of the sandbox as their parent.
 */
@Implements(BaseDexClassLoader.class)
public class ShadowDexClassLoader {
	private URLClassLoader mApkLoader;

	@Implementation
	protected void __constructor__(String dexPath, String librarySearchPath, ClassLoader parent,
			ClassLoader[] sharedLibraryLoaders, ClassLoader[] sharedLibraryLoadersAfter, boolean isTrusted) {
		try {
			// The parent passed in is ignored and Activity's class loader is used instead, unlike
			// a real DexClassLoader.
			mApkLoader = new URLClassLoader(new URL[] { new File(dexPath).toURI().toURL() },
					Activity.class.getClassLoader());
		} catch (Exception e) {
			throw new IllegalArgumentException(dexPath, e);
		}
	}

	@Implementation
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		return mApkLoader.loadClass(name);
	}
}
