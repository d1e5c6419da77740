/*
 * One-argument function whose behaviour is chosen by kind, which is fixed at construction.
 */
package belnenex.plugin;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

import com.belnenex.client.core.BelneNexVpnService;

import kotlin.collections.AbstractCollection;

public final class ProtectingFunction extends Lambda implements Function1 {
    public final int $kind;
    public final Object $service;

    public ProtectingFunction(int kind, Object target) {
        super(1);
        this.$kind = kind;
        this.$service = target;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.$kind) {
            case 0:
                // Kind 0 treats the target as a BelneNexVpnService, unboxes the argument as an
                // int, calls protect with it, and boxes the boolean result.
                return Boolean.valueOf(((BelneNexVpnService) this.$service).protect(((Number) obj).intValue()));
            default:
                // Any other kind formats one collection element. When the element is the
                // collection itself, it prints a marker instead of recursing into the collection.
                return obj == ((AbstractCollection) this.$service) ? "(this Collection)" : String.valueOf(obj);
        }
    }
}
