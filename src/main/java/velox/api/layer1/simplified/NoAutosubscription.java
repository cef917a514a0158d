package velox.api.layer1.simplified;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Mark your indicator with this annotation if you don't want it to be automatically subscribed when your strategy
 * subscribes to any of your instruments.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NoAutosubscription {

}
