// Stand-in for the uni mini-program SDK (io.dcloud), which no registry serves: only the members that
// the app calls.
package io.dcloud.feature.sdk

class DCSDKInitConfig(val values: Map<String, Any>) {
    class Builder {
        private val values = mutableMapOf<String, Any>()
        fun setCapsule(capsule: Boolean) = apply { values["capsule"] = capsule }
        fun setMenuDefFontSize(size: String) = apply { values["menuDefFontSize"] = size }
        fun setMenuDefFontColor(color: String) = apply { values["menuDefFontColor"] = color }
        fun setMenuDefFontWeight(weight: String) = apply { values["menuDefFontWeight"] = weight }
        fun setEnableBackground(enable: Boolean) = apply { values["enableBackground"] = enable }
        fun setUniMPFromRecents(fromRecents: Boolean) = apply { values["uniMPFromRecents"] = fromRecents }
        fun build() = DCSDKInitConfig(values)
    }
}
