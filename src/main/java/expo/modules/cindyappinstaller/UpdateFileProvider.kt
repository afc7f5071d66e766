/*
 * Subclasses FileProvider without changes, so it keeps all of FileProvider's behaviour.
 */
package expo.modules.cindyappinstaller

import androidx.core.content.FileProvider

/**
 * Its own class name lets it be declared separately from other FileProvider entries.
 */
class UpdateFileProvider : FileProvider()
