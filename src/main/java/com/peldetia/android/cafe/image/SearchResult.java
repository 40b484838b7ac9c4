/*
 * Wraps one Custom Search result, reading title and link from the result and size and thumbnail
 * data from its image part, which the constructor fetches once. Callers attach the local files for
 * the downloaded image and thumbnail, and an error message, after construction.
 */
package com.peldetia.android.cafe.image;

import com.google.api.services.customsearch.model.Result;

import java.io.File;

public class SearchResult {

    File fileImage;
    File thumbnailImage;
    Result result;
    Result.Image image;
    String error = null;

    /**
     * The result must be non-null, since its image is read here.
     */
    public SearchResult(Result result) {
        this.result = result;
        this.image = result.getImage();
    }

    public String getTitle() {
        return result.getTitle();
    }

    public String getImageUrl() {
        return result.getLink();
    }

    /**
     * Returns the link from the image part, not the page link.
     */
    public String getThumnailUrl() {
        return image.getThumbnailLink();
    }

    public void setImageFile(File f) {
        fileImage = f;
    }

    public File getImageFile() {
        return fileImage;
    }

    public void setThumbnailFile(File f) {
        thumbnailImage = f;
    }

    public File getThumbnailFile() {
        return thumbnailImage;
    }

    @Override
    public String toString() {
        return result.toString();
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public int getThumnailWidth() {
        return image.getThumbnailWidth();
    }

    public int getThumnailHeight() {
        return image.getThumbnailHeight();
    }

    public Result getResult() {
        return result;
    }
}
