package com.solnofen.GuangLun;

import android.os.Environment;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric as the phone: external storage is mounted before the app starts, and the book
 * library stays out of the sandboxes, since its native library loads once per JVM.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.solnofen.lamrimLib")
				.build();
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
			throws Throwable {
		sandbox.bootstrappedClass(ShadowEnvironment.class)
				.getMethod("setExternalStorageState", String.class)
				.invoke(null, Environment.MEDIA_MOUNTED);
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}
}
