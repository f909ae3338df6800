/*
 * Pairs three age-check choices, each with a German display label and the AgeTags value it stands
 * for.
 */
package at.evronix.pos.ecr.testgui;

import at.evronix.pos.ecr.zvt.AgeTags;

public class AgeCheckDropDown {
    enum AgeCheckEnumOptions {
        NO_AGE("kein alter", AgeTags.NO_AGE_REQ),
        SIXTEEN("16 Jahre", AgeTags.SIXTEEN),
        EIGHTEEN("18 Jahre", AgeTags.EIGHTEEN);

        private final String text;
        private final AgeTags ageTag;

        AgeCheckEnumOptions(String s, AgeTags age) {
            this.text = s;
            this.ageTag = age;
        }

        /**
         * Returns the label rather than the constant name, so string conversion shows the German
         * text.
         */
        public String toString() {
            return this.text;
        }

        public AgeTags getAgeTagValue() {
            return this.ageTag;
        }
    }

}
