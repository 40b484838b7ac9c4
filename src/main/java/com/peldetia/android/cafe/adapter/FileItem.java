package com.peldetia.android.cafe.adapter;

/**
 * One row of the file browser: a file, a folder or a special row such as "..". data is the size
 * or item count text, date the modified time text and image the drawable name of the icon.
 * Rows sort by name, ignoring case.
 */
public class FileItem implements Comparable<FileItem> {

    private String name;
    private String data;
    private String date;
    private String path;
    private String image;

    public FileItem(String name, String data, String date, String path, String image) {
        this.name = name;
        this.data = data;
        this.date = date;
        this.path = path;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }

    public String getImage() {
        return image;
    }

    @Override
    public int compareTo(FileItem other) {
        String a = name == null ? "" : name;
        String b = other.name == null ? "" : other.name;
        return a.compareToIgnoreCase(b);
    }
}
