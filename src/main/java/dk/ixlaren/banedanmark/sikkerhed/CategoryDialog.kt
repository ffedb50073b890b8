/*
 * Shows a dialog where the user reorders categories by dragging a handle and turns each one on or
 * off with a checkbox, then writes the result back to CategoryRepository on OK. onCreateDialog
 * builds the view and list first and the alert dialog around them afterwards. The fragment's
 * categories list and the adapter's own list hold the same Category objects, so a checkbox toggle
 * shows up in both. A drag swaps entries in both lists so their order stays equal. On OK each
 * category's list position becomes its saved index, the repository is written to disk and the host
 * activity is told.
 */
package dk.ixlaren.banedanmark.sikkerhed

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dk.ixlaren.banedanmark.sikkerhed.models.Category
import timber.log.Timber
import java.util.Collections

class CategoryDialog : DialogFragment() {
    /**
     * The hosting activity must implement this, because saveCategories casts the activity to it
     * and the cast throws otherwise.
     */
    public interface OnCategoriesSelected {
        fun onCategoriesSelected()
    }

    private lateinit var rootView: View
    private lateinit var recyclerView: RecyclerView

    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var categories: MutableList<Category>
    private lateinit var touchHelper: ItemTouchHelper

    companion object {
        private val TAG = CategoryDialog::class.java.simpleName
        val tag: String
            get() = TAG
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // This must run before setView below, because it assigns the lateinit rootView.
        setupRecycler()
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.label_manage_categories)
        builder.setView(rootView)
        builder.setNegativeButton(android.R.string.cancel) { dialog, which -> onCancelClicked(dialog, which) }
        builder.setPositiveButton(android.R.string.ok) { dialog, which -> saveCategories(dialog, which) }
        return builder.create()
    }

    private fun setupRecycler() {
        rootView = layoutInflater.inflate(R.layout.fragment_category, null)

        categories = CategoryRepository.INSTANCE.getCategories(false)
        categoryAdapter = CategoryAdapter()
        categoryAdapter.setCategories(categories)
        recyclerView = rootView.findViewById(R.id.recyclerview)
        recyclerView.adapter = categoryAdapter

        // Rows can only be dragged up or down; the swipe directions are 0, so rows cannot be
        // swiped.
        touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val movedIndex = viewHolder.adapterPosition
                val targetIndex = target.adapterPosition
                // Both lists are swapped so that the saved order matches what is shown. A drag
                // across several rows calls onMove once per row passed: dragging C from [A, B, C]
                // to the top gives swaps (2,1) then (1,0), so [A, C, B] and then [C, A, B].
                Collections.swap(categories, movedIndex, targetIndex)
                Collections.swap(categoryAdapter.categories, movedIndex, targetIndex)
                categoryAdapter.notifyItemMoved(movedIndex, targetIndex)

                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

            }

        })

        touchHelper.attachToRecyclerView(recyclerView)
    }

    private fun onCancelClicked(d: DialogInterface, id: Int) {

    }

    private fun saveCategories(d: DialogInterface, id: Int) {
        // The index is the position after dragging, so in the [C, A, B] example C is stored with
        // index 0, A with 1 and B with 2.
        categories.forEachIndexed { index, category ->
            val name = category.name
            val isEnabled = category.isEnabled

            CategoryRepository.INSTANCE.setCategoryEnabled(name, isEnabled)
            CategoryRepository.INSTANCE.setCategoryIndex(name, index)
            Timber.i("%s %s", index.toString(), name)
        }

        CategoryRepository.INSTANCE.saveToDisk(requireActivity())

        val activity = getActivity()
        (activity as OnCategoriesSelected).onCategoriesSelected()
    }

    internal inner class CategoryAdapter : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

        val categories = ArrayList<Category>()

        inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
            val imageView: ImageView = itemView.findViewById(R.id.icon_drag)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return CategoryViewHolder(inflater.inflate(R.layout.item_category, parent, false))
        }

        override fun getItemCount(): Int {
            return categories.size
        }

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            bindCategory(holder, position)
        }

        fun setCategories(l: List<Category>) {
            this.categories.clear()
            this.categories.addAll(l)
            notifyDataSetChanged()
        }

        private fun bindCategory(holder: CategoryViewHolder, position: Int) {
            val category = categories[position]

            // Clearing the listener first stops a recycled holder's old listener from firing on
            // the next line and writing this row's state into the category it showed before.
            holder.checkBox.setOnCheckedChangeListener(null)
            holder.checkBox.text = category.name
            holder.checkBox.isChecked = category.isEnabled

            holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
                category.isEnabled = isChecked
                holder.checkBox.isChecked = isChecked
            }

            // Pressing the drag handle starts a drag at once, with no long press; returning false
            // leaves the touch event unconsumed.
            holder.imageView.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    touchHelper.startDrag(holder)
                }
                false
            }
        }
    }

}
