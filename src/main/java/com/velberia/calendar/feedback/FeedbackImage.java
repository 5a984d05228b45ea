/*
 * Plain holder for four image location strings, each read and replaced through its own getter and
 * setter: a preview path, a compressed path, a raw path and a received image URL.
 */
package com.velberia.calendar.feedback;

public class FeedbackImage {
    private String mPreviewViewImagePath;//图片列表缩略图
    private String mCompressedImagePath;// 原图的数据库中存的压缩图
    private String mRawImagePath;// 用户选中的原图
    private String mReceiveImageUrl;// 下载到本地的原图
    /**
     * Every field starts null, so callers must handle an image with no locations set.
     */
    public FeedbackImage() {
        super();
        mPreviewViewImagePath = null;
        mCompressedImagePath = null;
        mRawImagePath = null;
        mReceiveImageUrl = null;
    }
    /**
     * Arguments are stored as given, with no checks; any of them may be null.
     */
    public FeedbackImage(String previewViewImagePath, String compressedImagePath,String rawImagePath,String receiveImageUrl) {
        super();
        mPreviewViewImagePath = previewViewImagePath;
        mCompressedImagePath = compressedImagePath;
        mRawImagePath = rawImagePath;
        mReceiveImageUrl = receiveImageUrl;
    }
    public String getPreviewViewImagePath() {
        return mPreviewViewImagePath;
    }
    public void setPreviewViewImagePath(String previewViewImagePath) {
        this.mPreviewViewImagePath = previewViewImagePath;
    }
    public String getRawImagePath() {
        return mRawImagePath;
    }
    public void setRawImagePath(String rawImagePath) {
        this.mRawImagePath = rawImagePath;
    }
    public String getCompressedImagePath() {
        return mCompressedImagePath;
    }
    public void setCompressedImagePath(String compressImagePath) {
        this.mCompressedImagePath = compressImagePath;
    }
	public String getmReceiveImageUrl() {
		return mReceiveImageUrl;
	}
	public void setmReceiveImageUrl(String mReceiveImageUrl) {
		this.mReceiveImageUrl = mReceiveImageUrl;
	}

}
