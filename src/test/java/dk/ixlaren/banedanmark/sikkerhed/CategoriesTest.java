/*
 * Exercises the category dialog that opens when no categories are saved. Ticking rows and
 * confirming writes f.json with each category's position and enabled flag, and adds a section for
 * each ticked category. A row dragged to a new place must keep its category when its holder is
 * bound again, so ticking that row saves the moved order.
 */
package dk.ixlaren.banedanmark.sikkerhed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import host.Device;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Shadows;

public class CategoriesTest extends AppTestBase {
    @Test
    public void tickedCategoriesAreSavedInOrderAndShownAsSections() throws Exception {
        MainActivity activity = launch();
        AlertDialog dialog = (AlertDialog) Device.openDialog();
        // The dialog's texts in view order: its title, one row per category of the sample library,
        // then the two buttons.
        assertEquals(Arrays.asList(activity.getString(R.string.label_manage_categories), "La", "Regler", "Sikkerhed", "Cancel", "OK"),
                Device.texts(dialog.getWindow().getDecorView()));

        // Children 1 and 2 are the Regler and Sikkerhed rows listed above, so La stays unticked.
        RecyclerView list = dialog.findViewById(R.id.recyclerview);
        ((CheckBox) list.getChildAt(1).findViewById(R.id.checkbox)).performClick();
        ((CheckBox) list.getChildAt(2).findViewById(R.id.checkbox)).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        JsonObject saved = new Gson().fromJson(Files.readString(appFile("f.json").toPath()), JsonObject.class);
        // Indexes follow the rows' positions in the dialog, and the unticked La is saved too, with
        // isEnabled false.
        assertEquals(1, saved.getAsJsonObject("Regler").get("index").getAsInt());
        assertEquals(2, saved.getAsJsonObject("Sikkerhed").get("index").getAsInt());
        assertTrue(saved.getAsJsonObject("Sikkerhed").get("isEnabled").getAsBoolean());
        assertEquals(false, saved.getAsJsonObject("La").get("isEnabled").getAsBoolean());
        // Only ticked categories get a header row, in their saved order.
        assertEquals(Arrays.asList("# Regler", "# Sikkerhed"), Device.gridRows(activity).stream().filter(row -> row.startsWith("# ")).toList());
    }

    @Test
    public void draggedRowKeepsItsCategoryWhenRebound() throws Exception {
        MainActivity activity = launch();
        AlertDialog dialog = (AlertDialog) Device.openDialog();
        RecyclerView list = dialog.findViewById(R.id.recyclerview);
        // What ItemTouchHelper calls while Regler is dragged above La
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        // ItemTouchHelper keeps its callback in a private field, so reflection reaches it to call
        // onMove as a drag would.
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0)))
                .onMove(list, list.findViewHolderForAdapterPosition(1), list.findViewHolderForAdapterPosition(0));

        // The row at the top, bound again as when scrolled back into view, then ticked
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // A new holder of view type 0, bound at position 0, shows what a recycled row would show
        // after the move.
        RecyclerView.ViewHolder top = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(top, 0);
        CheckBox checkBox = top.itemView.findViewById(R.id.checkbox);
        assertEquals("Regler", checkBox.getText().toString());
        checkBox.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        JsonObject saved = new Gson().fromJson(Files.readString(appFile("f.json").toPath()), JsonObject.class);
        // The move is saved: Regler now has index 0 and La index 1, and only Regler, being ticked,
        // gets a header.
        assertEquals(0, saved.getAsJsonObject("Regler").get("index").getAsInt());
        assertTrue(saved.getAsJsonObject("Regler").get("isEnabled").getAsBoolean());
        assertEquals(1, saved.getAsJsonObject("La").get("index").getAsInt());
        assertEquals(Arrays.asList("# Regler"), Device.gridRows(activity).stream().filter(row -> row.startsWith("# ")).toList());
    }
}
