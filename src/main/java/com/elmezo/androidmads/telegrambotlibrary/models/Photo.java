/*
 * Plain bean holding a photo's height, width, file size and file id; the no-argument constructor
 * leaves the numbers at 0 and the id null until the setters fill them.
 */
package com.elmezo.androidmads.telegrambotlibrary.models;

public class Photo {

    private double height;
    private double file_size;
    private double width;
    private String file_id;

    public Photo() {
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getFile_size() {
        return file_size;
    }

    public void setFile_size(double file_size) {
        this.file_size = file_size;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }
}
