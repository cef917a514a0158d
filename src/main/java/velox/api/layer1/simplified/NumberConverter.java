/*
 * Converts a number to a requested boxed numeric class. A value already of that class is returned
 * as is. A Double or Float aimed at Integer or Long is rounded to a long and converted again. Any
 * other pair is capped at the target type's maximum, compared exactly through BigDecimal, and then
 * narrowed with Number's own conversion methods.
 */
package velox.api.layer1.simplified;

import java.lang.reflect.Type;
import java.math.BigDecimal;

public class NumberConverter {

    /**
     * The value must be non-null, because its runtime class is read first. For example, Double 2.6
     * to Integer rounds to 3L and then recurses into the capping branch, giving 3. Double 5e9 to
     * Integer rounds to 5000000000L, which exceeds Integer.MAX_VALUE, so the result is
     * Integer.MAX_VALUE.
     */
    public static <T extends Number> T convert(Number value, Class<?> clazz) {
        Class<?> inputClazz = value.getClass();
        T output = null;
        if (inputClazz == clazz) {
            output = (T) value;
        } else if ((inputClazz == Double.class || inputClazz == Float.class) && (clazz == Integer.class || clazz == Long.class)) {
            if (inputClazz == Double.class || inputClazz == Float.class) {
                if (inputClazz == clazz) {
                    output = (T) value;
                } else if (clazz == Integer.class || clazz == Long.class) {
                    // Math.round rounds half up, so 2.5 becomes 3 and -2.5 becomes -2. The
                    // recursive call returns a Long target unchanged and sends an Integer target
                    // through the maximum check.
                    Double doubleValue = value.doubleValue();
                    Long longValue = Math.round(doubleValue);
                    output = convert(longValue, clazz);
                }
            }
        } else {
            // Only the upper bound is checked here. For example, Long 300 to Byte compares against
            // 127 and yields 127, while Long 100 becomes byte 100 through getTypeValue.
            Number maxOutputTypeValue = getMaxTypeValue(clazz);
            if (compareNumbers(value, maxOutputTypeValue) > 0) {
                output = (T) maxOutputTypeValue;
            } else {
                output = (T) getTypeValue(value, clazz);
            }
        }
        return output;
    }

    private static int compareNumbers(Number n1, Number n2) {
        // Both numbers are rebuilt from toString so that long and double values compare without
        // double rounding. A string such as NaN or Infinity makes the BigDecimal constructor throw
        // NumberFormatException.
        BigDecimal n2c = new BigDecimal(n2.toString());
        BigDecimal n1c = new BigDecimal(n1.toString());
        return n1c.compareTo(n2c);
    }

    /**
     * Returns null for anything other than the six boxed classes, including primitive classes such
     * as int.class.
     */
    public static <T extends Number> Number getMaxTypeValue(Type type) {
        Number maxTypeValue = null;
        if (type == Byte.class) {
            maxTypeValue = Byte.MAX_VALUE;
        } else if (type == Short.class) {
            maxTypeValue = Short.MAX_VALUE;
        } else if (type == Integer.class) {
            maxTypeValue = Integer.MAX_VALUE;
        } else if (type == Long.class) {
            maxTypeValue = Long.MAX_VALUE;
        } else if (type == Float.class) {
            maxTypeValue = Float.MAX_VALUE;
        } else if (type == Double.class) {
            maxTypeValue = Double.MAX_VALUE;
        }
        return maxTypeValue;
    }

    /**
     * byteValue and the other narrowing methods truncate or wrap rather than clamp, so convert
     * checks the maximum before calling this. Returns null for other types.
     */
    private static <T extends Number> Number getTypeValue(Number value, Class<?> type) {
        Number output = null;
        if (type == Byte.class) {
            output = value.byteValue();
        } else if (type == Short.class) {
            output = value.shortValue();
        } else if (type == Integer.class) {
            output = value.intValue();
        } else if (type == Long.class) {
            output = value.longValue();
        } else if (type == Float.class) {
            output = value.floatValue();
        } else if (type == Double.class) {
            output = value.doubleValue();
        }
        return output;
    }

}
