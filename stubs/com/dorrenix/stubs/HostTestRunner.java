package com.dorrenix.stubs;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the host phone. Robolectric never loads javax.* classes into its Android sandbox,
 * but the app's J2ME layer (MIDlet, lcdui) lives in javax.microedition and extends Android
 * classes, as do the OpenGL ES classes under javax.microedition.khronos: this runner has the
 * sandbox load javax.microedition.* like any app class.
 */
public class HostTestRunner extends RobolectricTestRunner {
	public HostTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new Configuration(super.createClassLoaderConfig(method));
	}

	private static class Configuration extends InstrumentationConfiguration {
		@SuppressWarnings("unchecked")
		Configuration(InstrumentationConfiguration c) {
			super((Map<String, String>) field(c, "classNameTranslations"), (Collection) field(c, "interceptedMethods")
					, (Collection<String>) field(c, "instrumentedPackages"), (Collection<String>) field(c, "instrumentedClasses")
					, (Collection<String>) field(c, "classesToNotAcquire"), (Collection<String>) field(c, "packagesToNotAcquire")
					, (Collection<String>) field(c, "classesToNotInstrument"), (Collection<String>) field(c, "packagesToNotInstrument")
					, (String) field(c, "classesToNotInstrumentRegex"));
		}

		@Override
		public boolean shouldAcquire(String name) {
			return name.startsWith("javax.microedition.") || super.shouldAcquire(name);
		}

		private static Object field(InstrumentationConfiguration c, String name) {
			try {
				Field f = InstrumentationConfiguration.class.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(c);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
