package com.peldetia.android.cafe.helper;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class StorageUtils {

	private static final String TAG = "StorageUtils";

	/**
	 * One storage volume. path is the volume's root directory, or null when it cannot be found;
	 * removable is true for a card or USB drive that can be taken out.
	 */
	public static class StorageInfo {

		public final String path;
		public final boolean removable;

		public StorageInfo(String path, boolean removable) {
			this.path = path;
			this.removable = removable;
		}

		@Override
		public String toString() {
			return path;
		}
	}

	/**
	 * From Android 7 (N) the list follows StorageManager.getStorageVolumes, in the same order, so
	 * list positions match the volume list that FileDeviceListAdapter labels with. Earlier
	 * versions list one entry per app-specific external files directory.
	 */
	public static List<StorageInfo> getStorageList(Context context) {
		List<StorageInfo> list = new ArrayList<StorageInfo>();
		File[] appDirs = context.getExternalFilesDirs(null);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			if (storageManager != null) {
				for (StorageVolume volume : storageManager.getStorageVolumes()) {
					list.add(new StorageInfo(getVolumePath(storageManager, volume, appDirs), volume.isRemovable()));
				}
				return list;
			}
		}

		for (File dir : appDirs) {
			// A null entry is a volume that is not mounted right now.
			if (dir == null) {
				continue;
			}
			boolean removable = false;
			try {
				removable = Environment.isExternalStorageRemovable(dir);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "getStorageList", e);
			}
			list.add(new StorageInfo(getRootPath(dir), removable));
		}
		return list;
	}

	/**
	 * Android 11 (R) reports the directory itself. Before that the primary volume is the external
	 * storage directory, and any other volume is found through the app directory that lies on it.
	 */
	private static String getVolumePath(StorageManager storageManager, StorageVolume volume, File[] appDirs) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			File directory = volume.getDirectory();
			return directory == null ? null : directory.getAbsolutePath();
		}
		if (volume.isPrimary()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		for (File dir : appDirs) {
			if (dir != null && volume.equals(storageManager.getStorageVolume(dir))) {
				return getRootPath(dir);
			}
		}
		return null;
	}

	/**
	 * Cuts an app-specific directory back to its volume root, so
	 * "/storage/1234-5678/Android/data/pkg/files" gives "/storage/1234-5678".
	 */
	private static String getRootPath(File appDir) {
		String path = appDir.getAbsolutePath();
		int index = path.indexOf("/Android/data/");
		if (index > 0) {
			path = path.substring(0, index);
		}
		return path;
	}
}
