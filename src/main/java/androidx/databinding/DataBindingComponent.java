package androidx.databinding;

/**
 * The app's binding component, which the data binding runtime refers to by this name. No binding
 * adapter of the app needs an instance, so it declares no members.
 */
public interface DataBindingComponent {
}
