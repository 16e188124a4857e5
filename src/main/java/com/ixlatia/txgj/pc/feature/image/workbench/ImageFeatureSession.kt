/*
 * Declares no members and serves as the common supertype that ImageFeatureValueSession extends.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

interface ImageFeatureSession
