package com.velberia.calendar.utils;

import android.content.Context;

import com.b.a.b.a.g;
import com.b.a.b.d_2;
import com.b.a.b.e_2;

/**
 * <p> 初始化网络图片加载类 </p>
 */
public class ImageLoaderHelper {

    private static e_2 config = null;

    public static void init(Context context) {
        // Configures the global loader only once; later calls are ignored.
        if (null == config) {
            config = new e_2.a_2(context)
                    .a(5)
                    .b(3)
                    .a()
                    .a(new com.b.a.a.a.b.c())
                    .d(50 * 1024 * 1024)
                    .a(new com.b.a.a.b.a.c(10 * 1024 * 1024))
                    .c(10 * 1024 * 1024)
                    .a(g.LIFO).b().c();
            d_2.a().a(config);
        }
    }
}
