/*
 * Bundles a batch mode with separate output-naming choices for per-source and batch runs,
 * defaulting to PerSource and RequestRule.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

data class LocalImageOperationBehavior(
    val batchMode: LocalImageBatchMode = LocalImageBatchMode.PerSource,
    val perSourceOutputNaming: LocalOutputNaming = LocalOutputNaming.RequestRule,
    val batchOutputNaming: LocalOutputNaming = LocalOutputNaming.RequestRule
)
