/*
 * Uses reflection to fill fields marked @ViewId with the views found under their ids, either in an
 * Activity or in a BaseView's root layout. Both paths run the same scan over the declared fields
 * of the object's runtime class.
 */
package app.util;

import android.app.Activity;

import app.mvp.base.BaseView;
import app.view.inject.ViewId;

import java.lang.reflect.Field;

public class ViewInjector {

    //注册对象,注入Activity对象中View对象
    public  static void injectActivity( Activity activity) {
        injectActivityFields(activity);
        return;
    }

    //注册对象,注入BaseView对象中View对象
    public  static void injectView( BaseView baseView) {
        injectViewFields(baseView);
        return;
    }

    private static void injectActivityFields( Activity activity) {
        // getDeclaredFields covers only the runtime class, not its superclasses, so annotated
        // fields in a parent class are left untouched.
        Field declaredFields[] = activity.getClass().getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.isAnnotationPresent(ViewId.class)) {
                int viewId=field.getAnnotation(ViewId.class).value();
                // Ids of zero or below are skipped. A missing view sets the field to null. A field
                // whose type does not fit the view makes field.set throw IllegalArgumentException,
                // which is not caught.
                if(viewId>0){
                    field.setAccessible(true); // 设置这个可以访问，可对其访问,在这个里面的Field的值可修改
                    try {
                        field.set(activity, activity.findViewById(viewId));
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return;
    }

    private static void injectViewFields(BaseView baseView) {
        Field declaredFields[] = baseView.getClass().getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.isAnnotationPresent(ViewId.class)) {
                int viewId=field.getAnnotation(ViewId.class).value();
                if(viewId>0){
                    field.setAccessible(true); // 设置这个可以访问，可对其访问,在这个里面的Field的值可修改
                    try {
                        field.set(baseView, baseView.findViewById(viewId));
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return;
    }
}
