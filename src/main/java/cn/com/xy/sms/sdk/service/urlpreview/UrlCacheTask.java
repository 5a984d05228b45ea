/*
 * Runs one cache refresh off the caller's thread. It passes the url to
 * UrlPreviewDao.queryExpiredUrl and hands whatever that returns to fetchUrlPreview, which skips an
 * empty result.
 */
package cn.com.xy.sms.sdk.service.urlpreview;

import cn.com.xy.sms.sdk.db.entity.UrlPreviewDao;

final class UrlCacheTask implements Runnable {
    private final String url;

    UrlCacheTask(String url) {
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            String expiredUrl = UrlPreviewDao.queryExpiredUrl(url);
            UrlPreviewService.fetchUrlPreview(expiredUrl);
        } catch (Throwable ignored) {}
    }
}
