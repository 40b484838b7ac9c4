/*
 * Collects static helpers for service calls. Property reads and writes for two configuration files
 * are delegated to PropertiesTool, and getSwif produces a timestamped sequence number. A signature
 * is built from an object's non-empty fields sorted by name and hashed with Md5Tool, and
 * same-named fields are copied between objects by reflection. The only shared state is the
 * sequence counter, which getSwif guards with the class lock.
 */
package com.zendelin.self.util;

import com.alibaba.fastjson.JSONObject;
import com.zendelin.self.integerfaceVo.MiddlewareBaseVo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 辅助函数.
 */
public final class Helper {

    private Helper() {}
    public static final String RESOURCESPATH = "ebuymiddlewareservice.properties";
    /**
     * Backs getSwif. It starts at 0 whenever the class is loaded and is only changed inside the
     * synchronized getSwif.
     */
    private static Long helperSwif = 0L;
    /**
     * 获取配置文件的值.
     * 
     * @param key
     *            键.
     * @param defaultValue
     *            默认参数.
     * @return 配置文件对应的值.
     * @throws IOException
     *             .
     */
    public static String getEbuyServiceConfig(String key, String defaultValue) throws IOException {
        // Reads key from the properties at RESOURCESPATH through PropertiesTool, returning
        // defaultValue when the key is absent.
        return PropertiesTool.getInstance().loadProperties(RESOURCESPATH)
                .getProperty(key, defaultValue);
    }

    /**
     * 设置配置文件的值.
     * 
     * @param key
     *            键.
     * @param value
     *            值.
     * @throws IOException
     *             .
     */
    public static void setEbuyServiceConfig(String key, String value) throws IOException {
        PropertiesTool.getInstance().keySetValue(RESOURCESPATH, key, value);
    }
    public static final String WHALECONFIG = "classpath:whaleapi.properties";
    /**
     * 获取配置文件的值.
     * 
     * @param key
     *            键.
     * @param defaultValue
     *            默认参数.
     * @return 配置文件对应的值.
     * @throws IOException
     *             .
     */
    public static String getWhaleApiConfig(String key, String defaultValue) throws IOException {
        // Works like getEbuyServiceConfig but reads from WHALECONFIG, whose path carries a
        // classpath: prefix.
        return PropertiesTool.getInstance().loadProperties(WHALECONFIG)
                .getProperty(key, defaultValue);
    }

    /**
     * 设置配置文件的值.
     * 
     * @param key
     *            键.
     * @param value
     *            值.
     * @throws IOException
     *             .
     */
    public static void setWhaleApiConfig(String key, String value) throws IOException {
        PropertiesTool.getInstance().keySetValue(WHALECONFIG, key, value);
    }

    /**
     * 增量生成唯一序列流水号.
     * 
     * @return 唯一序列流水号.
     */
    public static synchronized String getSwif() {
        // The result is a 14-digit yyyyMMddHHmmss timestamp followed by the counter's last 6
        // digits. Counter 7 gives "0000007", which is cut to "000007". After 999999 the suffix
        // repeats, so 1000000 yields "000000" again.
        helperSwif = helperSwif + 1;
        String number = "000000" + helperSwif;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String swif = simpleDateFormat.format(new Date());
        // The six-zero prefix makes number at least 7 characters long, so this cut always happens
        // and the suffix width is always 6.
        if (number.length() > 6) {
            number = number.substring(number.length() - 6);
        }
        swif = swif +  number;
        return swif;
    }

    /**
     * 按参数名排序拼接key.
     * @param clazz 实体类.
     * @return 排序后的拼接字符串.
     */
    public static String keyValueStr(Object clazz) {
        // fastjson turns the bean into a JSONObject of its properties. The cast fails for values
        // that convert to something other than a JSON object.
        JSONObject object = (JSONObject) JSONObject.toJSON(clazz);
        Set<String> keySet = object.keySet();
        // TreeMap orders keys by String natural order, which is case-sensitive, so uppercase names
        // sort before lowercase ones.
        TreeMap<String, String> treeMap = new TreeMap<>();
        for (String key : keySet) {
            String value = object.getString(key);
            // Null and empty values are left out, so they play no part in the signature.
            if (value == null || "".equals(value)) {
                continue;
            }
            treeMap.put(key, value);
        }
        StringBuffer stringBuffer = new StringBuffer();
        for (Iterator<Map.Entry<String, String>> it = treeMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            String value = entry.getValue();
            if (value == null || "".equals(value)) {
                continue;
            }
            // Adds '&' before every pair except the first, so fields {b:"2", a:"1", c:""} yield
            // "a=1&b=2".
            if (!"".equals(stringBuffer.toString())) {
                stringBuffer.append("&");
            }
            stringBuffer.append(key).append("=").append(value);
        }
        return stringBuffer.toString();
        
    }
    
    /**
     * 签名.
     * @param clazz 实体类.
     * @param key 秘钥.
     * @return 签名后的大写字符串（MD5）
     * @throws NoSuchAlgorithmException .
     * @throws IOException .
     */
    public static String sign(MiddlewareBaseVo clazz, String key)
            throws NoSuchAlgorithmException, IOException {
        // Appends the key as "&KEY=" after the sorted pairs and returns the uppercase MD5 hex of
        // that string from Md5Tool. With no non-empty fields, the string begins with "&KEY=".
        String signStr = keyValueStr(clazz);
        signStr = signStr + "&KEY=" + key;
        return Md5Tool.getInstance().md5(signStr).toUpperCase();
    }
    
    /**
     * 实体类转换.
     * @param obj 源类
     * @param target 小类
     * @throws SecurityException .
     * @throws NoSuchFieldException .
     * @throws IllegalAccessException .
     * @throws IllegalArgumentException .
     */
    public static void copyObject(Object obj, Object target) throws NoSuchFieldException,
    SecurityException, IllegalArgumentException, IllegalAccessException {
        // Only fields declared directly on obj's class are read, and only those with a same-named
        // field declared directly on target's class are written. Inherited fields are not copied.
        Field[] executeFields = obj.getClass().getDeclaredFields();
        for (Field field : executeFields) {
            String fieldStr = field.getName();
            if (hasField(target, fieldStr)) {
                Field childField = target.getClass().getDeclaredField(fieldStr);
                int childModifiers = childField.getModifiers();
                // Target constants are skipped because reflection cannot set static final fields.
                // Other static fields on target would be written for the whole class.
                if (Modifier.isStatic(childModifiers) && Modifier.isFinal(childModifiers)) {
                    continue;
                }
                field.setAccessible(true);
                childField.setAccessible(true);
                // Field.set throws IllegalArgumentException when the value's type does not fit the
                // target field.
                Object value = field.get(obj);
                childField.set(target, value);
            }
        }
    }
    
    /**
     * 判断参数类是否含有此参数.
     * @param obj .
     * @param str .
     * @return 是否有此参数.
     */
    public static Boolean hasField(Object obj, String str) {
        // Looks only at fields declared on obj's own class, not at inherited ones.
        Field[] fieldArr = obj.getClass().getDeclaredFields();
        for (Field field : fieldArr) {
            if (str.equals(field.getName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 类名拼接.
     * @param pre 前缀.
     * @param clazz 原类名.
     * @param se 后缀.
     * @return 拼接后的类.
     */
    public static String formatClassName(String pre, String clazz, String se) {
        // Upper-cases the first character, so ("get", "name", "Vo") gives "getNameVo". An empty
        // clazz throws StringIndexOutOfBoundsException.
        return pre + clazz.substring(0, 1).toUpperCase() + clazz.substring(1) + se;
    }
}
