// Stand-in for the Core's PlaceholderNamespace: the values one plug-in offers as %namespace_key%.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

public interface PlaceholderNamespace {
    PlaceholderNamespace add(PlaceholderValue value);
}
