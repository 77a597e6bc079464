package com.cyvalix.agent.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns rows of the local database (maps keyed by column name) into beans through their setters,
 * and beans into maps keyed by property name through their getters.
 */
public class FieldUtils {

    public static <T> List<T> getAsBeanListFromMapList(List<Map<String, Object>> maps, Class<? extends T> beanClass) throws Exception {
        List<T> beans = new ArrayList<>();
        for (Map<String, Object> map : maps) {
            beans.add(getAsBeanFromMap(map, beanClass));
        }
        return beans;
    }

    /**
     * Each non-null value goes to the public one-argument setter named after its key, the case
     * aside (TIMESTAMP -> setTimestamp); a key without such a setter is skipped. Among overloads
     * the first that takes the value is used.
     */
    public static <T> T getAsBeanFromMap(Map<String, Object> map, Class<T> beanClass) throws Exception {
        // The bean class needs a no-argument constructor; without one this throws
        // NoSuchMethodException.
        T bean = beanClass.getDeclaredConstructor().newInstance();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // A null column leaves the bean's field at its default.
            if (entry.getValue() == null) {
                continue;
            }
            for (Method method : beanClass.getMethods()) {
                // The case is ignored but underscores are not, so a key like "COM_PORT" finds no
                // setComPort.
                if (method.getParameterCount() == 1 && method.getName().equalsIgnoreCase("set" + entry.getKey())) {
                    Object value = convert(entry.getValue(), method.getParameterTypes()[0]);
                    // A setter whose type the value cannot take is passed over, so another
                    // overload may still take it.
                    if (value != null) {
                        method.invoke(bean, value);
                        break;
                    }
                }
            }
        }
        return bean;
    }

    /**
     * SQLite gives numbers, text or null; flags are stored as numbers, any positive one being
     * true. Returns null when the value does not fit the type.
     */
    private static Object convert(Object value, Class<?> type) {
        if (type == String.class) {
            return String.valueOf(value);
        }
        if (type.isInstance(value)) {
            return value;
        }
        if (!(value instanceof Number || value instanceof String)) {
            return null;
        }
        // Numbers go through BigDecimal: "12.7" gives 12 for int, and text that is not a number
        // throws NumberFormatException.
        BigDecimal number = new BigDecimal(value.toString());
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        }
        if (type == long.class || type == Long.class) {
            return number.longValue();
        }
        if (type == short.class || type == Short.class) {
            return number.shortValue();
        }
        if (type == double.class || type == Double.class) {
            return number.doubleValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            // 1 gives true; 0 and negative numbers give false.
            return number.signum() > 0;
        }
        // Other types, such as float, byte or enums, give null, so no setter gets the value.
        return null;
    }

    /**
     * Only bean properties are taken: a getter (getX or isX) with a setter of the same name.
     */
    public static List<Map<String, Object>> getAsMapList(List<?> beans) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (Object bean : beans) {
            Map<String, Object> map = new HashMap<>();
            for (Method getter : bean.getClass().getMethods()) {
                // "getComPort" becomes "ComPort". getClass becomes "Class" and is dropped because
                // there is no setClass.
                String name = getter.getName().replaceFirst("^(get|is)", "");
                if (getter.getParameterCount() == 0 && !Modifier.isStatic(getter.getModifiers())
                        && !name.equals(getter.getName()) && hasSetter(bean.getClass(), name)) {
                    try {
                        // Keys are property names with the first letter lowered, for example
                        // comPort, not column names.
                        map.put(Character.toLowerCase(name.charAt(0)) + name.substring(1), getter.invoke(bean));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot read " + name + " of " + bean.getClass().getName(), e);
                    }
                }
            }
            maps.add(map);
        }
        return maps;
    }

    private static boolean hasSetter(Class<?> beanClass, String name) {
        for (Method method : beanClass.getMethods()) {
            // Unlike getAsBeanFromMap, the case must match exactly, and the parameter type is not
            // checked.
            if (method.getParameterCount() == 1 && method.getName().equals("set" + name)) {
                return true;
            }
        }
        return false;
    }
}
