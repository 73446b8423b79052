package connector.common.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Finds constructors and methods whose signature differs between versions of a library.
 */
public class LibraryVersionDetector {

    /**
     * @return the constructor with parameterTypes, else the one with alternateParameterTypes
     * @throws NoSuchMethodException when the class has neither
     */
    public static Constructor<?> getConstructor(Class<?> clazz, Class<?>[] parameterTypes,
            Class<?>[] alternateParameterTypes) throws NoSuchMethodException {
        try {
            return clazz.getConstructor(parameterTypes);
        } catch (NoSuchMethodException e) {
            if (alternateParameterTypes == null) {
                throw e;
            }
            return clazz.getConstructor(alternateParameterTypes);
        }
    }

    /**
     * @return the public method name with parameterTypes, else the one with
     *         alternateParameterTypes
     * @throws NoSuchMethodException when the class has neither
     */
    public static Method getJarMethod(Class<?> clazz, String name, Class<?>[] parameterTypes,
            Class<?>[] alternateParameterTypes) throws NoSuchMethodException {
        try {
            return clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            if (alternateParameterTypes == null) {
                throw e;
            }
            return clazz.getMethod(name, alternateParameterTypes);
        }
    }
}
