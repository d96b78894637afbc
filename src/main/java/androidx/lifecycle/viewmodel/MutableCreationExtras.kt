package androidx.lifecycle.viewmodel

/**
 * An implementation of [CreationExtras]
 * that starts out with a copy of the given initial extras.
 *
 */
public class MutableCreationExtras(
    initialExtras: CreationExtras
) : CreationExtras() {

    /**
     * With no argument, the entries are copied from CreationExtras.Empty.
     */
    public constructor() : this(CreationExtras.Empty)

    init {
        a.putAll(initialExtras.a)
    }
}
