package com.ixlatia.txgj.pc.ui.feature

import com.ixlatia.txgj.pc.core.feature.AppFeature

/**
 * Computed on every access; each read calls FeaturePresentationCatalog.get again.
 */
val AppFeature.presentation: FeaturePresentation
    get() = FeaturePresentationCatalog.get(this)
