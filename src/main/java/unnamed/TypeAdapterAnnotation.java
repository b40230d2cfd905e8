/*
 * Annotation for types and fields that names a class in value. Runtime retention keeps it readable
 * by reflection, and nullSafe defaults to true.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface TypeAdapterAnnotation {
    Class<?> value();

    boolean nullSafe() default true;
}
