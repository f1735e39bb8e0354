/*
 * Describes a flicker request as an immutable pair of a type and a duration, built only through
 * the static factories because the constructor is private; ofType fixes the duration at 0.
 */
package co.talnotec.ui.shutter;

public interface FlickerStates {

    class Flicker {

        public enum FlickerType {
            NONE, FLICKER_ON_AND_THEN_OFF, FLICKER_PROGRESS, FLICKER_ON, FLICKER_OFF
        }

        public final FlickerType type;
        public final long duration;

        private Flicker(final FlickerType type, final long duration) {
            this.type = type;
            this.duration = duration;
        }

        public static Flicker ofType(final FlickerType type) {
            return ofTypeAndDuration(type, 0);
        }

        public static Flicker ofTypeAndDuration(final FlickerType type, final long duration) {
            return new Flicker(type, duration);
        }
    }
}
