/*
 * Camera frame ratios persisted by their int value. toString gives the display label, and unknown
 * stored values map to FULL.
 */
package co.talnotec.rica.settings

enum class AspectRatio(val value: Int) {
    FULL(0), R4_3(1), R1_1(2);

    override fun toString(): String {
        return when (this) {
            FULL -> "16:9"
            R4_3 -> "4:3"
            R1_1 -> "1:1"
        }
    }

    companion object {

        fun fromValue(value: Int): AspectRatio {
            return AspectRatio.values()
                    .firstOrNull { it.value == value }
                    ?: FULL
        }
    }
}
