/*
 * Static helpers that look up classes by name, create instances, read and write fields, and call
 * methods through Java reflection. Class lookups go through ReflectionCache, so each name is
 * resolved with Class.forName once and then reused. Most helpers catch failures, log them through
 * MRGSLog and return null or an empty Instance; they rethrow as RuntimeException only when
 * THROW_EXCEPTIONS is set. A mismatch between argument types and arguments is thrown regardless.
 * Instance wraps a created object so its methods can be invoked by name.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;

public class MRGSReflection
{
    /**
     * Off by default, so failures are only logged. When set, every helper that checks it wraps the
     * caught exception in a RuntimeException; getField, isClassExists and the null-object case in
     * invokeMethod do not check it.
     */
    static boolean THROW_EXCEPTIONS = false;

    private MRGSReflection()
    {
        // no instance
    }

    /**
     * Uses the declared no-argument constructor made accessible, so private constructors work. On
     * failure the returned Instance holds null, which callers must check via
     * getOriginalInstance().
     */
    public static MRGSReflection.Instance createDeclaredInstance(String aClass)
    {
        Instance instance = new Instance();

        try
        {
            Class<?> clazz = ReflectionCache.getClass(aClass);
            instance.createDeclared(clazz);
        }
        catch (Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", aClass), e);

            if (THROW_EXCEPTIONS)
            {
                throw new RuntimeException(e);
            }
        }

        return instance;
    }

    /**
     * Goes through Class.newInstance, so the class needs an accessible no-argument constructor.
     */
    public static Instance createInstance(String aClass)
    {
        Instance instance = new Instance();

        try
        {
            Class<?> clazz = ReflectionCache.getClass(aClass);
            instance.create(clazz);
        }
        catch (Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", aClass), e);

            if (THROW_EXCEPTIONS)
            {
                throw new RuntimeException(e);
            }
        }

        return instance;
    }

    /**
     * Picks the public constructor whose parameter types match argsTypes exactly.
     */
    static Instance createInstance(String aClass, Class<?>[] argsTypes, Object... args)
    {
        Instance instance = new Instance();

        try
        {
            Class<?> clazz = ReflectionCache.getClass(aClass);
            instance.create(clazz, argsTypes, args);
        }
        catch (Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", aClass), e);

            if (THROW_EXCEPTIONS)
            {
                throw new RuntimeException(e);
            }
        }

        return instance;
    }

    /**
     * Scans the constants and compares Enum.name(). Example: ("x.Color", "RED") returns Color.RED.
     * A non-enum class or an unknown name returns null without logging.
     */
    public static Object getEnumValue(String enumClass, String enumFiledName)
    {
        try
        {
            Class clazz = ReflectionCache.getClass(enumClass);
            if (clazz.isEnum())
            {
                Object[] enumConstants = clazz.getEnumConstants();
                for (Object enumConstant : enumConstants)
                {
                    if (((Enum) enumConstant).name().equals(enumFiledName))
                    {
                        return enumConstant;
                    }
                }
            }
        }
        catch (Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to get enum value %s.%s via reflection", enumClass, enumFiledName), e);

            if (THROW_EXCEPTIONS)
            {
                throw new RuntimeException(e);
            }
        }

        return null;
    }

    /**
     * Only fields declared on the object's runtime class are found, not inherited ones. Every
     * failure, Throwable included, is printed and logged and gives null, ignoring
     * THROW_EXCEPTIONS. Because the cast is unchecked, a wrong T surfaces as ClassCastException at
     * the caller.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getField(Object instance, String fieldName)
    {
        T result = null;
        try
        {
            Field field = instance.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);

            result = (T) field.get(instance);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            MRGSLog.error(String.format("[REFLECTION] Fail get field %s.%s via reflection", instance.getClass().getName(), fieldName), e);
        }
        return result;
    }

    /**
     * getField finds public fields, inherited ones included. Reading with a null receiver means it
     * must be static.
     */
    public static Object getStaticField(String aClass, String fieldName)
    {
        Object result = null;

        try
        {
            Class<?> clazz = ReflectionCache.getClass(aClass);
            Field field = clazz.getField(fieldName);

            result = field.get(null);
        }
        catch (Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to get static field %s.%s via reflection", aClass, fieldName), e);

            if (THROW_EXCEPTIONS)
            {
                throw new RuntimeException(e);
            }
        }

        return result;
    }

    public static Object invokeDynamicMethod(Object object, String methodName)
    {
        // The empty type array pairs with an empty varargs array, so the count check passes for a
        // no-argument call.
        return invokeDynamicMethod(object, methodName, new Class[] {});
    }

    public static Object invokeDynamicMethod(Object object, String methodName, Class[] argsTypes, Object... args)
    {
        Object result = null;

        // A null args array skips this check. Example: types {String.class} with args {"a", "b"}
        // throws here, before any reflection, whatever THROW_EXCEPTIONS says.
        if (args != null && args.length != argsTypes.length)
        {
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", argsTypes.length, args.length));
        }

        try
        {
            // getMethod matches public methods by exact parameter types, so Integer.class will not
            // find an int parameter. An exception thrown by the target arrives wrapped in
            // InvocationTargetException and is handled below.
            Method method = object.getClass().getMethod(methodName, argsTypes);

            result = method.invoke(object, args);
        }
        catch (Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection", object.getClass().getName(), methodName), e);

            if (THROW_EXCEPTIONS)
            {
                throw new RuntimeException(e);
            }
        }

        return result;
    }

    static void invokeStaticMethod(String aClass, String methodName)
    {
        invokeStaticMethod(aClass, methodName, new Class[] {});
    }

    /**
     * Same lookup rules as invokeDynamicMethod, with a null receiver so the method must be static.
     * Any return value is discarded.
     */
    public static void invokeStaticMethod(String aClass, String methodName, Class<?>[] argsTypes, Object... args)
    {
        if (args != null && args.length != argsTypes.length)
        {
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", argsTypes.length, args.length));
        }

        try
        {
            Class<?> clazz = ReflectionCache.getClass(aClass);
            Method method = clazz.getMethod(methodName, argsTypes);
            method.invoke(null, args);
        }
        catch (Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection", aClass, methodName), e);

            if (THROW_EXCEPTIONS)
            {
                throw new RuntimeException(e);
            }
        }
    }

    public static Object invokeStaticMethodWithResult(String aClass, String methodName)
    {
        return invokeStaticMethodWithResult(aClass, methodName, new Class[] {});
    }

    /**
     * Like invokeStaticMethod, but returns the method's value, or null on a void method or on
     * failure.
     */
    public static Object invokeStaticMethodWithResult(String aClass, String methodName, Class<?>[] argsTypes, Object... args)
    {
        Object result = null;

        if (args != null && args.length != argsTypes.length)
        {
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", argsTypes.length, args.length));
        }

        try
        {
            Class<?> clazz = ReflectionCache.getClass(aClass);
            Method method = clazz.getMethod(methodName, argsTypes);

            result = method.invoke(null, args);
        }
        catch (Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection", aClass, methodName), e);

            if (THROW_EXCEPTIONS)
            {
                throw new RuntimeException(e);
            }
        }

        return result;
    }

    /**
     * Only ClassNotFoundException maps to false; other errors from loading the class, such as
     * linkage errors, propagate. A successful check caches the class for later helpers.
     */
    public static boolean isClassExists(String aClass)
    {
        try
        {
            ReflectionCache.getClass(aClass);
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Uses a public static field. A value of the wrong type fails inside field.set and is handled
     * below.
     */
    public static void setStaticField(String aClass, String fieldName, Object value)
    {
        try
        {
            Class<?> clazz = ReflectionCache.getClass(aClass);
            Field field = clazz.getField(fieldName);

            field.set(null, value);
        }
        catch (Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to set static field %s.%s via reflection", aClass, fieldName), e);

            if (THROW_EXCEPTIONS)
            {
                throw new RuntimeException(e);
            }
        }
    }

    public static class Instance
    {
        /**
         * Null when creation failed or the no-argument constructor was used.
         */
        private Object mInstance;

        Instance()
        {
            mInstance = null;
        }

        Instance(Object instance)
        {
            mInstance = instance;
        }

        private void create(Class<?> clazz) throws IllegalAccessException, InstantiationException
        {
            mInstance = clazz.newInstance();
        }

        private void create(Class<?> clazz, Class<?>[] argsTypes, Object... args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
        {
            Constructor<?> constructor = clazz.getConstructor(argsTypes);
            mInstance = constructor.newInstance(args);
        }

        private void createDeclared(Class<?> clazz) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
        {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            mInstance = constructor.newInstance();
        }

        public Object getOriginalInstance()
        {
            return mInstance;
        }

        Object invokeMethod(String methodName)
        {
            return invokeMethod(methodName, new Class[]{});
        }

        public Object invokeMethod(String methodName, Class<?>[] argsTypes, Object... args)
        {
            Object result = null;

            if (args != null && args.length != argsTypes.length)
            {
                throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", argsTypes.length, args.length));
            }

            // A null wrapped object is only logged and yields null; THROW_EXCEPTIONS does not
            // apply here.
            if (mInstance == null)
            {
                MRGSLog.error(String.format("[REFLECTION] Cannot call dynamic method %s on null-object", methodName));
            }
            else
            {
                try
                {
                    Method method = mInstance.getClass().getMethod(methodName, argsTypes);
                    result = method.invoke(mInstance, args);
                }
                catch (Exception e)
                {
                    MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection", mInstance.getClass().getName(), methodName), e);

                    if (THROW_EXCEPTIONS)
                    {
                        throw new RuntimeException(e);
                    }
                }
            }

            return result;
        }

    }

    static class ReflectionCache
    {
        /**
         * Hashtable makes each call synchronized, but containsKey and put are separate steps. Two
         * threads missing the same name may therefore both resolve it, and the later put just
         * replaces the entry.
         */
        private static final Map<String, Class> CLASS_CACHE = new Hashtable<>();

        static Class<?> getClass(String aClass) throws ClassNotFoundException
        {
            Class clazz;

            if (CLASS_CACHE.containsKey(aClass))
            {
                clazz = CLASS_CACHE.get(aClass);
            } else
            {
                // Failed lookups are not cached, so a missing class is searched again on every
                // call. Class.forName also initialises the class, running its static initialisers
                // on first lookup, isClassExists included.
                clazz = Class.forName(aClass);
                CLASS_CACHE.put(aClass, clazz);
            }

            return clazz;
        }
    }

}
