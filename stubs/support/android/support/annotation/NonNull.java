// Stand-in for the support library's annotation, which no registry reachable here serves.
package android.support.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a return value, parameter or field that is never null. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface NonNull {
}
