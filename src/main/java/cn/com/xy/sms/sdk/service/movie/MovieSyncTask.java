package cn.com.xy.sms.sdk.service.movie;

import cn.com.xy.sms.sdk.db.entity.UrlMessageMovieManager;

/** Requests fresh data for the stored movie entry selected by the manager. */
final class MovieSyncTask implements Runnable {
    private final String name;

    MovieSyncTask(String name) {
        this.name = name;
    }

    @Override public final void run() {
        try {
            // The manager picks which name to refresh; an empty result makes requestMovie return
            // early.
            String expiredName = UrlMessageMovieManager.queryExpiredMovieName(name);
            MovieService.requestMovie(expiredName);
        } catch (Throwable ignored) {
        }
    }
}
