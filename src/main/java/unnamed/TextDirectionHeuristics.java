/*
 * Decides whether a span of text runs right to left. The four shared heuristics are all
 * AlwaysDirection instances. LTR and RTL have no algorithm and always return their fixed default.
 * The FIRST_STRONG variants ask FirstStrongAlgorithm for the first character with strong direction
 * and fall back to their default only when no such character is found.
 */
package unnamed;

public final class TextDirectionHeuristics {
    public static final TextDirectionHeuristic LTR;
    public static final TextDirectionHeuristic RTL;
    public static final TextDirectionHeuristic FIRST_STRONG_LTR;
    public static final TextDirectionHeuristic FIRST_STRONG_RTL;

    public static class AlwaysDirection extends DirectionHeuristicBase {
        public final boolean rtl;

        public AlwaysDirection(DirectionAlgorithm algorithm, boolean rtl) {
            super(algorithm);
            this.rtl = rtl;
        }

        @Override
        public boolean defaultResult() {
            return this.rtl;
        }
    }

    public interface DirectionAlgorithm {
        int checkFirstStrong(CharSequence text, int start, int count);
    }

    public static abstract class DirectionHeuristicBase implements TextDirectionHeuristic {
        public final DirectionAlgorithm algorithm;

        public abstract boolean defaultResult();

        public DirectionHeuristicBase(DirectionAlgorithm algorithm) {
            this.algorithm = algorithm;
        }

        public boolean isRtl(CharSequence text, int start, int count) {
            // Rejects a negative start or count and any span past the end; e.g. length 10 with
            // start 8 and count 3 fails, because 10 - 3 < 8.
            if (start < 0 || count < 0 || text.length() - count < start) {
                throw new IllegalArgumentException();
            } else if (this.algorithm == null) {
                return defaultResult();
            } else {
                int result = this.algorithm.checkFirstStrong(text, start, count);
                // The algorithm returns 0 for right to left and 1 for left to right; any other
                // code takes the heuristic's default.
                if (result == 0) {
                    return true;
                }
                if (result != 1) {
                    return defaultResult();
                }
                return false;
            }
        }
    }

    public static class FirstStrongAlgorithm implements DirectionAlgorithm {
        public static final FirstStrongAlgorithm INSTANCE = new FirstStrongAlgorithm();

        // Returns 0 for right-to-left, 1 for left-to-right, 2 if no strong character was found.
        @Override
        public int checkFirstStrong(CharSequence text, int start, int count) {
            int result = 2;
            int cc = start + count;
            // The loop ends at the first strong character because result then leaves 2; weak and
            // neutral characters such as digits and spaces leave it at 2, so for "12 abc" the
            // letter a sets 1.
            for (int i = start; i < cc && result == 2; i++) {
                // These are Character directionality constants: 0, 14 and 15 are left to right and
                // its embedding and override, while 1, 2, 16 and 17 are right to left, Arabic
                // letter, and their embedding and override.
                switch (Character.getDirectionality(text.charAt(i))) {
                    // Case 0 falls through to the next cases and so sets result 1, as 14 and 15
                    // do.
                    case 0:
                        TextDirectionHeuristic textDirectionHeuristic = TextDirectionHeuristics.LTR;
                    case 14:
                    case 15:
                        result = 1;
                        continue;
                    case 1:
                    case 2:
                    case 16:
                    case 17:
                        result = 0;
                        continue;
                }
            }
            return result;
        }
    }

    static {
        LTR = new AlwaysDirection((DirectionAlgorithm) null, false);
        RTL = new AlwaysDirection((DirectionAlgorithm) null, true);
        FIRST_STRONG_LTR = new AlwaysDirection(FirstStrongAlgorithm.INSTANCE, false);
        FIRST_STRONG_RTL = new AlwaysDirection(FirstStrongAlgorithm.INSTANCE, true);
    }
}
