/*
 * Function-reference wrapper that passes arity, receiver, owner, name and signature to
 * FunctionReferenceImpl, with the last flag fixed at 0.
 */
package belnenex.plugin;

public final class DelegatingMember extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.Function {
    public DelegatingMember(int arity, Object receiver, Class owner, String name, String signature) {
        super(arity, receiver, owner, name, signature, 0);
    }
}
