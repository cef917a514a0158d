package velox.api.layer1.simplified;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as a user-editable parameter of an indicator/strategy.
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter {

    /**
     * Name that would be shown to the user.
     *
     */
    String name();

    /**
     * Granularity of the parameter, used to restrict editing
     */
    double step() default 1;

    /**
     * Minimum value of the parameter, used to restrict editing
     */
    double minimum() default Double.NaN;

    /**
     * Maximum value of the parameter, used to restrict editing
     */
    double maximum() default Double.NaN;

    /**
     * Whether changing this parameter causes a reload.
     * Default value is true.
     */
    boolean reloadOnChange() default true;

}
