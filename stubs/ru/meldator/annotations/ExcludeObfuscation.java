// Stand-in for the maker's CMS library, which cannot be had: marks a class that keeps its names.
package ru.meldator.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface ExcludeObfuscation {
}
