/*
 * Declares an empty class whose only member is an empty companion object.
 */
package com.bytedance.applog.devtools

class NetworkModule {
    companion object
}
