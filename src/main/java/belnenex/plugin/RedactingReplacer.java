/*
 * Replacement functions for regex matches. Each one keeps capture group 1 and puts a fixed
 * placeholder in place of the rest of the match. Kind 0 writes key=[secret], kind 1 writes a
 * quoted JSON pair, and any other kind writes key=[local-path].
 */
package belnenex.plugin;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

import kotlin.text.MatchResult;

public final class RedactingReplacer extends Lambda implements Function1 {
    /**
     * Three shared stateless instances, one per kind (0, 1, 2). All three are one-argument
     * functions.
     */
    public static final RedactingReplacer secretAssignment = new RedactingReplacer(1, 0);
    public static final RedactingReplacer secretJson = new RedactingReplacer(1, 1);
    public static final RedactingReplacer localPath = new RedactingReplacer(1, 2);
    public final int $kind;

    public RedactingReplacer(int arity, int kind) {
        super(arity);
        this.$kind = kind;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.$kind) {
            case 0: {
                MatchResult match = (MatchResult) obj;
                Intrinsics.checkNotNullParameter(match, "match");
                // The whole match is replaced, so the key and the '=' must be rebuilt. For
                // example, with group 1 "token", the match becomes "token=[secret]".
                return match.getGroupValues().get(1) + "=[secret]";
            }
            case 1: {
                MatchResult match = (MatchResult) obj;
                Intrinsics.checkNotNullParameter(match, "match");
                // The quotes and the colon are written back because they were part of the match.
                // For example, with group 1 "password", the result is "password":"[secret]".
                return "\"" + match.getGroupValues().get(1) + "\":\"[secret]\"";
            }
            default: {
                MatchResult match = (MatchResult) obj;
                Intrinsics.checkNotNullParameter(match, "match");
                // Same shape as kind 0, but the placeholder is [local-path]. For example, with
                // group 1 "homeDir", the result is homeDir=[local-path].
                return match.getGroupValues().get(1) + "=[local-path]";
            }
        }
    }
}
