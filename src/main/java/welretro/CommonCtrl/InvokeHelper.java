package welretro.CommonCtrl;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reflection helpers for classes that may be absent on older platforms. Arguments are matched
 * to parameters by value, so a boxed Short fits a short parameter. Failures throw.
 */
public class InvokeHelper {
	public static Object CreateObject(String className, Object... args) throws Exception {
		for( Constructor<?> cConstructor : Class.forName(className).getConstructors() ) {
			if( fits(cConstructor.getParameterTypes(), args) ) {
				return cConstructor.newInstance(args);
			}
		}
		throw new NoSuchMethodException(className);
	}

	public static Object InvokeMethod(Object target, String name, Object... args) throws Exception {
		for( Method cMethod : target.getClass().getMethods() ) {
			if( cMethod.getName().equals(name) && fits(cMethod.getParameterTypes(), args) ) {
				return cMethod.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		if( types.length != args.length ) {
			return false;
		}
		try {
			// Array.set unboxes and widens a value as a call does, and throws where it does not fit
			for( int n = 0 ; n < types.length ; n++ ) {
				Array.set(Array.newInstance(types[n], 1), 0, args[n]);
			}
		} catch (RuntimeException ex) {
			return false;
		}
		return true;
	}
}
