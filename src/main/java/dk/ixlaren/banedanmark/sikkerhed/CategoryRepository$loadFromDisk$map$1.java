package dk.ixlaren.banedanmark.sikkerhed;

import com.google.gson.reflect.TypeToken;

import dk.ixlaren.banedanmark.sikkerhed.models.Category;

import java.util.Map;

/**
 * Its generic supertype carries the map type used when loading from disk.
 */
public final class CategoryRepository$loadFromDisk$map$1 extends TypeToken<Map<String, ? extends Category>> {
    CategoryRepository$loadFromDisk$map$1() {
    }
}
