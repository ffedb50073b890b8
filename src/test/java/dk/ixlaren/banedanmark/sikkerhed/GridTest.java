/*
 * Checks the grid with three categories chosen beforehand: no dialog opens, and each section is a
 * header row followed by the visible documents of its category.
 */
package dk.ixlaren.banedanmark.sikkerhed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import host.Device;

import java.util.Arrays;

import org.junit.Test;

public class GridTest extends AppTestBase {
    @Test
    public void eachSectionIsItsHeaderThenItsVisibleDocuments() throws Exception {
        // Sections appear in this order.
        chooseCategories("Sikkerhed", "La", "Regler");

        MainActivity activity = launch();

        assertNull(Device.openDialog());
        // x1 has expired, e1 is a "Rettelse" and c1 is r2's child
        assertEquals(Arrays.asList(
                "# Sikkerhed", "Arbejdssikkerhed | Jun 1, 2023",
                "# La", "La Øst | TIB 12 | Jan 5, 2025 - Dec 31, 2030",
                "# Regler", "Sikkerhedsregler | Jan 1, 2024", "Trafikregler | Mar 1, 2024"),
                Device.gridRows(activity));
    }
}
