/*
 * Reads and updates Java Properties files addressed either by a path starting with "classpath",
 * which is resolved as a resource of this class, or by a plain file path. A single shared instance
 * is handed out by getInstance. loadProperties returns the parsed properties, getconfPath returns
 * the resolved path, and keySetValue loads the file, sets one key and writes the whole set back to
 * the resolved path.
 */
package com.zendelin.self.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 属性文件读取，包括加载文件路径，字节流获取属性组，key的添加和修改
 */
public final class PropertiesTool {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static PropertiesTool propertiesTool;

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public synchronized static PropertiesTool getInstance() {
		if (propertiesTool == null) {
			propertiesTool = new PropertiesTool();
		}
		return propertiesTool;
	}

	/**
	 * @param absolutePath 路径可以是classpath:开头或者文件路径
	 */
	public Properties loadProperties(String absolutePath) throws IOException {
		InputStream is = null;
		Properties properties = null;
		try {
			// The text after the first ':' becomes the resource name with a leading '/' added,
			// e.g. "classpath:conf/a.properties" becomes "/conf/a.properties". With no ':'
			// present, indexOf gives -1 and the whole string is kept.
			if (absolutePath.startsWith("classpath")) {
				absolutePath = absolutePath.substring(absolutePath.indexOf(":") + 1);
				if (!absolutePath.startsWith("/")) {
					absolutePath = "/" + absolutePath;
				}
				is = this.getClass().getResourceAsStream(absolutePath);
				absolutePath = this.getClass().getResource(absolutePath).getPath();
			} else {
				is = new FileInputStream(absolutePath);
			}
			properties = new Properties();
			properties.load(is);
			is.close();
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return properties;
	}

	/**
	 * Opens the target only to resolve it: a classpath name is turned into the resource's
	 * filesystem path, and a plain path is returned unchanged after a FileInputStream opens it, so
	 * a missing file raises FileNotFoundException.
	 */
	public String getconfPath(String absolutePath) throws IOException {
		InputStream is = null;
		try {
			if (absolutePath.startsWith("classpath")) {
				absolutePath = absolutePath.substring(absolutePath.indexOf(":") + 1);
				if (!absolutePath.startsWith("/")) {
					absolutePath = "/" + absolutePath;
				}
				is = this.getClass().getResourceAsStream(absolutePath);
				absolutePath = this.getClass().getResource(absolutePath).getPath();
			} else {
				is = new FileInputStream(absolutePath);
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return absolutePath;
	}

	/**
	 * 属性key的添加和修改
	 *
	 * @param absolutePath classpath开头或者文件路径
	 */
	public  void keySetValue(String absolutePath, String key, Object value) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		Properties properties = null;
		try {
			if (absolutePath.startsWith("classpath")) {
				absolutePath = absolutePath.substring(absolutePath.indexOf(":") + 1);
				if (!absolutePath.startsWith("/")) {
					absolutePath = "/" + absolutePath;
				}
				is = this.getClass().getResourceAsStream(absolutePath);
				absolutePath = this.getClass().getResource(absolutePath).getPath();
			} else {
				is = new FileInputStream(absolutePath);
			}
			properties = new Properties();
			properties.load(is);
			// String.valueOf stores a null value as the text "null".
			properties.setProperty(key, String.valueOf(value));
			if (absolutePath != null) {
				// Writes to the resolved path, so a classpath resource is rewritten at its
				// location on disk. Properties.store adds a timestamp line and does not keep the
				// original comments or key order.
				os = new FileOutputStream(absolutePath);
				properties.store(os, null);
			}
			is.close();
		} finally {
			if (is != null) {
				is.close();
			}
			if (os != null) {
				os.close();
			}
		}

	}

}
