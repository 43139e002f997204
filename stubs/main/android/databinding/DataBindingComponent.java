/*
 * Stand-in for the data-binding runtime's DataBindingComponent (com.android.databinding:library,
 * which no package registry serves). A component hands a binding the objects behind instance binding
 * adapters; this app has none (its one @BindingConversion is static), so the interface has no
 * members and the app's binding only passes it along as a type.
 */
package android.databinding;

public interface DataBindingComponent {
}
