/*
 * Which kinds of media one pick may return.
 */
package com.belletec.sdk.mediapicker.enum_

enum class MediaType {
    ImageOnly, VideoOnly, ImageAndVideo
}
