package com.bytedance.applog.devtools

/**
 * Where an experiment comes from.
 */
enum class AbTestSource {
    /**
     * The only value, so any experiment's source is CLIENT.
     */
    CLIENT
}
