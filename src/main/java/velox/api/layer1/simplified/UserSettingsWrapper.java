/*
 * Keeps an object as a JSON string and rebuilds it later. wrap serializes with a default Gson.
 * unwrap parses the saved string into a requested class, optionally after registering one custom
 * deserializer. The static gson field is replaced on every call and is shared by all instances.
 */
package velox.api.layer1.simplified;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import velox.api.layer1.settings.StrategySettingsVersion;

/**
 * A wrapper for serializable key-values that override settings.
 *
 */
@StrategySettingsVersion(currentVersion = 2, compatibleVersions = {})
public class UserSettingsWrapper {

    private static Gson gson;

    private String json;

    public void wrap(Object object) {
        gson = new GsonBuilder().create();
        json = gson.toJson(object);
    }

    // The deserializer class needs an accessible no-argument constructor, and instantiation
    // failures are rethrown as RuntimeException. A typical pair is ParameterField.class with
    // ParameterFieldDeserializer.class. Before wrap is called, json is null and fromJson returns
    // null.
    public <T> T unwrap(Class<T> cl, Class<?> customDeserializedType, Class<?> customDeserializerType) {
        GsonBuilder gsonBuilder = new GsonBuilder();

        try {
            gsonBuilder.registerTypeAdapter(customDeserializedType, customDeserializerType.newInstance());
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        gson = gsonBuilder.create();

        return gson.fromJson(json, cl);
    }

    public <T> T unwrap(Class<T> cl) {
        GsonBuilder gsonBuilder = new GsonBuilder();

        gson = gsonBuilder.create();
        return gson.fromJson(json, cl);
    }
}
