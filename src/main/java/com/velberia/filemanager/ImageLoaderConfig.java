/*
 * On the first call, builds an image loader configuration with the e_2.a_2 builder and passes it
 * to d_2.a(). Later calls return at once because the static field is already set.
 */
package com.velberia.filemanager;

import android.content.Context;

import com.b.a.b.d_2;
import com.b.a.b.e_2;

public class ImageLoaderConfig {
	
	private static e_2 imageLoader = null;
	
	public static void initImageLoader(Context context) {
		if (imageLoader == null) {
		    // 50 * 1024 * 1024 is 52,428,800, and each 10 << 20 is 10,485,760.
		    imageLoader = new e_2.a_2(context)
		            .a(5)
		            .b(3)
		            .a()
		            .a(new com.b.a.a.a.b.c())
		            .d(50 * 1024 * 1024)
		            .a(new com.b.a.a.b.a.c(10 << 20))
		            .c(10 << 20)
		            .a(com.b.a.b.a.g.LIFO)
		            .b()
		            .c();
		    d_2.a().a(imageLoader);
		}
	}
}
