// Stand-in for DataFixerUpper: a data-fixer type (only named, never used here).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
