package belnenex.plugin;

/**
 * Adds no behaviour; all arguments go straight to the superclass constructor.
 */
public final class DelegatingMember extends C1.e_2 implements r1.a_2 {
    public DelegatingMember(int arity, Object receiver, Class owner, String name, String signature) {
        super(arity, receiver, owner, name, signature);
    }
}
