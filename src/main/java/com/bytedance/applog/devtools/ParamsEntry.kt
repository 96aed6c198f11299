/*
 * Holds a display name, a status and a ParamMeta map; entries is not kept.
 */
package com.bytedance.applog.devtools

internal class ParamsEntry(
    entries: String?,
    var displayName: String?,
    var status: Int,
    var properties: Map<String, ParamMeta>
)
