/*
 * Holds a fixed, ordered set of eight camera lens presets and answers lookups and carousel-style
 * stepping over them. Each preset is a CameraLens value produced by chaining addFilter calls onto
 * its constructor. The array is built lazily the first time any member reads it. Its order drives
 * indexOf, getPreviousLens and getNextLens, which wrap around at both ends. Whether a lens may be
 * used is not decided here; that question is passed on to PurchaseManager.
 */
package co.talnotec.rica.analytics

import co.talnotec.gfx.params.CameraLens
import kotlin.LazyThreadSafetyMode

object LensCatalog {

    /**
     * Built once, on first read, by whichever thread first touches lensCount, findLens, indexOf, a
     * navigation method or defaultLensGroup. NONE mode means this first build takes no lock.
     */
    private val lensGroups by lazy(LazyThreadSafetyMode.NONE) {
        // Array order is the navigation order. Index 0 is "10free", the only entry with
        // isDefaultLens = true, and index 7 is "1Pay". All eight ids are distinct, so findLens and
        // the wrap-around steps reach each lens exactly once. Tone arguments written as x / 255f
        // scale 0–255 values into the 0–1 range, for example 70f / 255f ≈ 0.2745.
        arrayOf(
            // default (free)
            CameraLens(
                id = "10free",
                lensName = "Original",
                serviceId = "chill",
                brandColor = "A8CCAE",
                thumbnailResId = 0,
                isDefaultLens = true,
                flushAfter = false,
            )
                .addFilter(
                    CameraLens.Vignette(
                        true,
                        CameraLens.Region(0f, 0f, 1f, 1f),
                    )
                )
                .addFilter(CameraLens.Levels(true, 1.07f, 0.02f, 1.15f))
                .addFilter(CameraLens.Saturation(true, 0.85f))
                .addFilter(
                    CameraLens.ColorGrade(
                        true, 1.2f, 4.0f, 1.2f, 0.9f, 3.5f, 2.8f,
                        floatArrayOf( 1f,  1f,  1f, 1f),
                        0, 0, 1, 2,
                        floatArrayOf(-0.5f,  0.5f, -0.5f,  0.5f, -0.5f,  0.5f),
                        floatArrayOf( 0.3f,  0.5f,  0.7f),
                    )
                ),
            CameraLens(
                id = "7free",
                lensName = "Bliss",
                serviceId = "chill",
                brandColor = "A8CCAE",
                thumbnailResId = 0,
                isDefaultLens = false,
                flushAfter = false,
            )
                .addFilter(CameraLens.Lookup(true, "lookup_avocado"))
                .addFilter(CameraLens.Saturation(true, 0.5f))
                .addFilter(
                    CameraLens.ColorGrade(
                        true, 1.2f, 0.0f, 0.8f, 1.0f, 1.2f, 1.8f,
                        floatArrayOf( 1f,  1f,  1f, 1f),
                        1, 0, 2, 1,
                        floatArrayOf(-0.5f,  0.5f, -0.1f,  0.5f,  1.0f, 10f),
                        floatArrayOf( 0.5f,  0.9f,  1.1f),
                    )
                ),
            CameraLens(
                id = "3free",
                lensName = "Delight",
                serviceId = "boo",
                brandColor = "C091BD",
                thumbnailResId = 0,
                isDefaultLens = false,
                flushAfter = false,
            )
                .addFilter(CameraLens.Lookup(true, "lookup_pw_2854"))
                .addFilter(
                    CameraLens.Tone(
                        true, true, 0, 0.45f, 0.97f,
                        CameraLens.Tone.Point(false, 0f, 0f),
                        floatArrayOf(0.00f / 255f, 1.00f / 255f, 70.00f / 255f),
                    )
                )
                .addFilter(CameraLens.Saturation(true, 0.8f))
                .addFilter(
                    CameraLens.ColorGrade(
                        true, 1.04f, 4.0f, 0.6f, 0.7f, 3.5f, 2.0f,
                        floatArrayOf( 1f,  1f,  1f, 1f),
                        1, 0, 1, 1,
                        floatArrayOf(-0.2f,  2.0f, -0.3f,  4.0f,  0.5f,  1f),
                        floatArrayOf( 0.5f,  0.9f,  1.1f),
                    )
                ),
            CameraLens(
                id = "5Share",
                lensName = "Onyx",
                serviceId = "chill",
                brandColor = "A8CCAE",
                thumbnailResId = 0,
                isDefaultLens = false,
                flushAfter = false,
            )
                .addFilter(CameraLens.Lookup(true, "lookup_jj-20"))
                .addFilter(CameraLens.Saturation(true, 0.7f))
                .addFilter(
                    CameraLens.ColorGrade(
                        true, 0.96f, 4.0f, 0.6f, 0.7f, 3.5f, 2.2f,
                        floatArrayOf( 1f,  1f,  1f, 1f),
                        1, 0, 1, 1,
                        floatArrayOf(-0.3f,  2.0f, -1.0f, 10f, -0.3f, 3.0f),
                        floatArrayOf( 0.5f,  0.9f,  1.1f),
                    )
                ),
            CameraLens(
                id = "8Share",
                lensName = "Diamond",
                serviceId = "tbh",
                brandColor = "8E878B",
                thumbnailResId = 0,
                isDefaultLens = false,
                flushAfter = false,
            )
                .addFilter(CameraLens.Levels(true, 1.05f, 0.04f, 1.09f))
                .addFilter(
                    CameraLens.Tone(
                        true, true, 1, 0.18f, 0.85f,
                        CameraLens.Tone.Point(false, 0f, 0f),
                        floatArrayOf(0.00f / 255f, 0.00f / 255f,  0.00f / 255f),
                    )
                )
                .addFilter(CameraLens.Tint(true, -0.01f))
                .addFilter(CameraLens.Saturation(true, 0.7f))
                .addFilter(
                    CameraLens.ColorGrade(
                        true, 1.52f, 4.0f, 1.0f, 3.0f, 3.0f, 3.5f,
                        floatArrayOf( 1f,  1f,  1f, 1f),
                        1, 0, 1, 1,
                        floatArrayOf(-0.5f,  0.5f, -0.5f,  0.5f, -0.5f,  0.5f),
                        floatArrayOf( 0.4f,  0.5f,  0.6f),
                    )
                ),
            CameraLens(
                id = "4Share",
                lensName = "Ruby",
                serviceId = "chill",
                brandColor = "A8CCAE",
                thumbnailResId = 0,
                isDefaultLens = false,
                flushAfter = false,
            )
                .addFilter(CameraLens.Lookup(true, "lookup_ron2"))
                .addFilter(CameraLens.Saturation(true, 0.95f))
                .addFilter(
                    CameraLens.ColorGrade(
                        true, 1.2f, 4.0f, 1.0f, 0.5f, 3.8f, 3.0f,
                        floatArrayOf( 1f,  1f,  1f, 1f),
                        0, 0, 1, 1,
                        floatArrayOf(-0.3f,  0.2f,  0.0f,  0.8f,  0.0f,  4.0f),
                        floatArrayOf( 0.5f,  0.9f,  1.1f),
                    )
                ),
            CameraLens(
                id = "2Pay",
                lensName = "Jive",
                serviceId = "cutie",
                brandColor = "ECB8CD",
                thumbnailResId = 0,
                isDefaultLens = false,
                flushAfter = false,
            )
                .addFilter(CameraLens.Lookup(true, "lookup_lomonature01"))
                .addFilter(CameraLens.Saturation(true, 1.0f))
                .addFilter(
                    CameraLens.ColorGrade(
                        true, 1.52f, 2.0f, 1.2f, 0.9f, 3.5f, 3.0f,
                        floatArrayOf( 1f,  1f,  1f, 1f),
                        0, 0, 1, 1,
                        floatArrayOf(-3.0f, 10f, -3.0f,  10f, -0.5f, .5f),
                        floatArrayOf( 1.0f, 1.0f,  0.5f),
                    )
                ),
            CameraLens(
                id = "1Pay",
                lensName = "Tango",
                serviceId = "fab",
                brandColor = "A7C0E5",
                thumbnailResId = 0,
                isDefaultLens = false,
                flushAfter = false,
            )
                .addFilter(CameraLens.Lookup(true, "lookup_lomonature00"))
                .addFilter(CameraLens.Saturation(true, 0.85f))
                .addFilter(
                    CameraLens.ColorGrade(
                        true, 0.96f, 6.0f, 1.5f, 1.5f, 4.0f, 2.1f,
                        floatArrayOf( 1f,  1f,  1f, 1f),
                        1, 0, 1, 1,
                        floatArrayOf(-0.1f,  1.5f, -0.5f,  6f,  0.5f, 1f),
                        floatArrayOf( 0.5f,  0.9f,  1.1f),
                    )
                ),
        )
    }

    /**
     * Resolves to the array's first entry by its id, and reading it also forces lensGroups to be
     * built. The fallback lens with id "1" is not in the array, so indexOf gives -1 for it.
     * getNextLens would then move from it to the first entry, and getPreviousLens to the last.
     */
    val defaultLensGroup: CameraLens by lazy(LazyThreadSafetyMode.NONE) {
        return@lazy findLens("10free") ?: CameraLens(
            id = "1",
            lensName = "Lens 1",
            serviceId = "",
            brandColor = "",
            thumbnailResId = 0,
            isDefaultLens = false,
            flushAfter = false,
        )
    }

    /**
     * Reading this also triggers the lazy build. With the entries above it is 8.
     */
    val lensCount: Int get() = lensGroups.size

    /**
     * Does a linear scan and returns the first lens whose id equals lensId under case-sensitive
     * String equality. An unknown or differently cased id, such as "10Free", yields null.
     */
    fun findLens(lensId: String): CameraLens? {
        // forEach is inline, so this return leaves findLens itself, not just the lambda, as soon
        // as a match is found.
        lensGroups.forEach { if (it.id == lensId) return it }
        return null
    }

    /**
     * Array.indexOf compares elements using CameraLens equals and gives -1 when nothing matches.
     * The navigation methods depend on that -1 case.
     */
    fun indexOf(lens: CameraLens): Int = lensGroups.indexOf(lens)

    /**
     * The id is not checked against the catalog; any string goes straight to
     * PurchaseManager.isLensUnlocked.
     */
    fun isAvailable(id: String): Boolean = PurchaseManager.isLensUnlocked(id)

    // Wraps around to the last lens when at the start
    fun getPreviousLens(current: CameraLens): CameraLens {
        // Trace: index 3 ("5Share") steps to index 2 ("3free"). A lens not in the array gives -1,
        // so the step below computes -2.
        val index = indexOf(current)
        // When index - 1 is negative, which happens for index 0 or -1, the result is
        // lensGroups.last() ("1Pay"). last() would throw on an empty array, but the eight fixed
        // entries rule that out.
        return if (index - 1 >= 0) lensGroups[index - 1] else lensGroups.last()
    }

    // Wraps around to the first lens when at the end
    fun getNextLens(current: CameraLens): CameraLens {
        // Trace: index 7 ("1Pay") gives 8, which is not below size 8, so the step below returns
        // the first entry ("10free").
        val index = indexOf(current)
        // A lens that is not in the array has index -1, which becomes 0 here, so it also lands on
        // the first entry, "10free".
        return if (index + 1 < lensGroups.size) lensGroups[index + 1] else lensGroups.first()
    }
}
