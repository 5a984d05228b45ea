package com.velberia.KSO.stat.CustomEvent;

import android.content.ContentValues;

/**
 * 自定义事件接口
 */
public interface CustomEvent {
    /***************************** 事件具体内容使用的key，请不要修改 *****************************/
    String EVENT_NAME_KEY = "customEventName";
    /**
     * Keys used when a custom event is stored as ContentValues; stored data depends on these exact
     * strings, so renaming one orphans existing records.
     */
    String EVENT_VALUE_KEY = "customEventValueList";
    /***************************** 自定义事件 SDK 内容使用的key，请不要修改 *****************************/
    String CUSTOM_EVENT_OVERALL_VERSION_KEY = "customEventOverallVersion";
    /**
     * Version and list keys belong to the custom event SDK layer, not to an individual event's
     * content.
     */
    String CUSTOM_EVENT_SUB_VERSION_KEY = "customEventSubVersion";
    String EVENT_LIST_KEY = "customEventList";

    /**
     * 返回的是自定义事件ContentValues内容
     *
     * @return ContentValues对象
     */
    ContentValues getContentValues();

    /**
     * 返回总版本号
     *
     * @return 总版本号
     */
    String getCustomEventOverallVersion();

    /**
     * 返回事件名称
     *
     * @return 事件名称
     */
    String getEventName();

    /**
     * 返回当前事件的版本号
     *
     * @return 版本号
     */
    int getEventVersion();

    /**
     * 返回的是JSON字符串，这就限定了 eventValue 要遵守 JSON 的规则，这点需要特别注意
     * JSON 规则可参照：http://www.json.org/
     *
     * @return 按照json格式组装好的事件值字符串， 例如 {"name":"Alice"}
     */
    String getEventValueInJsonStringFormat();
}
