package dk.ixlaren.banedanmark.sikkerhed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.rules.RuleRepository;

import dk.ixlaren.banedanmark.sikkerhed.models.Category;
import dk.ixlaren.banedanmark.sikkerhed.models.Document;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RepositoryRulesTest extends AppTestBase {
    /**
     * The replacement must match the file's exact spacing, such as a space after each colon; text
     * that is not found leaves the file unchanged without an error.
     */
    private void editLibrary(String from, String to) throws Exception {
        Path json = library.resolve("library.json");
        Files.writeString(json, Files.readString(json).replace(from, to));
    }

    private static List<String> ids(List<Document> documents) {
        List<String> ids = new ArrayList<>();
        documents.forEach(document -> ids.add(document.getId()));
        return ids;
    }

    @Test
    public void reloadMergesReadStateIntoTheSameListAndSortsTheVisibleOnes() throws Exception {
        chooseCategories("La", "Regler", "Sikkerhed");
        // This inserts a second La document, la2, right before s1's entry.
        editLibrary("{\"id\": \"s1\"", "{\"id\": \"la2\", \"title\": \"La Vest\", \"imageTitle\": \"TIB 3\", \"category\": \"La\", "
                + "\"url\": \"u\", \"validfrom\": \"2025-01-01\"}, {\"id\": \"s1\"");
        assertEquals(RuleRepository.LoadState.LOADED_FROM_NETWORK, repository().loadData(context(), false));
        List<Document> held = repository().getDocuments(false);
        // r1 is marked read before the reload, to see whether the mark survives it.
        repository().getDocumentById("r1").markAsRead();

        // Renaming r2 to r9 makes the reload drop r2 and add r9.
        editLibrary("{\"id\": \"r2\"", "{\"id\": \"r9\"");
        assertEquals(RuleRepository.LoadState.LOADED_FROM_NETWORK, repository().loadData(context(), true));

        // The reload updates the same list object in place, so references taken earlier stay
        // current.
        assertSame(held, repository().getDocuments(false));
        assertTrue(repository().getDocumentById("r1").getRead());
        assertFalse(ids(held).contains("r2"));
        // Category order, then the TIB number in La
        assertEquals(Arrays.asList("la2", "la1", "r1", "r9", "s1"), ids(repository().getDocuments(true)));
        Map<Category, List<Document>> sections = repository().getDocumentsByCategory(true);
        // There is one section per enabled category, in the same order as the documents.
        assertEquals(Arrays.asList("La", "Regler", "Sikkerhed"), sections.keySet().stream().map(Category::getName).toList());
    }

    @Test
    public void syncKeepsStoredCategoriesAndDropsUnusedOnes() throws Exception {
        // Sikkerhed is stored with index 4, and Gammel matches no document in the library.
        writeAppFile("f.json", "{\"Sikkerhed\":{\"name\":\"Sikkerhed\",\"isEnabled\":true,\"index\":4},"
                + "\"Gammel\":{\"name\":\"Gammel\",\"isEnabled\":true,\"index\":0}}");

        repository().loadData(context(), false);

        CategoryRepository categories = CategoryRepository.INSTANCE;
        // Sorted by index, then by name; Gammel is used by no document
        assertEquals(Arrays.asList("Sikkerhed", "La", "Regler"), categories.getCategories(false).stream().map(Category::getName).toList());
        // Only Sikkerhed is enabled, so La and Regler, which are new from the server, start
        // disabled.
        assertEquals(Arrays.asList("Sikkerhed"), categories.getCategories(true).stream().map(Category::getName).toList());
        assertTrue(categories.isCategoryEnabled("Sikkerhed"));
        assertFalse(categories.isCategoryEnabled("Gammel"));
        // The stored index survives the sync.
        assertEquals(4, categories.getCategories(true).get(0).getIndex());
        assertTrue(categories.hasEnabledCategory());
    }

    @Test
    public void loadDeletesFilesOfNoCurrentDocument() throws Exception {
        File folder = context().getExternalFilesDir(null);
        // r1.pdf and its .png belong to a current document; old.pdf and notes.txt belong to none.
        for (String name : new String[] {"r1.pdf", "r1.pdf.png", "old.pdf", "notes.txt"}) {
            Files.write(new File(folder, name).toPath(), new byte[] {1});
        }

        repository().loadData(context(), false);

        // The non-PDF notes.txt is deleted too.
        assertEquals(Arrays.asList("r1.pdf", "r1.pdf.png"), Arrays.stream(folder.list()).sorted().toList());
    }
}
