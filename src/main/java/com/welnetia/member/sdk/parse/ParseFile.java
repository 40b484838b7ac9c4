package com.welnetia.member.sdk.parse;

/**
 * A com.parse.ParseFile whose getData and save throw this package's ParseException.
 * <p>
 * A file read back from a Parse object is a plain com.parse.ParseFile, and the SDK gives no way to
 * build a subclass with its state, so ParseUser.getParseFile returns it wrapped in one of these:
 * name, url, data and save then all go to the file as stored.
 */
public class ParseFile extends com.parse.ParseFile {

    /**
     * The stored file this one stands for, or null for a file created with data here.
     */
    private final com.parse.ParseFile file;

    public ParseFile(String name, byte[] data, String contentType) {
        super(name, data, contentType);
        file = null;
    }

    ParseFile(com.parse.ParseFile file) {
        super(file.getName(), null, null);
        this.file = file;
    }

    @Override
    public String getName() {
        return file != null ? file.getName() : super.getName();
    }

    @Override
    public String getUrl() {
        return file != null ? file.getUrl() : super.getUrl();
    }

    @Override
    public boolean isDirty() {
        return file != null ? file.isDirty() : super.isDirty();
    }

    @Override
    public boolean isDataAvailable() {
        return file != null ? file.isDataAvailable() : super.isDataAvailable();
    }

    /**
     * Blocks until the data is loaded; a stored file is downloaded the first time.
     */
    @Override
    public byte[] getData() throws ParseException {
        try {
            return file != null ? file.getData() : super.getData();
        } catch (com.parse.ParseException e) {
            throw new ParseException(e);
        }
    }

    /**
     * Blocks until the upload ends; a file that is already saved is not sent again.
     */
    @Override
    public void save() throws ParseException {
        try {
            if (file != null) {
                file.save();
            } else {
                super.save();
            }
        } catch (com.parse.ParseException e) {
            throw new ParseException(e);
        }
    }
}
