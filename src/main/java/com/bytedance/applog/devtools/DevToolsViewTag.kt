package com.bytedance.applog.devtools

/**
 * Tag set on the root of devtools' own views inside a host window, so searches of the host's views
 * skip them.
 */
object DevToolsViewTag
