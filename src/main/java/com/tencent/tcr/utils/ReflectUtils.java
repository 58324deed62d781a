package com.tencent.tcr.utils;

import com.tencent.component.utils.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection utility class
 * @hide
 */
public final class ReflectUtils {
    private static final String TAG = "ReflectUtils";

    private ReflectUtils() {

    }

    /**
     * The fields/methods declaration scope
     */
    public interface Scope {
        /**
         * Scope of public fields/methods
         */
        int PUBLIC = 0x1;

        /**
         * Scope of fields/methods declared in this class (includes both public and non-public)
         */
        int DECLARED = 0x2;
    }

    /**
     * Get the field object from the given owner class name
     *
     * @param className the fully qualified name of the field's owner class
     * @param fieldName the declared field name
     * @param scope the declared scope of the field
     * @return the found field; null if not found
     * @hide
     */
    public static Field getField(final String className, final String fieldName, final int scope) {
        Class<?> clazz;
        try {
            // Loads through this class's own class loader and runs the target's static
            // initialisers. Any failure there is logged and gives null.
            clazz = Class.forName(className);
        } catch (Throwable throwable) {
            LogUtils.w(TAG, "fail to get field " + fieldName + " of " + className + " because " + throwable.getMessage() + " cause:" + throwable.getCause());
            return null;
        }
        return getField(clazz, fieldName, scope);
    }

    /**
     * Get the field object from the given class
     *
     * @param clazz the owner class of the field
     * @param fieldName the declared field name
     * @param scope the declared scope of the field
     * @return the found field; null if not found
     * @hide
     */
    public static Field getField(final Class<?> clazz, final String fieldName, final int scope) {
        Field field = null;
        try {
            // scope must be exactly PUBLIC or DECLARED. The values are not combinable flags, so
            // 0x3 or any other value logs and returns null. PUBLIC also finds inherited public
            // fields. DECLARED finds fields of any access level, but only those declared in clazz
            // itself, not in superclasses.
            switch (scope) {
                case Scope.PUBLIC:
                    field = clazz.getField(fieldName);
                    break;
                case Scope.DECLARED:
                    field = clazz.getDeclaredField(fieldName);
                    break;
                default:
                    LogUtils.e(TAG, "fail to get field because no defined scope " + scope);
            }
        } catch (Throwable throwable) {
            LogUtils.w(TAG, "fail to get field " + fieldName + " of " + clazz + " with scope " + scope + " because " + throwable.getMessage() + " cause:" + throwable.getCause());
        }
        return field;
    }

    /**
     * Get the value of a field from the given field owner class
     *
     * @param className the fully qualified name of the field's owner class
     * @param fieldName the name of the field in the class
     * @param instance the initiated class object if the field is an instance level one; if it is not instance level field, this should be null
     * @param scope the declared scope of the field
     * @return the field value if the field was found successfully; otherwise it is null
     * @hide
     */
    public static Object getFieldValue(final String className, final String fieldName, final Object instance, int scope) {
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (Throwable throwable) {
            LogUtils.w(TAG, "fail to get " + fieldName + " of " + className + " because " + throwable.getMessage() + " cause:" + throwable.getCause());
            return null;
        }
        return getFieldValue(clazz, fieldName, instance, scope);
    }

    /**
     * Get the value of a field from the given field owner class
     *
     * @param clazz the field owner class
     * @param fieldName the field name in the class declared
     * @param instance the owner instance object: If we want to access a field in an instance owned by a class, we need
     *                 the instance object to anchor it. NULL indicate we access a static field.
     * @param scope the member scope to access
     * @return the value of a field
     * @hide
     */
    public static Object getFieldValue(final Class<?> clazz, final String fieldName, final Object instance, final int scope) {
        Object ret = null;
        try {
            // If the field is not found, setAccessible throws NullPointerException, which the
            // catch below absorbs. A null result therefore means either a missing field or a field
            // that holds null.
            Field field = getField(clazz, fieldName, scope);
            // Required to read private or protected fields found through DECLARED.
            field.setAccessible(true);
            // instance is ignored for static fields. For instance fields it must be of the owner
            // type, or get throws and the method returns null.
            ret = field.get(instance);
        } catch (Throwable throwable) {
            LogUtils.w(TAG, "fail to get " + fieldName + " of " + clazz + " with " + instance + " and scope " + scope + " because " + throwable.getMessage() + " cause:" + throwable.getCause());
        }
        return ret;
    }

    /**
     * Set the field's value
     *
     * @param className the fully qualified name of the field's owner class
     * @param fieldName the field name in the class
     * @param instance the initiated class object if the field is an instance level one; if it is not instance level field, this should be null
     * @param value the value of the field
     * @param scope the member scope to access the field
     * @return true: if there are no errors throw
     * @hide
     */
    public static boolean setFieldValue(final String className, final String fieldName, final Object instance, final Object value, int scope) {
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (Throwable throwable) {
            LogUtils.w(TAG, "fail to set field " + fieldName + " of " + className + " because " + throwable.getMessage() + " cause:" + throwable.getCause());
            return false;
        }
        return setFieldValue(clazz, fieldName, instance, value, scope);
    }

    /**
     * Set the field's value
     *
     * @param clazz the field owner class
     * @param fieldName the field name in the class
     * @param instance the initiated class object if the field is an instance level one; if it is not instance level field, this should be null
     * @param value the value of the field
     * @param scope the member scope to access the field
     * @return true: if there are no errors throw
     * @hide
     */
    public static boolean setFieldValue(final Class<?> clazz, final String fieldName, final Object instance, final Object value, int scope) {
        try {
            // A missing field makes setAccessible throw, and that lands in the catch below. Any
            // throw, such as a value of the wrong type, gives false.
            Field field = getField(clazz, fieldName, scope);
            field.setAccessible(true);
            field.set(instance, value);
            return true;
        } catch (Throwable throwable) {
            LogUtils.w(TAG, "fail to set field " + fieldName + " of " + clazz + " with " + instance + " and scope " + scope + " because " + throwable.getMessage() + " cause:" + throwable.getCause());
        }
        return false;
    }

    /**
     * Get the method by name
     *
     * @param className the fully qualified name of the method's owner class
     * @param methodName the declared method name
     * @param argsTypes the parameter types of the members
     * @param scope the member scope to access the method
     * @return the member method to invoke
     * @hide
     */
    public static Method getMethod(String className, String methodName, Class<?>[] argsTypes, int scope) {
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (Throwable throwable) {
            LogUtils.w(TAG, "fail to get method " + methodName + " of " + className + " because " + throwable.getMessage() + " cause:" + throwable.getCause());
            return null;
        }
        return getMethod(clazz, methodName, argsTypes, scope);
    }

    /**
     * Get the method
     *
     * @param clazz the method owner class
     * @param methodName the declared method name
     * @param argsTypes the parameter types of the member
     * @param scope the member scope to access the method
     * @return the member method to invoke
     * @hide
     */
    public static Method getMethod(Class<?> clazz, String methodName, Class<?>[] argsTypes, int scope) {
        Method method = null;
        try {
            // argsTypes must match the declared parameter types exactly, since no widening or
            // boxing is applied. As with fields, PUBLIC includes inherited public methods and
            // DECLARED covers only clazz itself. Any other scope value yields null.
            switch (scope) {
                case Scope.PUBLIC:
                    method = clazz.getMethod(methodName, argsTypes);
                    break;
                case Scope.DECLARED:
                    method = clazz.getDeclaredMethod(methodName, argsTypes);
                    break;
                default:
                    LogUtils.e(TAG, "fail to get method because no defined scope " + scope);
            }
        } catch (Throwable throwable) {
            LogUtils.w(TAG, "fail to get method " + methodName + " of " + clazz + " with scope " + scope + " because " + throwable.getMessage() + " cause:" + throwable.getCause());
        }
        return method;
    }

    /**
     * Invoke by passing in the fully qualified name of the method's owner class.
     * The argument types shall be automatically deduced from the passed in arguments. So that there are no
     * arguments type-less call to this method that to be passed in as parameter or the type should be a primitive type, because of the boxing.
     *
     * @param className the fully qualified name of the method's owner class
     * @param methodName the method name in the class
     * @param instance the initiated class object; if it is not instance level method, this should be null
     * @param args the arguments when executing the method
     * @param scope the member scope to access the method
     * @param classLoader the class loader to obtain the class object
     * @return the method executing return value
     * @hide
     */
    public static Object invokeMethod(final String className, final String methodName, final Object instance, final Object[] args, final int scope, ClassLoader classLoader) {
        // assumeArgumentTypes runs before any try block. A null element in args therefore throws
        // IllegalArgumentException to the caller instead of returning null.
        return invokeMethod(className, methodName, assumeArgumentTypes(args), instance, args, scope, classLoader);
    }

    /**
     * Invoke by passing in the method's owner class object.
     * The argument types shall be automatically deduced from the passed in arguments. So that there are no
     * arguments type-less call to this method that to be passed in as parameter or the type should be a primitive type, because of boxing.
     *
     * @param clazz the method's owner class
     * @param methodName the method name in the class
     * @param instance the initiated class object; if it is not instance level method, this should be null
     * @param args the arguments when executing the method
     * @param scope the member scope to access the method
     * @return the method executing return value
     * @hide
     */
    public static Object invokeMethod(final Class<?> clazz, final String methodName, final Object instance, final Object[] args, final int scope) {
        return invokeMethod(clazz, methodName, assumeArgumentTypes(args), instance, args, scope);
    }

    /**
     * Invoke by passing in the fully qualified class name of the method's owner class
     *
     * @param className the fully qualified name of the method's owner class
     * @param methodName the method name in the class
     * @param argsTypes the parameter types of the member
     * @param instance the initiated class object; if it is not instance level method, this should be null
     * @param args the arguments when executing the method
     * @param scope the member scope to access the method
     * @param classLoader the class loader to obtain the class object
     * @return the method executing return value
     * @hide
     */
    public static Object invokeMethod(final String className, final String methodName, final Class<?>[] argsTypes, final Object instance, final Object[] args, final int scope, ClassLoader classLoader) {
        Class<?> clazz;
        try {
            // Unlike the other lookups, this uses the given classLoader and initialises the class.
            clazz = Class.forName(className, true, classLoader);
        } catch (Throwable throwable) {
            LogUtils.w(TAG, "fail to invoke method " + methodName + " of " + className + " because " + throwable.getMessage() + " cause:" + throwable.getCause());
            return null;
        }
        return invokeMethod(clazz, methodName, argsTypes, instance, args, scope);
    }

    /**
     * Invoke by passing in the method's owner class object
     *
     * @param clazz the method's owner class
     * @param methodName the method name in the class
     * @param argsTypes the parameter types of the member
     * @param instance the initiated class object; if it is not instance level method, this should be null
     * @param args the arguments when executing the method
     * @param scope the member scope to access the method
     * @return the method executing return value
     * @hide
     */
    public static Object invokeMethod(final Class<?> clazz, final String methodName, final Class<?>[] argsTypes, final Object instance, final Object[] args, final int scope) {
        try {
            // A missing method makes setAccessible throw NullPointerException, and the catch below
            // absorbs it.
            Method method = getMethod(clazz, methodName, argsTypes, scope);
            method.setAccessible(true);
            // Null comes back alike for void methods, for methods that return null, and for every
            // failure. An exception thrown by the target arrives wrapped in
            // InvocationTargetException, and the logged cause carries the original.
            return method.invoke(instance, args);
        } catch (Throwable throwable) {
            LogUtils.w(TAG, "fail to invoke method " + methodName + " of " + clazz + " with scope " + scope + " because " + throwable.getMessage() + " cause:" + throwable.getCause());
        }
        return null;
    }

    /**
     * Automatically detect the arguments list class type of the passed in arguments
     * You cannot perform type-less (e.g. null) call, because the class type cannot be inferred automatically
     *
     * @param args the passed in arguments
     * @return the class type list of the passed in arguments
     */
    private static Class<?>[] assumeArgumentTypes(final Object[] args) {
        // Uses each argument's runtime class, which must equal the declared parameter type. For
        // example, args {1, "a"} give {Integer.class, String.class}, which does not find foo(int,
        // String), and an ArrayList argument does not find a List parameter. Null or empty args
        // give null, which the reflection lookup treats as no parameters.
        Class<?>[] argsTypes = null;
        if (args != null && args.length > 0) {
            argsTypes = new Class[args.length];
            int index = 0;
            for (Object obj : args) {
                if (obj == null) {
                    throw new IllegalArgumentException("Null argument is not permitted for automatic argument class type assumption.");
                }
                argsTypes[index++] = obj.getClass();
            }
        }
        return argsTypes;
    }
}
