/*
 * Gson type token that captures Map<String, ? extends Category>, so the stored category map can be
 * deserialized with its generic type.
 */
package dk.ixlaren.banedanmark.sikkerhed;

import com.google.gson.reflect.TypeToken;

import dk.ixlaren.banedanmark.sikkerhed.models.Category;

import java.util.Map;

public final class CategoryMapType extends TypeToken<Map<String, ? extends Category>> {
    CategoryMapType() {
    }
}
