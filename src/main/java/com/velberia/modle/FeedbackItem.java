package com.velberia.modle;

/**
 * Plain holder for the image files of one message; every field may be null. The image URL has a
 * getter but no setter, so after creation it can only be set through the constructor.
 */
public class FeedbackItem {
    // 图片本地路径
    private String imagePath = null;
    // 上传前的压缩图片路径
    private String compressImagePath = null;
    // 上传前的原始图片路径
    private String rawImagePath = null;
    // 图片URL
    private String imageUrl = null;

    public FeedbackItem() {

    }

    public FeedbackItem(String imagePath, String compressImagePath, String rawImagePath, String imageUrl) {
        this.imagePath = imagePath;
        this.compressImagePath = compressImagePath;
        this.rawImagePath = rawImagePath;
        this.imageUrl = imageUrl;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getRawImagePath() {
        return rawImagePath;
    }

    public void setRawImagePath(String rawImagePath) {
        this.rawImagePath = rawImagePath;
    }

    public String getCompressImagePath() {
        return compressImagePath;
    }

    public void setCompressImagePath(String compressImagePath) {
        this.compressImagePath = compressImagePath;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
