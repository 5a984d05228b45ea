package cn.norvavio.note.base;

import android.app.Application;
import android.content.Context;

import com.velberia.device.AppInfo;

/**
 * The application base: keeps the process's instance for the code that has no context at hand,
 * then lets the app start its parts in onAppCreate.
 */
public abstract class AppContext extends Application {

    private static AppContext instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before onAppCreate so code started there can use the static getters; before this
        // they return null.
        instance = this;
        onAppCreate();
    }

    public abstract void onAppCreate();

    public abstract String getExtraString();

    public abstract String getExtraValue();

    public abstract String getExtraLabel();

    public abstract String getExtraTag();

    /**
     * getInstance, get, getContext and getApplication all return this same object.
     */
    public static AppContext getInstance() {
        return instance;
    }

    public static AppContext get() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Application getApplication() {
        return instance;
    }

    public String getVersionName() {
        return AppInfo.getInstance(this).getVersionName();
    }

    public int getVersionCode() {
        return AppInfo.getInstance(this).getVersionCode();
    }

    public String getChannel() {
        return AppInfo.getInstance(this).getChannel();
    }

    /** The app's own line for feedback, e.g. its label and value; null when it has none. */
    public String getExtraInfo() {
        // Same value as getExtraString; the subclass decides what it is.
        return getExtraString();
    }
}
