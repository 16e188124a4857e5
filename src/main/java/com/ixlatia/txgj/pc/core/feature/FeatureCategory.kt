/*
 * FeatureCatalog matches LocalFeatures against each feature's defaultCategory.
 */
package com.ixlatia.txgj.pc.core.feature

enum class FeatureCategory {
    AiFeatures,
    LocalFeatures
}
