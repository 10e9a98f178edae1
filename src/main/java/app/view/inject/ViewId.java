/*
 * Runtime-retained field annotation holding the view id that ViewInjector looks up; ids of zero or
 * below are ignored.
 */
package app.view.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)//成员域
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewId {
    int value();
}
