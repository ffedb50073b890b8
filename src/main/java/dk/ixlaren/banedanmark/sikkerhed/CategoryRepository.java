/*
 * Holds category state in a static ConcurrentHashMap keyed by category name and stores it as JSON
 * in the app-private file f.json. syncWithDocuments takes the lock, reloads the file, then
 * rebuilds the map from the categories of the RuleRepository documents, carrying stored state over
 * to them. saveToDisk serializes the map back to the file. Getters and setters work on the map
 * directly without the lock. The static block fetches RuleRepository from the ServiceLocator and
 * throws if it is missing, so this class must not be loaded before the application has registered
 * it.
 */
package dk.ixlaren.banedanmark.sikkerhed;

import android.content.Context;

import app.rules.RuleRepository;

import dk.ixlaren.banedanmark.sikkerhed.models.Category;
import dk.ixlaren.banedanmark.sikkerhed.models.Document;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import services.ServiceLocator;

import reporting.ErrorReporter;
import reporting.ReportedException;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public final class CategoryRepository {
    public static final CategoryRepository INSTANCE = new CategoryRepository();
    private static final ConcurrentHashMap<String, Category> categories = new ConcurrentHashMap<>();
    private static final Object lock = new Object();
    private static final RuleRepository service;

    private CategoryRepository() {
    }

    /**
     * Replaces the whole map with the file contents, and is called only while holding lock. The
     * map is cleared only after a successful read, so an IO error or malformed contents leave the
     * previous contents. A null parse result leaves the map empty.
     */
    private final void loadFromDisk(Context context) {
        try {
            String fileName = "f.json";
            // The absolute path is used only for the existence check; openFileInput resolves the
            // same name inside the same files directory.
            String absolutePath = context.getFilesDir().getPath() + "/" + fileName;
            File file = new File(absolutePath);
            // Creating an empty file first means the first read finds an empty file rather than
            // throwing FileNotFoundException, and parsing it gives null.
            if (!file.exists())
                file.createNewFile();

            FileInputStream fileInputStream = context.openFileInput(fileName);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
            Type type = new CategoryMapType().getType();

            Map map = (Map) new Gson().fromJson(inputStreamReader, type);
            inputStreamReader.close();
            categories.clear();
            if (map != null)
                categories.putAll(map);
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            ErrorReporter.Companion.report(new ReportedException(message, e), "Cannot find file", null);
        } catch (UnsupportedEncodingException e) {
            String message = e.getMessage();
            ErrorReporter.Companion.report(new ReportedException(message, e), "Cannot open file due to unsupported encoding", null);
        } catch (IOException e) {
            String message = e.getMessage();
            ErrorReporter.Companion.report(new ReportedException(message, e), "Failed to create file", null);
        } catch (JsonSyntaxException e) {
            String message = e.getMessage();
            ErrorReporter.Companion.report(new ReportedException(message, e), "Cannot read file", null);
        }
    }

    /**
     * With filter true only enabled categories are returned; either way the copy is sorted by
     * Category's natural ordering and can be changed without touching the map.
     */
    public final List<Category> getCategories(boolean filter) {
        List<Category> categoriesList = new ArrayList<>();

        Collection<Category> values = categories.values();
        for (Category category : values)
            if (category != null && (!filter || category.isEnabled()))
                categoriesList.add(category);

        Collections.sort(categoriesList);
        return categoriesList;
    }

    /**
     * If another thread inserts the same name between get and putIfAbsent, the instance already
     * stored wins and is returned, so all callers share one Category per name.
     */
    public final Category getOrCreateCategory(String categoryName) {
        Category category = (Category) categories.get(categoryName);
        if (category == null) {
            category = new Category(categoryName);
            Category raced = categories.putIfAbsent(categoryName, category);
            if (raced != null)
                category = raced;
        }

        return category;
    }

    /**
     * Stops at the first enabled category; an empty map gives false.
     */
    public final boolean hasEnabledCategory() {
        Collection<Category> categories1 = categories.values();
        for (Category category : categories1)
            if (category == null) {
                return false;
            } else {
                if (category.isEnabled())
                    return true;
            }

        return false;
    }

    /**
     * An unknown name counts as disabled.
     */
    public final boolean isCategoryEnabled(String name) {
        Category category = (Category) categories.get(name);
        return category != null ? category.isEnabled() : false;
    }

    public final boolean isEmpty() {
        return categories.isEmpty();
    }

    public final void saveToDisk(Context context) {
        try {
            // openFileOutput in MODE_PRIVATE truncates f.json here, before the lock is taken and
            // before any data is written.
            FileOutputStream fileOutputStream = context.openFileOutput("f.json", Context.MODE_PRIVATE);
            String data;
            synchronized (lock) {
                // Serializing under the lock keeps it from running between the clear and the
                // refill in syncWithDocuments, which would write an empty or partial map.
                data = (new Gson()).toJson(categories);
            }

            Timber.d("Data persisted: " + data);
            Charset charset = Charset.defaultCharset();
            IOUtils.write(data, fileOutputStream, charset);
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            ErrorReporter.Companion.report(new ReportedException(message, e), "Cannot find file", null);
        } catch (IOException e) {
            String message = e.getMessage();
            ErrorReporter.Companion.report(new ReportedException(message, e), "Cannot find file", null);
        }
    }

    public final void syncWithDocuments(Context context) {
        synchronized (lock) {
            // Loading first lets the lookups below find the stored enabled and index state for
            // each category name.
            INSTANCE.loadFromDisk(context);
            Map categoryTmp = new HashMap();

            List<Document> documents = CategoryRepository.service.getDocuments(false);
            for (int i = 0; i < documents.size(); ++i) {
                Category category = ((Document) documents.get(i)).getCategory();
                Category tmp = categories.get(category != null ? category.getName() : null);
                // Keep the stored state of a category that already exists
                if (tmp != null && category != null)
                    category.copy(tmp);

                // When two documents share a category name, the later document's Category replaces
                // the earlier one in the new map.
                categoryTmp.put(category != null ? category.getName() : null, category);
            }

            // Categories that no document uses are dropped. Example: stored {A, B} with documents
            // in categories A and C gives {A with its stored state copied in, C fresh}.
            categories.clear();
            categories.putAll(categoryTmp);
        }
    }

    /**
     * Unknown names are ignored, and the change stays in memory until saveToDisk runs.
     */
    public final void setCategoryEnabled(String name, boolean enabled) {
        Object category = categories.get(name);
        if (category != null)
            ((Category) category).setEnabled(enabled);
    }

    /**
     * Unknown names are ignored, and the new index stays in memory until saveToDisk runs.
     */
    public final void setCategoryIndex(String name, int index) {
        Object category = categories.get(name);
        if (category != null)
            ((Category) category).setIndex(index);
    }

    static {
        // Runs once, when the class is first used, so the service must already be in the
        // ServiceLocator at that moment.
        Object registered = ServiceLocator.Companion.getInstance().getServices().get(RuleRepository.class);
        if (!(registered instanceof RuleRepository))
            registered = null;

        RuleRepository repository = (RuleRepository) registered;
        if (repository == null)
            throw new IllegalArgumentException("Service " + RuleRepository.class.getName() + " not registered");

        service = repository;
    }
}
