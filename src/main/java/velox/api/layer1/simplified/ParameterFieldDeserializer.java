/*
 * Rebuilds a UserSettings.ParameterField from a JSON object by reflection. Each declared field of
 * ParameterField is read from the JSON member of the same name using a plain Gson. The stored
 * className is loaded first. When that class is a Number subclass, numeric values are converted to
 * it with NumberConverter. When it is a Color subclass, defaultValue is parsed again as that
 * class. A class that cannot be found, or a field that cannot be set, is logged, and the method
 * still returns the partly filled object.
 */
package velox.api.layer1.simplified;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.internal.LazilyParsedNumber;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import velox.api.layer1.common.Log;

public class ParameterFieldDeserializer implements JsonDeserializer<UserSettings.ParameterField> {

    @Override
    public UserSettings.ParameterField deserialize(JsonElement json, Type typeOfT,
                                                   JsonDeserializationContext context) throws JsonParseException {

        Gson gson = new Gson();
        UserSettings.ParameterField parameterField = new UserSettings.ParameterField();
        JsonObject userSettingsAsJsonObject = json.getAsJsonObject();

        // The className member must exist: get returns null for a missing member, and getAsString
        // would then throw.
        String className = userSettingsAsJsonObject.get("className").getAsString();

        Class<?> fieldNumberClass = null;
        try {
            fieldNumberClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.error("Failed to instantiate class", e);
        }

        // getDeclaredFields includes the private fields. A member missing from the JSON gives a
        // null element, and fromJson returns null for it. Setting that null on the primitive
        // boolean field throws IllegalArgumentException, which is logged, so the field keeps
        // false.
        Field[] fields = parameterField.getClass().getDeclaredFields();

        for (Field field : fields) {
            try {
                field.setAccessible(true);
                String fieldName = field.getName();
                JsonElement element = userSettingsAsJsonObject.get(fieldName);
                Class<?> type = field.getType();
                Object fieldValue = gson.fromJson(element, getType(type));

                if (fieldValue != null) {
                    // objectClass keeps the class from before the reparse below, which is still a
                    // Number subclass. The conversion step therefore also applies to reparsed
                    // values.
                    Class<?> objectClass = fieldValue.getClass();

                    if (objectClass == LazilyParsedNumber.class) {
                        // lazily parsed numbers are reparsed as double
                        fieldValue = Double.parseDouble(element.getAsString());
                    }

                    // For example, with className java.lang.Integer and a minimum stored as 2.6,
                    // the value is parsed as a double and NumberConverter rounds it to Integer 3.
                    // This conversion applies to every numeric field, defaultValue included.
                    if (Number.class.isAssignableFrom(objectClass) && fieldNumberClass != null
                        && Number.class.isAssignableFrom(fieldNumberClass)) {
                        // convert numbers to the parameter's declared number type
                        fieldValue = NumberConverter.convert((Number) fieldValue, fieldNumberClass);
                    }

                    // colors are parsed with the parameter's declared class
                    if (fieldNumberClass != null && Color.class.isAssignableFrom(fieldNumberClass)
                        && fieldName.equals("defaultValue")) {
                        // Gson first produced a generic form for the Object-typed default, so the
                        // same element is read again as the declared Color class.
                        fieldValue = gson.fromJson(element, getType(fieldNumberClass));
                    }
                }

                field.set(parameterField, fieldValue);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                Log.error("Failed to set a field", e);
            }
        }

        return parameterField;
    }

    /**
     * Gives Gson a ParameterizedType with this raw class, no owner and zero type arguments, so
     * fromJson resolves to the raw class.
     */
    Type getType(Class<?> rawClass) {
        return new ParameterizedType() {
            @Override
            public Type getRawType() {
                return rawClass;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }

            @Override
            public Type[] getActualTypeArguments() {
                return new Type[0];
            }
        };
    }
}
