/*
 * Builds a composite specification whose selection joins the given selections, each in
 * parentheses, with AND.
 */
package com.priralor.android.essentialpim;

public final class SpecificationUtil {

    private SpecificationUtil() {
    }

    /**
     * For two specs with selections x=1 and y=2 the result is (x=1) AND (y=2). A single spec is
     * simply wrapped, and no specs give an empty selection.
     */
    public static Specification and(Specification... specs) {
        if (specs.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i=0; i < specs.length - 1; i++) {
                sb.append("(").append(specs[i].getSelection()).append(") AND ");
            }
            sb.append("(").append(specs[specs.length-1].getSelection()).append(")");
            return new SpecificationComposition(sb.toString());
        }

        return new SpecificationComposition("");
    }

    public static class SpecificationComposition implements Specification {

        private final String selection;

        public SpecificationComposition(String selection) {
            this.selection = selection;
        }

        @Override
        public String getSelection() {
            return selection;
        }
    }
}
