/*
 * Collects event codes from the nested classes of a given class and prints them one per line.
 * genCodeDoc hands a single shared map to showClassFields for each declared nested class, so a
 * code reused across two nested classes is caught as well as one reused within a class. Only
 * classes carrying ModuleDescription, and within them String fields carrying FieldDescription,
 * contribute; main runs this over EventsId.
 */
package com.velberia.calendar.analytics.helper;

import android.support.annotation.NonNull;

import com.velberia.calendar.analytics.EventsId;
import com.velberia.calendar.analytics.FieldDescription;
import com.velberia.calendar.analytics.ModuleDescription;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

// 这个类用于生成event注册码的说明文档，检查重复id，并输出到标准输出

final class EventIdDocHelper {
    /**
     * Stops at the first duplicate by throwing, leaving entries already added in output; the
     * message names the declaring class and field of both items.
     */
    public static void showClassFields(Class clazz, @NonNull Map<String, CustomEventItem> output)
            throws IllegalAccessException, DuplicatedException {
        ModuleDescription moduleDescription =
                (ModuleDescription) clazz.getAnnotation(ModuleDescription.class);
        if (moduleDescription == null) {
            return; // 没有注解的，直接跳过
        }

        // 遍历类属性
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            Field field = fields[i];
            field.setAccessible(true);
            FieldDescription annotation = field.getAnnotation(FieldDescription.class);

            if (annotation != null) {
                // 如果注解存在，则需要输出
                String name = moduleDescription.value() + "-" + annotation.value();
                //如果这个是String类型的一个属性，那么就使用这个属性的值
                if (field.getType().toString().endsWith("String")) {
                    // Passing clazz works for static fields, because Field.get ignores its object
                    // argument for them.
                    String value = (String) field.get(clazz);
                    // The label joins the two annotation values with "-", e.g. "Home" and "Click"
                    // give "Home-Click".
                    CustomEventItem item = new CustomEventItem(value, name, 0, field);

                    if (output.containsKey(item.getCode())) {
                        CustomEventItem duItem = output.get(item.getCode());
                        String content = "\titem1:" + duItem.getField().getDeclaringClass().toString() + "." + duItem.getField().getName();
                        content += "\n\titem2:" + item.getField().getDeclaringClass().toString() + "." + item.getField().getName();
                        throw new DuplicatedException("duplicated EventId: \t" + item.getCode() + "\n" + content + "\n");
                    }

                    output.put(item.getCode(), item);
                }
            }
        }
    }

    /**
     * Any error prints its stack trace and returns without printing any items; items print in
     * HashMap order, not declaration order.
     */
    public static void genCodeDoc(Class clazz) {
        Map<String, CustomEventItem> maps = new HashMap<>();

        Class[] classes = clazz.getDeclaredClasses();
        for (Class claz : classes) {
            try {
                EventIdDocHelper.showClassFields(claz, maps);
            } catch (DuplicatedException e) {
                e.printStackTrace();
                return;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return;
            }
        }

        // 输出
        StringBuilder stringBuilder = new StringBuilder();
        Collection<CustomEventItem> items = maps.values();
        for (CustomEventItem item : items) {
            stringBuilder.append(item.toString() + "\n");
        }
        System.out.println(stringBuilder);
    }

    public static void main(String[] args) throws IllegalAccessException {
        genCodeDoc(EventsId.class);
    }
}
