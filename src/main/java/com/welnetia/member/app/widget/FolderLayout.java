package com.welnetia.member.app.widget;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Folder browser that starts in external storage: a line with the current folder's path above a
 * list of its entries, ".." first to go up, then the folders (shown with a trailing "/") and the
 * files, each by name. Tapping a readable folder opens it here; the listener hears of the opened
 * folder, of a tapped file, and of a folder that cannot be read.
 */
public class FolderLayout extends LinearLayout {

	public interface OnFolderItemListener {
		void onFileClicked(File file);

		/**
		 * Called after the folder was opened, so getCurrentPath already gives it.
		 */
		void onFolderClicked(File file);

		void onCannotFileRead(File file);

		/**
		 * Called when the listener is set while the current folder could not be listed, as when
		 * the storage permission is not granted yet.
		 */
		void askPermissions();
	}

	private final TextView pathView;
	private final ListView listView;
	private final List<File> files = new ArrayList<File>();
	private final List<String> names = new ArrayList<String>();
	private final ArrayAdapter<String> adapter;
	private OnFolderItemListener listener;
	private String currentPath;
	private boolean readFailed;

	public FolderLayout(Context context) {
		this(context, null);
	}

	public FolderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				getResources().getDisplayMetrics());

		pathView = new TextView(context);
		pathView.setPadding(padding, padding, padding, padding);
		addView(pathView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		listView = new ListView(context);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onEntryClicked(files.get(position));
			}
		});

		loadFolder(Environment.getExternalStorageDirectory());
	}

	public void setOnFolderItemListener(OnFolderItemListener listener) {
		this.listener = listener;
		if (listener != null && readFailed)
			listener.askPermissions();
	}

	public void setPathViewVisibility(int visibility) {
		pathView.setVisibility(visibility);
	}

	public String getCurrentPath() {
		return currentPath;
	}

	private void onEntryClicked(File file) {
		if (file.isDirectory()) {
			if (file.canRead()) {
				loadFolder(file);
				if (listener != null)
					listener.onFolderClicked(file);
			} else if (listener != null) {
				listener.onCannotFileRead(file);
			}
		} else if (listener != null) {
			listener.onFileClicked(file);
		}
	}

	private void loadFolder(File folder) {
		currentPath = folder.getAbsolutePath();
		pathView.setText(currentPath);
		files.clear();
		names.clear();
		File parent = folder.getParentFile();
		if (parent != null) {
			files.add(parent);
			names.add("..");
		}
		File[] entries = folder.listFiles();
		readFailed = entries == null;
		if (entries != null) {
			Arrays.sort(entries, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory())
						return a.isDirectory() ? -1 : 1;
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (File entry : entries) {
				files.add(entry);
				names.add(entry.isDirectory() ? entry.getName() + "/" : entry.getName());
			}
		}
		adapter.notifyDataSetChanged();
		listView.setSelection(0);
	}

	/**
	 * A folder that could not be listed is read again when the window gets the focus back, e.g.
	 * after the permission prompt closed.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus && readFailed)
			loadFolder(new File(currentPath));
	}
}
